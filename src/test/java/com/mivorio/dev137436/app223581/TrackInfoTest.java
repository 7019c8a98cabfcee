/*
 * Robolectric tests of the track info action. Choosing context-menu group 6 on a playlist row
 * shows a progress dialog, which an AlertDialog then replaces; its text views hold the row's title
 * and description and, for the live row, the station's listener figures. launch starts the station
 * through AppHost, opens the launcher activity and waits for the playlist adapter, and trackInfo
 * needs it to have run first. The last test feeds MetadataTask a hand-made 7.html page and a
 * closed port directly, with no activity.
 */
package com.mivorio.dev137436.app223581;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;
    private Radio17187 activity;

    private void launch() throws Exception {
        AppHost.startStation();
        host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        activity = Robolectric.buildActivity(Radio17187.class, launch).setup().get();
        host.await(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null);
    }

    /** Chooses "Track info" (group 6) on a row, then waits for the info dialog that replaces the progress dialog. */
    private Dialog trackInfo(int row) throws Exception {
        // The row index travels as the item id and group 6 picks track info, the two values the
        // activity's onContextItemSelected reads.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Right after the selection the progress dialog must already be the latest dialog and
        // showing, before any metadata has arrived.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getDialogById(3)); // Robolectric's removeDialog forgets it without dismissing
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden text view reads as an empty string, so a test can assert "" for a section the
        // dialog hides, as the asset row does for shoutcast_text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void liveRowShowsTheStationFigures() throws Exception {
        launch();
        Dialog info = trackInfo(0);
        String figures = text(info, R.id.shoutcast_text);
        // The listener counts depend on how many streams are open, so they match any digits. The
        // fixed 32 and 128 kbps are the station's MAX_LISTENERS and its bitrate of 8000 * 16 /
        // 1000.
        assertTrue(figures, figures.matches("Station is online\\s+Listeners: \\d+ of 32\\s+Peak listeners: \\d+\\s+"
                + "Max listeners: 32\\s+Bitrate: 128 kbps"));
        assertTrue(text(info, R.id.title_text).matches("Station live\\s+Stand-in tone 440 Hz"));
    }

    @Test
    public void assetAndFileRowsShowTheirTitleAndDescription() throws Exception {
        launch();
        Dialog info = trackInfo(2);
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("A short chime that ships with the app.", text(info, R.id.description_text));
        // The positive button dismisses this first info dialog before row 1 is opened through the
        // same managed dialog id 2.
        assertEquals("", text(info, R.id.shoutcast_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        info = trackInfo(1);
        activity.onPrepareDialog(2, info); // Android prepares a managed dialog on every show, Robolectric only on the first
        assertEquals("Track one", text(info, R.id.title_text));
        assertEquals("A track to download and keep.", text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        launch();
        List<Runnable> held = new ArrayList<>();
        // The task's runnables are held instead of run, so the progress dialog can be cancelled
        // while the metadata task has not yet started.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        AppHost.idle();
        // Running the held work only after cancel and idle makes the task start already cancelled.
        // If it still delivered a result, an info dialog would become the latest dialog and the
        // assertSame below would fail.
        held.forEach(Runnable::run);
        host.run();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sevenHtmlOfOfflineAndUnreachableStations() throws Exception {
        // Port 0 lets the OS pick a free loopback port, which is read back through getAddress when
        // the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", ex -> {
            // The fields follow the 7.html order, here currentListeners 3, status 0, peak 5, max
            // 50, unique 4 and bitrate 64. The title contains a comma and an entity, so the parser
            // must keep everything after the sixth comma and turn &amp; into &.
            byte[] page = "<html><body>3,0,5,50,4,64,Off &amp; away, back soon</body></html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        int closedPort;
        // The socket is bound and then closed by try-with-resources before any request, which
        // leaves a port with no listener, so the second request is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        try {
            host = new AppHost();
            // The URL's path is /stream but the figures come back, and this server answers only
            // /7.html, so MetadataTask builds the figures URL from the stream URL's host and port.
            StreamMetadata offline = metadata("http://localhost:" + server.getAddress().getPort() + "/stream");
            assertEquals(0, offline.status);
            assertEquals(3, offline.currentListeners);
            assertEquals(50, offline.listenerCapacity);
            assertEquals(5, offline.peakListeners);
            assertEquals(50, offline.maxListeners);
            assertEquals(64, offline.bitrate);
            assertEquals("Off & away, back soon", offline.getStreamTitle());
            // A refused connection must give the shared StreamMetadata.empty() instance itself,
            // hence assertSame rather than equals.
            assertSame(StreamMetadata.empty(), metadata("http://localhost:" + closedPort + "/stream"));
        } finally {
            server.stop(0);
        }
    }

    private StreamMetadata metadata(String url) throws Exception {
        AtomicReference<StreamMetadata> result = new AtomicReference<>();
        // The callback's second argument is ignored. The reference stays null until the task
        // reports, and that is what await polls.
        new MetadataTask((metadata, from) -> result.set(metadata)).execute(url);
        host.await(() -> result.get() != null);
        return result.get();
    }
}
