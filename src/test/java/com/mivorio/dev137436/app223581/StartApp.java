/*
 * Launches the app's launcher activity in Robolectric against the local station server and waits
 * for the playlist to fill. It then lays the window out at 480 by 800 pixels and prints the
 * toolbar title, the playlist rows, the visible control buttons and the current time. Last, it
 * saves a PNG of the drawn screen. The station stays up for the whole method and is stopped in the
 * finally block even when a step throws. Native graphics mode is needed so that drawing into the
 * Bitmap produces real pixels.
 */
package com.mivorio.dev137436.app223581;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivorio.dev137436.station.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: runs the station stand-in, launches the app's LAUNCHER activity as a user
 * would, prints what the screen shows and writes target/radio-screen.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StationServer station = StationServer.start(StationServer.DEFAULT_PORT);
        try {
            AppHost host = new AppHost();
            // The intent comes from the package manager's LAUNCHER lookup, so the activity starts
            // from what the manifest declares for this package.
            Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            Radio17187 activity = Robolectric.buildActivity(Radio17187.class, launch).setup().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Setup alone does not leave the playlist filled, so the dump waits until the adapter
            // exists and has at least one row; reading earlier would print an empty playlist.
            host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            View screen = activity.getWindow().getDecorView();
            // The decor view is measured and laid out to the same 480 by 800 size as the bitmap.
            // RecyclerView creates its child rows only during layout, so the playlist loop below
            // depends on this step.
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            StringBuilder out = new StringBuilder("Toolbar: " + activity.getSupportActionBar().getTitle() + "\nPlaylist:\n");
            // Only rows that fit in the 800 pixel height were laid out as children, so a long
            // playlist prints cut short.
            for (int i = 0; i < list.getChildCount(); i++) {
                out.append("  ").append(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText()).append('\n');
            }
            out.append("Controls:");
            ViewGroup controls = activity.findViewById(R.id.music_controls);
            // Buttons that are hidden or gone are skipped. Each id must exist under
            // music_controls, or findViewById returns null and getVisibility throws.
            for (int id : new int[]{R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
                ImageButton button = controls.findViewById(id);
                if (button.getVisibility() == View.VISIBLE) {
                    out.append(" [").append(button.getContentDescription()).append(']');
                }
            }
            out.append("\nTime: ").append(((TextView) activity.findViewById(R.id.time_current)).getText());
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws if target
            // does not exist; PNG ignores the quality value 100 because it is lossless.
            try (FileOutputStream png = new FileOutputStream("target/radio-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println(out.append("\nScreenshot: target/radio-screen.png"));
        } finally {
            station.stop();
        }
    }
}
