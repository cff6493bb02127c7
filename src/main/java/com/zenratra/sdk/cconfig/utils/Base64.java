package com.zenratra.sdk.cconfig.utils;

/** Base64 of the config server's replies and requests, on one line. */
public class Base64 {
    public static byte[] encode(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
