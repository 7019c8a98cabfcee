/*
 * Stand-in for the ad service: the app is built without it, so no ad is ever shown. Every layout
 * the screens hand over for an ad is hidden.
 */
package com.mivorio.dev137436.app223581;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Takes layout as the screen's ad space at position; with no ad service it stays hidden.
     */
    public static void setupAds(Activity activity, LinearLayout layout, AdConfig.AdPosition position) {
        loadInto(activity, layout);
    }

    /**
     * Loads an ad into layout; with no ad service the layout is hidden instead.
     */
    public static void loadInto(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Resumes the ads after a screen returns; with no ad service there is none to resume.
     */
    public static void resume() {
    }
}
