package com.torlelor.Junglesounds;

/**
 * Styleable attribute arrays for the app's custom views, as declared in res/values.
 */
public final class ViewAttributes {

    public static final class Styleable {
        // Indices: 0 aspectRatioMode, 1 ancestorHeightRatio, 2 ancestorId, 3 ancestorWidthRatio.
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
