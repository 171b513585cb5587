/*
 * Stand-in for the badge view library (no registry serves it): a round label over a target view.
 * Written from the app's calls.
 */
package badge;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeIndicatorView extends TextView implements BadgeIndicator {
    private final GradientDrawable background = new GradientDrawable();

    public BadgeIndicatorView(Context context) {
        super(context);
        background.setShape(GradientDrawable.OVAL);
        setBackground(background);
        setGravity(Gravity.CENTER);
        setMinWidth(px(8));
        setMinHeight(px(8));
        setVisibility(GONE);
    }

    private int px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public BadgeIndicator setBadgeColor(int color) {
        background.setColor(color);
        return this;
    }

    @Override
    public BadgeIndicator setBadgeTextColor(int color) {
        setTextColor(color);
        return this;
    }

    @Override
    public BadgeIndicator setBadgeText(String text) {
        setText(text);
        setVisibility(VISIBLE);
        return this;
    }

    @Override
    public BadgeIndicator hideBadge(boolean animate) {
        setVisibility(GONE);
        return this;
    }

    @Override
    public BadgeIndicator setBadgePadding(float padding, boolean isDp) {
        int p = isDp ? px(padding) : (int) padding;
        setPadding(p, p, p, p);
        return this;
    }

    @Override
    public BadgeIndicator setBadgeTextSize(float size, boolean isSp) {
        setTextSize(isSp ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_PX, size);
        return this;
    }

    @Override
    public BadgeIndicator setBadgeShadow(boolean shadow) {
        setElevation(shadow ? px(2) : 0);
        return this;
    }

    @Override
    public BadgeIndicator setBadgeOffset(float x, float y, boolean isDp) {
        setTranslationX(isDp ? px(x) : x);
        setTranslationY(isDp ? px(y) : y);
        return this;
    }

    @Override
    public BadgeIndicator attachTo(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(target, new FrameLayout.LayoutParams(params.width, params.height));
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        parent.addView(frame, index, params);
        return this;
    }
}
