/*
 * Base of the app's screens. onCreate lets the subclass set its layout through setContentView(),
 * makes the layout's toolbar the action bar when isToolbarEnabled(), and, when
 * isParentReachable(), moves the layout into a navigation drawer whose panel lists the entries of
 * getParentClassNamesArray() with their titles from R.array.activity_000_titles. Once the
 * subclass's onCreate has finished, onPostCreate reports the toolbar's colours through
 * onToolbarSwatchReady and posts the delayed ad load.
 */
package com.mivorio.dev137436.app223581;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public abstract class MivorioActivity extends AppCompatActivity {

    private static final String TAG = "MivorioActivity";

    /**
     * The toolbar set as action bar, or null when the toolbar is disabled or the layout has none.
     */
    private Toolbar toolbar;

    /**
     * Null unless isParentReachable() gave this screen a navigation drawer.
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Posted once the screen is laid out; removed in onDestroy so it never runs on a dead screen.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * The class names of the screen's navigation entries, in menu order.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True when the screen offers its parent's entries in a navigation drawer.
     */
    protected abstract boolean isParentReachable();

    /**
     * True when the layout's toolbar becomes the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True when the screen colours its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * True for a detail screen reached from another screen rather than from the menu.
     */
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout; its root holds a Toolbar with the id toolbar.
     */
    protected abstract void setContentView();

    /**
     * Receives the toolbar's background colour and its title colour (-1 when the title colour is
     * not known) once the subclass's onCreate has built its views. Screens that colour views of
     * their own to match the toolbar override it; the base screen has none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MarketLauncher.init(this);
        setContentView();

        if (isParentReachable()) {
            installDrawer();
        }

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        // Created after setSupportActionBar, so the toggle's navigation click listener is the one
        // the toolbar keeps.
        if (drawerLayout != null && toolbar != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
        }
    }

    /**
     * Wraps the layout set by setContentView() in R.layout.navigation_drawer and fills the panel's
     * list with the parent entries; the current screen's entry is checked.
     */
    private void installDrawer() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0) {
            return;
        }
        View screen = content.getChildAt(0);
        content.removeView(screen);

        DrawerLayout drawer = (DrawerLayout) LayoutInflater.from(this)
                .inflate(R.layout.navigation_drawer, content, false);
        ((ViewGroup) drawer.findViewById(R.id.navigation_content)).addView(screen);
        setContentView(drawer);
        drawerLayout = drawer;

        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            titles[i] = AppTitles.getTitle(this, entryIndex(this, classNames[i]));
        }

        ListView list = (ListView) drawer.findViewById(R.id.navigation_list);
        list.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_activated_1, titles));
        int current = indexOf(classNames, getClass().getName());
        if (current >= 0) {
            list.setItemChecked(current, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEntry(classNames[position]);
            }
        });
    }

    /**
     * Opens one navigation entry: the store entry runs Market79858, another activity is brought to
     * the front (started if it is not running), and the current screen only closes the drawer.
     */
    private void openEntry(String className) {
        drawerLayout.closeDrawer(GravityCompat.START);
        if (getClass().getName().equals(className)) {
            return;
        }
        if (Market79858.class.getName().equals(className)) {
            new Market79858().runIntent(this);
            return;
        }
        try {
            Class<?> target = Class.forName(className);
            if (Activity.class.isAssignableFrom(target)) {
                Intent intent = new Intent(this, target);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            } else {
                Log.w(TAG, "Navigation entry is not an activity: " + className);
            }
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Navigation entry not found: " + className, e);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        if (toolbar != null) {
            onToolbarSwatchReady(getToolbarBackgroundColor(), getToolbarTitleColor());
        }
        getWindow().getDecorView().post(delayedAdLoad);
    }

    /**
     * The toolbar's background when it is a plain colour, else the theme's colorPrimary.
     */
    private int getToolbarBackgroundColor() {
        Drawable background = toolbar.getBackground();
        if (background instanceof ColorDrawable) {
            return ((ColorDrawable) background).getColor();
        }
        return AppTitles.getThemeColor(this);
    }

    /**
     * The colour of the text view that shows the toolbar's title, or -1 when the toolbar shows
     * no title.
     */
    private int getToolbarTitleColor() {
        CharSequence title = toolbar.getTitle();
        if (!TextUtils.isEmpty(title)) {
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View child = toolbar.getChildAt(i);
                if (child instanceof TextView && TextUtils.equals(title, ((TextView) child).getText())) {
                    return ((TextView) child).getCurrentTextColor();
                }
            }
        }
        return -1;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Shows the string as the action bar title; without an action bar it becomes the window
     * title.
     */
    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu) once it has inflated its items with inflater;
     * returns true so the menu is shown. The base screen adds no items of its own, so inflater
     * and the flag are not read.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs once after the screen is first laid out; screens load their ads here. The base screen
     * has no ad of its own.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The position of className in R.array.activity_000_classes, -1 when it is not an entry.
     */
    static int entryIndex(Context context, String className) {
        return indexOf(context.getResources().getStringArray(R.array.activity_000_classes), className);
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tells which screens get the navigation drawer.
     */
    public static class ParentHelper {

        /**
         * True when style is "material", the drawer this app uses, and the activity is one of the
         * app's menu entries (its class name is in R.array.activity_000_classes).
         */
        public boolean isReachable(Activity activity, String style) {
            return "material".equals(style) && entryIndex(activity, activity.getClass().getName()) >= 0;
        }
    }
}
