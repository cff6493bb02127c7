package com.zenratra.sdk.cconfig.entry;

/** One row of table __cc: update time (__ts), config content (__c) and the active column (__a). */
public class SqlitTableKey {
    public String __ts;
    public String __c;
    public String __a;
}
