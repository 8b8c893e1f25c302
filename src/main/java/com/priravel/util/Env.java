/*
 * Looks up the app's package info and reads and writes int and string values in a private
 * SharedPreferences file named "registry", fetched anew from the context on each call.
 */
package com.priravel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's environment: its package info and its registry, a store of named values kept in
 * shared preferences.
 */
public class Env {

    private static final String REGISTRY = "registry";

    /**
     * Answers null when the package manager cannot find the app's own package.
     */
    public static PackageInfo getPackageInfo (Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static SharedPreferences registry (Context context) {
        return context.getSharedPreferences(REGISTRY, Context.MODE_PRIVATE);
    }

    public static int getRegInt (Context context, String key, int defValue) {
        return registry(context).getInt(key, defValue);
    }

    public static void setRegInt (Context context, String key, int value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the new value.
        registry(context).edit().putInt(key, value).apply();
    }

    public static String getRegString (Context context, String key, String defValue) {
        return registry(context).getString(key, defValue);
    }

    public static void setRegString (Context context, String key, String value) {
        registry(context).edit().putString(key, value).apply();
    }
}
