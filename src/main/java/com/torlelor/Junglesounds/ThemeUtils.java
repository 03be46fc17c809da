/*
 * Resolves theme attributes to resource ids and colours, and builds themes layered on top of a
 * context's theme. Every TypedArray is recycled as soon as its one value has been read.
 */
package com.torlelor.Junglesounds;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and themes named by the current theme's attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute `attr` names; 0 when the theme does not set it.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true resolves references, so an attribute that points at another attribute yields the
        // final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Resources.Theme resolveTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first makes themeId apply on top of the context's theme rather than an empty
        // one; the context's own theme is not changed.
        theme.setTo(context.getTheme());
        // force true lets the style's values replace values that are already set.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The primary text colour of `theme`.
     */
    static int getTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Black when the theme sets no primary text colour.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * `normalColor` at the alpha of the theme's disabled state, for controls that are off.
     */
    static int getDimColor(Resources.Theme theme, int normalColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 when the theme sets no disabled alpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Keeps the RGB bits and scales only the alpha: 0xFF336699 with 0.5 gives round(127.5) =
        // 128, which is 0x80336699. An alpha above 127 shifted by 24 is a negative int, but its
        // bits are still correct.
        return (normalColor & 0x00ffffff) | (Math.round(Color.alpha(normalColor) * alpha) << 24);
    }

    static int getColorAttr(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }
}
