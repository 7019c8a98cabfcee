package com.mivorio.dev137436.app223581;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Resolves the colours of the theme overlay that a theme attribute such as R.attr.toolbar_theme
 * names. A colour of 0 stands for "not set".
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that the theme's attr points to (for toolbar_theme, the overlay style), or
     * 0 when the theme does not set attr.
     */
    public static int findThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour that style styleRes gives android:textColorPrimary (the default colour of a
     * colour state list), or 0 when the style does not set it.
     */
    public static int getThemeResource(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes, new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The colour to draw icons and text with on a toolbar-coloured surface: color made opaque, or
     * white (the text colour of a dark toolbar overlay) when color is not set.
     */
    public static int getThemeColor(int color) {
        if (color == 0) {
            return Color.WHITE;
        }
        return color | 0xFF000000;
    }

    /**
     * The toolbar's icon colour: color as the overlay gives it, or fallback when it is not set.
     */
    public static int getToolbarColor(int color, int fallback) {
        return color != 0 ? color : fallback;
    }
}
