package app.util;

import android.graphics.Color;

public class ColorUtils {

    /**
     * The parsed colour as an int, e.g. "#FFFFFF" gives 0xFFFFFFFF.
     */
    public static int getColorType(String color) {
        return Color.parseColor(color);
    }
}
