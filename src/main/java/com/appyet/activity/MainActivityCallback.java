/*
 * A Back handler that a fragment hands to MainActivity.setBackCallback, so that Back first unwinds
 * the fragment's own stacked screens.
 */
package com.appyet.activity;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

/**
 * Back for a tab whose fragment stacks screens in its child fragment manager: pops that back stack
 * while it has entries, then lets the activity handle Back.
 */
public class MainActivityCallback extends OnBackPressedCallback {
    public final MainActivity activity;
    public final Fragment fragment;

    public MainActivityCallback(MainActivity activity, Fragment fragment) {
        super(true);
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public void handleOnBackPressed() {
        if (fragment.isAdded() && fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            fragment.getChildFragmentManager().popBackStack();
        } else {
            // Disabling itself before dispatching again keeps this callback from catching the same
            // press, so the next enabled handler or the activity's default Back runs.
            setEnabled(false);
            activity.getOnBackPressedDispatcher().onBackPressed();
        }
    }
}
