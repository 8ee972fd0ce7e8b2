package com.telnerix.lagureggaeskaoffline;

import android.content.Context;

/** The app's name as the share text shows it, taken from the application label. */
public final class AppBranding {
    private AppBranding() {
    }

    /** The string resource id of the application label, or 0 when the label is plain text. */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelId) {
        // A label given as a resource id is read from resources. A plain-text label (id 0) is
        // loaded through the package manager.
        if (labelId != 0) {
            return context.getString(labelId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
