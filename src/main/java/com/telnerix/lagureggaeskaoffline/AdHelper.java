package com.telnerix.lagureggaeskaoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it shows no ad. The content-ad
 * slot is hidden so that it takes no room on screen.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /**
     * Views left from an earlier call are removed before the slot is hidden. A null container is
     * ignored, and the activity is never used.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Called when a screen comes back; without an ad network there is no ad to resume. */
    public static void resumeAds() {
    }
}
