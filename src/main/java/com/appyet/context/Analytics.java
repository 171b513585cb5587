/*
 * Records screen views by writing the screen's name to Logcat at info level.
 */
package com.appyet.context;

import android.util.Log;

/**
 * Stand-in for the analytics service: logs the screen shown.
 */
public class Analytics {
    public void trackScreen(Enums.ScreenName screen) {
        Log.i("Analytics", "screen " + screen);
    }
}
