/* Stand-in for the Parse SDK (com.parse), which cannot be had here: see ParseBackend. */
package com.parse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ParseObject {
    final String className;
    final Map<String, Object> data = new HashMap<String, Object>();
    volatile String objectId;
    volatile Date createdAt;

    public ParseObject(String className) {
        this.className = className;
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        Object value = data.get(key);
        return value instanceof String ? (String) value : null;
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(data.get(key));
    }

    /** Adds 1; a missing value counts as 0. */
    public void increment(String key) {
        Object value = data.get(key);
        put(key, (value instanceof Number ? ((Number) value).intValue() : 0) + 1);
    }

    /**
     * The SDK's saveInBackground() returns a Task; this stub returns nothing.
     */
    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        // The stub saves at once on the calling thread, where the SDK saves in the background;
        // only the callback is posted.
        final ParseException answer = ParseBackend.attempt(() -> ParseBackend.save(this));
        if (callback != null) {
            ParseBackend.deliver(() -> callback.done(answer));
        }
    }

    public void deleteInBackground(final DeleteCallback callback) {
        final ParseException answer = ParseBackend.attempt(() -> ParseBackend.delete(this));
        ParseBackend.deliver(() -> callback.done(answer));
    }

    /** The value a query orders by: the creation time for "createdAt". */
    Object orderValue(String key) {
        return "createdAt".equals(key) ? createdAt : data.get(key);
    }

    ParseObject copy() {
        ParseObject copy = new ParseObject(className);
        copy.data.putAll(data);
        copy.objectId = objectId;
        copy.createdAt = createdAt;
        return copy;
    }
}
