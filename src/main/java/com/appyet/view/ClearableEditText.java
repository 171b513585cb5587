/*
 * Extends EditText to act as its own touch listener and text watcher. The clear icon is recomputed
 * after every text change, and taps on it are caught before the field handles them. The icon shows
 * whenever the text is non-empty, and clearing through setText("") hides it again via
 * afterTextChanged. Setting another OnTouchListener on this view replaces this one and stops the
 * clear action.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.alasmarcompany.app.latest.fashion.trends.R;

/**
 * A text field with a clear icon at its left or right while it has text; tapping the icon clears
 * the text and tells the listener.
 */
public class ClearableEditText extends AppCompatEditText implements View.OnTouchListener, TextWatcher {

    public enum Location { LEFT, RIGHT }

    public interface Listener {
        void didClearText();
    }

    private final Drawable clearIcon;
    private Location location = Location.RIGHT;
    private Listener listener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = ContextCompat.getDrawable(context, R.drawable.ic_clear);
        // setCompoundDrawables draws using the drawable's own bounds, so without these the icon
        // would have no size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setOnTouchListener(this);
        addTextChangedListener(this);
        // Text given in XML is set by the super constructor before the watcher is registered, so
        // the icon state is set here.
        updateClearIcon();
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        updateClearIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isClearIconShown() {
        return length() > 0;
    }

    private void updateClearIcon() {
        Drawable icon = isClearIconShown() ? clearIcon : null;
        setCompoundDrawables(location == Location.LEFT ? icon : null, null,
                location == Location.RIGHT ? icon : null, null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (isClearIconShown()) {
            int width = clearIcon.getIntrinsicWidth();
            // The hit zone is the icon width inside the padding. With left padding 16 and an icon
            // of 48, LEFT hits x < 64; with width 500, right padding 16 and the same icon, RIGHT
            // hits x > 436.
            boolean onIcon = location == Location.LEFT
                    ? event.getX() < getPaddingLeft() + width
                    : event.getX() > getWidth() - getPaddingRight() - width;
            if (onIcon) {
                // Down and move events on the icon are consumed too, so the field doesn't take
                // focus or move the cursor; the text clears only on release.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    if (listener != null) {
                        listener.didClearText();
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateClearIcon();
    }
}
