/*
 * Writes and reads one private SharedPreferences file, picking the typed editor or getter from the
 * runtime class of the value. Anything that is not Boolean, Integer, Long or Float is stored as
 * its String.valueOf text.
 */
package com.ixnera.idai.pa.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the preferences file "share_data"; the type of the default picks the getter.
 */
public class SPUtil {
    private static final String FILE_NAME = "share_data";

    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else {
            // Strings and every other type land here. A Double or a null is therefore saved as
            // text, and null becomes the string null.
            editor.putString(key, String.valueOf(object));
        }
        // apply writes to disk in the background and returns at once.
        editor.apply();
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String key, T defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        Object value;
        if (defaultObject instanceof Boolean) {
            value = sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Integer) {
            value = sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Long) {
            value = sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Float) {
            value = sp.getFloat(key, (Float) defaultObject);
        } else {
            // A null default also lands here, so the result is a String. Reading a key with a
            // default whose type differs from the saved one makes SharedPreferences throw
            // ClassCastException.
            value = sp.getString(key, (String) defaultObject);
        }
        // Unchecked cast: the value has the default's class, so a T that differs from it fails at
        // the caller's assignment.
        return (T) value;
    }
}
