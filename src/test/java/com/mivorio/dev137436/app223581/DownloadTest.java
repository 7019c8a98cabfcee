/*
 * Runs FileDownloader directly from intents carrying a source URI, a target path and options.
 * Every broadcast it sends through LocalBroadcastManager is recorded in seen. actions() reduces
 * each intent to the last segment of its action, so tests compare short lists such as DOWNLOADING,
 * PROGRESS, DOWNLOADED. The cases cover folder targets, progress reports, refused MIME types,
 * missing extras, overwrite rules and cancelling through a named pipe.
 */
package com.mivorio.dev137436.app223581;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** FileDownloader on its own, against the station stand-in's 4.8 MB file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The shared action and extra prefix, which CacheTest also imports.
     */
    static final String P = "com.mivorio.dev137436.app223581.";
    static final String TRACK = AppHost.STATION + "/files/track1.wav";
    /**
     * The byte length of track1.wav as the station serves it; the downloaded file must match it
     * exactly.
     */
    static final long SIZE = 4800044;
    private final List<Intent> seen = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        AppHost.startStation();
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Registers all five downloader broadcasts, so an unexpected one shows up in the action
        // lists.
        for (String action : asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED")) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    /**
     * A download request needs only FROM_URI and TO_PATH; other options are added by the caller.
     */
    private Intent download(String from, File to) {
        return new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", from).putExtra(P + "extra.TO_PATH", to.getPath());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : seen) {
            // Keeps the text after the last dot, e.g. "...FileDownloader.broadcast.PROGRESS"
            // becomes "PROGRESS".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private Intent last() {
        return seen.get(seen.size() - 1);
    }

    @Test
    public void downloadsIntoAFolderReportingEveryTwoMegabytes() throws Exception {
        // The target is a directory, so the downloader appends the URL's file name and writes
        // folder/track1.wav.
        File folder = host.app.getDir("downloads", Context.MODE_PRIVATE);
        host.app.startService(download(TRACK, folder));
        host.await(() -> actions().contains("DOWNLOADED"));
        // 4,800,044 bytes cross two 2 MiB marks, at 2,097,152 and 4,194,304 bytes, giving exactly
        // two PROGRESS broadcasts.
        assertEquals(asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        long first = seen.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0);
        // The first report lands within 8192 bytes past 2,097,152, so it is sent as soon as the
        // threshold is crossed.
        assertTrue(first >= 2 << 20 && first < (2 << 20) + 8192);
        // Each progress report also carries the total size.
        assertEquals(SIZE, seen.get(2).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        File file = new File(folder, "track1.wav");
        // The final broadcast names the resolved absolute file path, not the folder that was
        // requested.
        assertEquals(file.getAbsolutePath(), last().getStringExtra(P + "extra.TO_PATH"));
        assertEquals(SIZE, file.length());
    }

    @Test
    public void refusesAnHtmlReplyAndAMissingTarget() throws Exception {
        File target = new File(host.app.getFilesDir(), "page.wav");
        // The station root replies with an HTML page. With text/html marked unacceptable, the
        // download starts and then fails, and no file is left behind.
        host.app.startService(download(AppHost.STATION + "/", target)
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(asList("text/html"))));
        // A request without TO_PATH fails before it starts, so it adds only ERROR.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", TRACK));
        host.await(() -> seen.size() >= 3);
        assertEquals(asList("DOWNLOADING", "ERROR", "ERROR"), actions());
        assertFalse(target.exists());
        // The last ERROR, from the request missing its target, carries the invalid-parameters
        // message.
        assertEquals(host.app.getString(R.string.error_invalid_parameters), last().getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void overwritesAnExistingFileOnlyWhenAllowed() throws Exception {
        File target = new File(host.app.getFilesDir(), "kept.wav");
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write("old".getBytes());
        }
        // With OVERWRITE false and the file already present, the downloader reports DOWNLOADED
        // without downloading, and the 3-byte "old" content stays.
        host.app.startService(download(TRACK, target).putExtra(P + "extra.OVERWRITE", false));
        host.await(() -> actions().contains("DOWNLOADED"));
        assertEquals(asList("DOWNLOADED"), actions());
        assertEquals(3, target.length());
        // Without OVERWRITE the request replaces the file. The await waits for a second DOWNLOADED
        // after the first one.
        host.app.startService(download(TRACK, target));
        host.await(() -> seen.size() > 1 && actions().lastIndexOf("DOWNLOADED") > 0);
        assertEquals(SIZE, target.length());
    }

    @Test
    public void aCancelOrARequestWithoutExtrasIsAnswered() throws Exception {
        FileDownloader downloader = host.service(FileDownloader.class);
        // A CANCEL with no download running is still answered with CANCELLED.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class), 0, 1);
        // A start with no extras at all is answered with ERROR.
        host.app.startService(new Intent(host.app, FileDownloader.class));
        host.await(() -> seen.size() >= 2);
        assertEquals(asList("CANCELLED", "ERROR"), actions());
    }

    /** The target is a pipe, so the download runs only as fast as the test reads it. */
    @Test
    public void cancelStopsARunningDownload() throws Exception {
        File pipe = new File(host.app.getFilesDir(), "pipe.wav");
        // mkfifo creates a named pipe; exit code 0 confirms it exists. A write to it blocks until
        // this test reads, which keeps the download in progress.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        FileDownloader downloader = host.service(FileDownloader.class);
        // Calling onStartCommand directly runs the download on this same instance, so the later
        // CANCEL reaches it.
        downloader.onStartCommand(download(TRACK, pipe), 0, 1);
        long read = 0;
        try (InputStream in = new FileInputStream(pipe)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; read += count) {
                // The cancel is sent once, when the first buffer arrives. Reading then continues
                // until the downloader closes its end of the pipe.
                if (read == 0) {
                    downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                            .putExtra(P + "extra.FROM_URI", TRACK), 0, 2);
                }
            }
        }
        // Fewer bytes than the whole file went through the pipe, so the transfer stopped early.
        assertTrue(read < SIZE);
        // Waits for a CANCELLED at index 2 or later. The set check that follows allows only
        // DOWNLOADING and CANCELLED, so no PROGRESS, DOWNLOADED or ERROR was sent.
        host.await(() -> actions().lastIndexOf("CANCELLED") > 1);
        host.run();
        assertEquals(new HashSet<>(asList("DOWNLOADING", "CANCELLED")), new HashSet<>(actions()));
    }
}
