package ru.telnovel.betstand_android;

import android.util.Log;

/**
 * Writes the app's debug messages to logcat under one tag.
 */
public class Logger {
    private static final String TAG = "Betstand";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
