package com.velsatix.shaniatwainsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute of the context points at, or 0.
     */
    static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * A new theme made of the context's theme with the style themeId on top.
     */
    static Resources.Theme themeById(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        return theme;
    }

    static int primaryColor(Resources.Theme theme) {
        return colorOf(theme, R.attr.colorPrimary, 0);
    }

    /**
     * The theme's accent colour, or fallback when it has none.
     */
    static int accentTint(Resources.Theme theme, int fallback) {
        return colorOf(theme, R.attr.colorAccent, fallback);
    }

    static int colorFromAttr(Context context, int attr) {
        return colorOf(context.getTheme(), attr, 0);
    }

    /**
     * The colour a theme attribute holds, or fallback when it holds none.
     */
    static int colorOf(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
