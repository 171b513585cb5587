/*
 * Stand-in for the badge view library (no registry serves it): a badge over a view, set up by
 * chained calls. Written from the app's calls.
 */
package badge;

import android.view.View;

public interface BadgeIndicator {
    BadgeIndicator setBadgeColor(int color);

    BadgeIndicator setBadgeTextColor(int color);

    /** Shows the badge with the text; an empty text shows a dot. */
    BadgeIndicator setBadgeText(String text);

    BadgeIndicator hideBadge(boolean animate);

    BadgeIndicator setBadgePadding(float padding, boolean isDp);

    BadgeIndicator setBadgeTextSize(float size, boolean isSp);

    BadgeIndicator setBadgeShadow(boolean shadow);

    BadgeIndicator setBadgeOffset(float x, float y, boolean isDp);

    /** Puts the badge over the target's top end corner. */
    BadgeIndicator attachTo(View target);
}
