/*
 * Static helpers that format a message with String.format and write it to the Android log at
 * error, info or warning level; verbose and debug take the same arguments but write nothing.
 */
package com.lanroro.droid48reader;

import android.util.Log;

public class AppLog {
    static public void verbose(String tag, String fmt, Object... args) {
    }

    static public void error(String tag, String fmt, Object... args) {
        // String.format throws an IllegalFormatException when the placeholders in fmt do not match
        // args.
        String message = String.format(fmt, args);
        Log.e(tag, message);
    }

    static public void info(String tag, String fmt, Object... args) {
        String message = String.format(fmt, args);
        Log.i(tag, message);
    }

    static public void debug(String tag, String fmt, Object... args) {
    }

    static public void warning(String tag, String fmt, Object... args) {
        String message = String.format(fmt, args);
        Log.w(tag, message);
    }
}
