package com.telnerix.lagureggaeskaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads theme attributes; the screens take their controls' colours from the toolbar theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to (e.g. a style), or 0 if it is not set. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference is followed to its final value. A theme that does not
        // define the attribute makes resolveAttribute return false, which gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * Attribute reads through the returned context see themeResId on top of the given context's
     * theme. The given context keeps its own theme.
     */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return readColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or fallback if the theme has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return readColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour a theme attribute holds, or 0 if it is not set. */
    public static int getAttrColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    private static int readColor(Context context, int attr, int fallback) {
        // The array holds just this one attribute, so index 0 in getColor below refers to it.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the array is released even when getColor throws.
            a.recycle();
        }
    }
}
