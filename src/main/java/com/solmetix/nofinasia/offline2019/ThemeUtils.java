package com.solmetix.nofinasia.offline2019;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and theme references from themes, for the music controls' tints. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points to, or 0 when it is unset. */
    public static int getThemeResourceId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrResId, value, true) ? value.resourceId : 0;
    }

    /** A theme with the given style applied. */
    public static Resources.Theme getTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Resources.Theme theme) {
        return color(theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary}), Color.BLACK);
    }

    /** The theme's secondary text colour, or fallbackColor when it has none. */
    public static int getSecondaryColor(Resources.Theme theme, int fallbackColor) {
        return color(theme.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary}), fallbackColor);
    }

    /** The colour value of an attribute of the context's theme. */
    public static int getColor(Context context, int attrResId) {
        return color(context.obtainStyledAttributes(new int[]{attrResId}), 0);
    }

    private static int color(TypedArray attributes, int fallbackColor) {
        try {
            return attributes.getColor(0, fallbackColor);
        } finally {
            attributes.recycle();
        }
    }
}
