package com.mivorio.dev137436.app223581;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads a screen's place in the app's menu: its index in R.array.activity_000_classes, the
 * matching title in R.array.activity_000_titles, and the theme colour the screens share.
 */
public final class AppTitles {
    private AppTitles() {
    }

    /**
     * The theme's colorPrimary, or 0 when the theme does not set it.
     */
    public static int getThemeColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The index of the context's class in R.array.activity_000_classes, -1 when it is not a menu
     * entry.
     */
    public static int getIndex(Context context) {
        return MivorioActivity.entryIndex(context, context.getClass().getName());
    }

    /**
     * The title of menu entry index, or the app's name when index names no entry.
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
