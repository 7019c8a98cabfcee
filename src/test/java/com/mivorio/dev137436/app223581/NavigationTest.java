/*
 * Checks the Radio screen's navigation drawer and its store entry. The first test opens the drawer
 * from the toolbar, reads its three entries, and moves to the web page activity and back, using
 * the intents each click starts. The second checks which store URI the store entry builds,
 * depending on the store handlers the package manager knows about and the device manufacturer. It
 * then shows that a store sublink without an app id starts nothing and shows a toast.
 */
package com.mivorio.dev137436.app223581;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private final AppHost host = new AppHost();
    /**
     * setup() runs the activity through create, start and resume with the launcher intent, as a
     * real launch would.
     */
    private final Radio17187 radio = Robolectric.buildActivity(Radio17187.class,
            host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())).setup().get();

    @Test
    public void drawerLeadsToTheWebPageAndBack() {
        assertEquals("Radio", radio.getSupportActionBar().getTitle().toString());
        // 0xFF153978 is the opaque background colour the control bar must show.
        assertEquals(0xFF153978, ((ColorDrawable) radio.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) radio.findViewById(R.id.track_title)).getCurrentTextColor());
        Toolbar toolbar = radio.findViewById(R.id.toolbar);
        // Clicks every ImageButton among the toolbar's children, which is how the drawer is opened
        // here.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        DrawerLayout drawer = radio.findViewById(R.id.navigation_drawer);
        // A second of looper time lets the drawer's slide run, and the last idle delivers what
        // follows that final frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame that ends the slide
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(Arrays.asList("Radio", "Web page", "Rate this app"), entries(radio));
        // choose returns the intent that the drawer click started, which the test then launches
        // itself.
        Intent web = choose(radio, 1);
        assertEquals(Custompage519740.class.getName(), web.getComponent().getClassName());
        Custompage519740 page = Robolectric.buildActivity(Custompage519740.class, web).setup().get();
        assertEquals("Web page", page.getSupportActionBar().getTitle().toString());
        // Entry 0 on the web page's drawer leads back to the Radio screen.
        assertEquals(Radio17187.class.getName(), choose(page, 0).getComponent().getClassName());
    }

    @Test
    public void storeEntryOpensTheStorePage() throws Exception {
        String id = radio.getPackageName();
        // With no store app known, the entry falls back to an http link to the web store with the
        // package name as id.
        assertEquals("http://play.google.com/store/apps/details?id=" + id, choose(radio, 2).getDataString());
        addStore("com.android.vending", "market");
        assertEquals("market://details?id=" + id, choose(radio, 2).getDataString());
        ShadowBuild.setManufacturer("Amazon");
        addStore("com.amazon.venezia", "amzn");
        assertEquals("amzn://apps/" + id, choose(radio, 2).getDataString());

        Resources res = radio.getResources();
        // Replaces only the sublink string with a value that has no details id; every other
        // resource passes through unchanged.
        Resources noId = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int resId) {
                return resId == R.string.Market79858_sublink ? "developer?name=Mivorio" : super.getString(resId);
            }
        };
        Context app = new ContextWrapper(host.app) {
            @Override
            public Resources getResources() {
                return noId;
            }
        };
        // runIntent reaches the replaced resources through getApplicationContext, which returns
        // the wrapper above.
        new Market79858().runIntent(new ContextWrapper(radio) {
            @Override
            public Context getApplicationContext() {
                return app;
            }
        });
        // No activity starts, and the user sees a toast instead.
        assertNull(shadowOf(radio).getNextStartedActivity());
        assertEquals("Unable to open the store", ShadowToast.getTextOfLatestToast());
    }

    private static List<String> entries(Activity activity) {
        ListView list = activity.findViewById(R.id.navigation_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add((String) list.getItemAtPosition(i));
        }
        return titles;
    }

    private static Intent choose(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.navigation_list);
        list.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers an activity in the given package with a VIEW filter for the scheme, so intent
     * resolution finds a handler for that store.
     */
    private void addStore(String pkg, String scheme) throws Exception {
        ComponentName store = new ComponentName(pkg, pkg + ".Store");
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        pm.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(store, filter);
    }
}
