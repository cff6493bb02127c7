/*
 * Runnable that holds a target URL and the JSON text of an array or object, converted to a string
 * once in its constructor.
 */
package com.zenratra.sdk.cconfig.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RunnableABLog implements Runnable {
	private String jsonData;
	private String url;
	public RunnableABLog(String url, JSONArray jsonData) {
		this.url = url;
		this.jsonData = jsonData.toString();
	}

	public RunnableABLog(String url, JSONObject jsonData) {
		this.url = url;
		this.jsonData = jsonData.toString();
	}


	@Override
	public void run() {
	}
}
