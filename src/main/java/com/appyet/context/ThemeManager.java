/*
 * Supplies the theme colours and the dark flag. Nothing is cached: every call reads the resources
 * afresh.
 */
package com.appyet.context;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.alasmarcompany.app.latest.fashion.trends.R;

/**
 * The app's theme, from resources.
 */
public class ThemeManager {

    /**
     * Holds colour strings rather than ints, which the caller parses, e.g. with
     * ColorUtils.parseColor.
     */
    public static class Theme {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    private final Context context;

    public ThemeManager(Context context) {
        this.context = context;
    }

    public boolean isDarkTheme() {
        return context.getResources().getBoolean(R.bool.dark_theme);
    }

    public Theme getCurrentTheme() {
        // Builds a new Theme from string resources on each call, so changing its fields affects no
        // other caller.
        Theme theme = new Theme();
        theme.ActionBarBgColor = context.getString(R.string.theme_action_bar_bg_color);
        theme.FloatActionButtonBgColor = context.getString(R.string.theme_float_action_button_bg_color);
        return theme;
    }

    public int getPrimaryColor() {
        // ContextCompat resolves the colour against the context's theme on every Android version.
        return ContextCompat.getColor(context, R.color.theme_primary);
    }

    public int getGroupBarColor() {
        return ContextCompat.getColor(context, R.color.theme_group_bar);
    }

    public int getBadgeBackgroundColor() {
        return ContextCompat.getColor(context, R.color.theme_badge_background);
    }

    public int getBadgeTextColor() {
        return ContextCompat.getColor(context, R.color.theme_badge_text);
    }
}
