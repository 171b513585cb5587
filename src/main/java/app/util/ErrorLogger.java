/*
 * Sends caught throwables to Logcat at error level, with the throwable's text as the message and
 * its stack trace attached by passing it again.
 */
package app.util;

import android.util.Log;

/**
 * Logs caught exceptions and errors under one tag.
 */
public class ErrorLogger {
    public static final String TAG = "ErrorLogger";

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logError(Error e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
