/*
 * Writes and reads single values in one private preferences file. The Java type of the value picks
 * the typed SharedPreferences call on both sides, so a key must be read with the type it was
 * written with.
 */
package com.almemex.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.almemex.global.ApplicationResources;

/**
 * Reads and writes the app's "almemex" preferences; the value's type picks the preference type.
 */
public class SPUtils {
    private static final String FILE_NAME = "almemex";

    public static void setParam(String key, Object object) {
        SharedPreferences.Editor editor = ApplicationResources.getContext()
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        // A value of any other type, such as a Double or null, matches no branch, so apply commits
        // an empty edit and the key keeps its old value.
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        }
        // apply updates the in-memory preferences at once and writes the file later, so a getParam
        // right after sees the new value.
        editor.apply();
    }

    /**
     * Returns the stored value, or defaultObject when there is none; defaultObject's type says
     * which type to read.
     */
    public static Object getParam(String key, Object defaultObject) {
        SharedPreferences sp = ApplicationResources.getContext()
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // A key stored as another type, such as a String read with an Integer default, makes the
        // typed getter throw ClassCastException.
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // A default of an unlisted type, or null, returns null whatever is stored.
        return null;
    }
}
