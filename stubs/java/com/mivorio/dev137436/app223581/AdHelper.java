/*
 * Stand-in for the ad service: the app is built without it, so no ad is ever shown. Every layout
 * the screens hand over for an ad is hidden, and resume() hides them again when a screen returns.
 */
package com.mivorio.dev137436.app223581;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AdHelper {

    /** The ad layouts handed over so far; weak, so a closed screen's views are not kept. */
    private static final List<WeakReference<LinearLayout>> adLayouts = new ArrayList<WeakReference<LinearLayout>>();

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
        if (layout == null) {
            return;
        }
        layout.setVisibility(View.GONE);
        for (WeakReference<LinearLayout> ref : adLayouts) {
            if (ref.get() == layout) {
                return;
            }
        }
        adLayouts.add(new WeakReference<LinearLayout>(layout));
    }

    /**
     * Resumes the ads after a screen returns: every ad layout still alive is hidden again, and
     * those of closed screens are forgotten.
     */
    public static void resume() {
        Iterator<WeakReference<LinearLayout>> it = adLayouts.iterator();
        while (it.hasNext()) {
            LinearLayout layout = it.next().get();
            if (layout == null) {
                it.remove();
            } else {
                layout.setVisibility(View.GONE);
            }
        }
    }
}
