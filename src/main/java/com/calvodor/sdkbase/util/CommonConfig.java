/*
 * Wraps one SharedPreferences file opened in private mode. The public constructor uses the common
 * file, and subclasses such as BaseConfig pass a name of their own. Each put, remove and clear
 * opens its own editor and commits synchronously, so every call is a separate write.
 */
package com.calvodor.sdkbase.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in the app's SharedPreferences, which outlive an uninit.
 */
public class CommonConfig {

    private final SharedPreferences preferences;

    public CommonConfig(Context context) {
        this(context, "rkcloud_common");
    }

    protected CommonConfig(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        // A missing key gives defValue. A key stored with another type makes SharedPreferences
        // throw ClassCastException.
        return preferences.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void put(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void put(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    public void clear() {
        preferences.edit().clear().commit();
    }
}
