/*
 * Parses theme colour strings through Android's Color parser, which throws
 * IllegalArgumentException for an unknown colour.
 */
package app.util;

import android.graphics.Color;

public class ColorUtils {

    /**
     * The parsed colour as an int, e.g. "#FFFFFF" gives 0xFFFFFFFF.
     */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
