/*
 * Wraps one private SharedPreferences file, sp_user_shared_preferences, with typed put, get and
 * remove helpers. Every write is applied with commit, which blocks until the value is stored.
 */
package com.ralrario.module.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedHandler {

    /**
     * Although it is kept in a static field, instance replaces this with a new handler on every
     * call. Callers therefore share only the preferences file, not a handler object.
     */
    private static SharedHandler sSharedHandler = null;
    private SharedPreferences mSharedPreferences;
    private final static String SHARED_NAME = "sp_user_shared_preferences";


    public SharedHandler(Context context) {
        mSharedPreferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }

    public static SharedHandler instance(Context context) {
        sSharedHandler = new SharedHandler(context);
        return sSharedHandler;
    }

    /**
     * A value that is not a String, Boolean, Integer, Long or Float, including null, is ignored
     * without any error.
     */
    public void putExtra(String id, Object val) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (val instanceof String) {
            editor.putString(id, (String) val).commit();
        } else if (val instanceof Boolean) {
            editor.putBoolean(id, (Boolean) val).commit();
        } else if (val instanceof Integer) {
            editor.putInt(id, (Integer) val).commit();
        } else if (val instanceof Long) {
            editor.putLong(id, (Long) val).commit();
        } else if (val instanceof Float) {
            editor.putFloat(id, (Float) val).commit();
        }
    }

    public String getString(String id) {
        // A missing key yields null rather than an empty string.
        return mSharedPreferences.getString(id, null);
    }

    public Boolean getBoolean(String id) {
        return mSharedPreferences.getBoolean(id, false);
    }

    public void deleteKey(String id) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(id);
        editor.commit();
    }
}
