/*
 * Each getter reads its key anew from the default shared preferences, so a change applies on the
 * next call without a restart.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alasmarcompany.app.latest.fashion.trends.R;

/**
 * The app's settings: defaults in resources, overridden by a shared preference of the same name.
 */
public class Settings {
    private final Context context;

    public Settings(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getCornerStyle() {
        // A value of another type stored under this key makes getInt throw ClassCastException.
        return preferences().getInt("corner_style", context.getResources().getInteger(R.integer.corner_style));
    }

    /**
     * 1: a search item in the menu, 2: a search field in the bar.
     */
    public int getSearchMode() {
        return preferences().getInt("search_mode", context.getResources().getInteger(R.integer.search_mode));
    }

    public String getForumUrl() {
        // The forum address that ModuleManager puts in every module it builds.
        return preferences().getString("forum_url", context.getString(R.string.forum_url));
    }
}
