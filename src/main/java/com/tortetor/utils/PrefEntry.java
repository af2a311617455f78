/*
 * One preference record under a fixed key, with a nullable field per value type; fields that are
 * not set stay null.
 */
package com.tortetor.utils;

class PrefEntry {
    public PrefEntry(String key) {
        this.key = key;
    }

    public final String key;

    public Integer intValue = null;

    public Float floatValue = null;

    public Long longValue = null;

    public Long longValueAlt = null;

    public String stringValue = null;

    public Boolean booleanValue = null;
}
