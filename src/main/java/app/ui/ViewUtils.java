/*
 * A helper that tints menu icons.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class ViewUtils {

    /**
     * Tints the item's icon with the colour resource.
     */
    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate keeps the tint from reaching other drawables that share the same state. The
            // wrapped drawable may be a new object, which is why it is set back on the item.
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
            item.setIcon(icon);
        }
    }
}
