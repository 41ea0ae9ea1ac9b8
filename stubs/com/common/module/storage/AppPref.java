// Stands in for com.common.module.storage.AppPref of the maker's common module (not to be had):
// a singleton over the app's default-named SharedPreferences, with the members the app calls.
package com.common.module.storage;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPref {
    private static AppPref instance;
    private final SharedPreferences sharedPreferences;

    private AppPref(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** Called once by the app at start (BaseApplication.onCreate). */
    public static void init(Context context) {
        instance = new AppPref(context.getApplicationContext());
    }

    public static AppPref getInstance() {
        if (instance == null) throw new IllegalStateException("AppPref.init(Context) was not called");
        return instance;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public void setValue(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public void setValue(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public void setValue(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    public void setValue(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }
}
