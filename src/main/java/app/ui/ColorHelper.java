/*
 * Colour arithmetic done in HSV space.
 */
package app.ui;

import android.graphics.Color;

public class ColorHelper {

    /**
     * The colour with its brightness lowered by the fraction, e.g. 0.2 for 20% darker.
     */
    public static int darken(int color, double fraction) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales the value channel, keeping alpha. For example, a value of 0.8 with fraction 0.2
        // becomes 0.64.
        hsv[2] = (float) (hsv[2] * (1.0 - fraction));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
