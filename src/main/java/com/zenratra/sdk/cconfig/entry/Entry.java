package com.zenratra.sdk.cconfig.entry;

/** One config item: key, value, type, entry and group name ("k", "v", "t", "e", "g" on the wire). */
public class Entry {
    public String key;
    public String value;
    public String type;
    public String entry;
    public String g_name;

    @Override
    public String toString() {
        return "Entry{key='" + key + "', value='" + value + "', type='" + type + "', entry='" + entry
                + "', g_name='" + g_name + "'}";
    }
}
