/*
 * Lets a pull-to-refresh wrap several scrollable children. SwipeRefreshLayout asks
 * canChildScrollUp before starting a pull, and this answers true while any listed, shown child can
 * still scroll up.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A pull-to-refresh layout whose pull works while none of the swipeable children can scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(final int... ids) {
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // findViewById searches descendants, so call this after the children exist; ids not
            // found stay null and are skipped. With no list set, pulling always starts.
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren != null) {
            for (View view : swipeableChildren) {
                if (view != null && view.isShown() && view.canScrollVertically(-1)) {
                    return true;
                }
            }
        }
        return false;
    }
}
