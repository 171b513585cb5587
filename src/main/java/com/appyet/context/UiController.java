/*
 * Lets fragments show or hide the banner that MainActivity hands over. Before that, or with no
 * banner view, both calls do nothing.
 */
package com.appyet.context;

import android.view.View;

/**
 * Shows or hides MainActivity's banner placeholder.
 */
public class UiController {
    public View banner;

    public void showBanner() {
        if (banner != null) {
            banner.setVisibility(View.VISIBLE);
        }
    }

    public void hideBanner() {
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }
    }
}
