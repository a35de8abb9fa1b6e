package com.bravetec.flw.fruitlinks.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.bravetec.fruitlinks.R;

/**
 * The board's themes; each theme has a grid line color in the array theme_line_colors.
 */
public class ThemeUtils {
    /** The theme in use: the first one, as no other can be chosen. */
    public static int getCurrentTheme() {
        return 0;
    }

    public static int getThemeColor(int theme, Context context) {
        TypedArray colors = context.getResources().obtainTypedArray(R.array.theme_line_colors);
        // Gives black when the entry at this index holds no color.
        int color = colors.getColor(theme, Color.BLACK);
        // Recycled right after the read; the array must not be touched after this.
        colors.recycle();
        return color;
    }
}
