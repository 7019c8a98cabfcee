/*
 * Robolectric tests of the app's custom views. The three scrim inset layouts must paint their
 * foreground only in the inset bands, and ScrollingTextView must stay focused when another view
 * takes focus. DetachingRecyclerView must drop its adapter once removed from its parent, and
 * Glide's manifest parsing must find exactly one module, GlideConfiguration. paint lays a view out
 * at 200 by 200 and draws it into a bitmap for the pixel checks.
 */
package com.mivorio.dev137436.app223581;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.module.ManifestParser;
import com.bumptech.glide.module.GlideModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimLayoutsPaintTheInsetsOnly() throws Exception {
        // The insetForeground attribute is set to colorAccent, which the pixel checks below expect
        // as the opaque value 0xFFFF8F00.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "@color/colorAccent").build();
        for (ViewGroup scrim : new ViewGroup[]{new ScrimInsetsFrameLayout(app, attrs),
                new ScrimInsetsLinearLayout(app, attrs), new ScrimInsetsRelativeLayout(app, attrs)}) {
            FrameLayout parent = new FrameLayout(app);
            parent.addView(scrim);
            // Before any insets are handed over nothing is painted, so a pixel in the future top
            // band is fully transparent 0.
            assertEquals(0, paint(parent).getPixel(100, 10));
            // fitSystemWindows is protected, so reflection calls it to pass insets left 10, top
            // 20, right 30 and bottom 40; getDeclaredMethod requires each of the three classes to
            // declare it itself.
            Method fit = scrim.getClass().getDeclaredMethod("fitSystemWindows", Rect.class);
            fit.setAccessible(true);
            fit.invoke(scrim, new Rect(10, 20, 30, 40));
            Bitmap bitmap = paint(parent);
            // Each point lies in one band of the 200 by 200 layout: (100,10) in the top 20,
            // (100,180) in the bottom 40 starting at y 160, (5,100) in the left 10 and (185,100)
            // in the right 30 starting at x 170. The centre (100,100) must stay clear.
            for (int[] p : new int[][]{{100, 10}, {100, 180}, {5, 100}, {185, 100}}) {
                assertEquals(scrim + " at " + p[0] + "," + p[1], 0xFFFF8F00, bitmap.getPixel(p[0], p[1]));
            }
            assertEquals(0, bitmap.getPixel(100, 100));
        }
    }

    @Test
    public void trackTitleStaysFocusedWhenAnotherViewTakesFocus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.radio_controls);
        View title = activity.findViewById(R.id.track_title);
        View other = activity.findViewById(R.id.seekbar);
        assertTrue(title instanceof ScrollingTextView);
        // Android keeps one focused view per window, so the title still reporting isFocused after
        // the seekbar took focus comes from ScrollingTextView's own behaviour.
        assertTrue(other.requestFocus());
        assertTrue(title.isFocused());
    }

    @Test
    public void detachedListHasNoAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(activity)) {
                };
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return 1;
            }
        });
        root.addView(list);
        // Removing the list from root detaches it from the window, and that detach is where the
        // adapter is expected to be cleared.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideLoadsTheAppsModule() {
        // ManifestParser reads the GlideModule meta-data entries of the merged manifest, so
        // exactly one entry, naming GlideConfiguration, must be present.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    private static Bitmap paint(View view) {
        // Fixed 200 pixel exact specs and layout give every drawn view the same size, which keeps
        // the pixel coordinates in the tests valid.
        int exactly = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        view.measure(exactly, exactly);
        view.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
