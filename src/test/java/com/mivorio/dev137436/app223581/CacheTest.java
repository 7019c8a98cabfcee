/*
 * Drives AudioCacheService from the Radio screen's row context menu and through direct calls. The
 * tests check statuses, broadcasts, the download notification, files on disk and the saved index
 * files. Each test starts the station server and a fresh AppHost. newProcess clears the static map
 * registry under every index name used here, so calling it again mid-test acts like a process
 * restart that must read indexes back from disk. Downloads really go over HTTP, so results are
 * polled with host.await.
 */
package com.mivorio.dev137436.app223581;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.mivorio.dev137436.app223581.DownloadTest.P;
import static com.mivorio.dev137436.app223581.DownloadTest.SIZE;
import static com.mivorio.dev137436.app223581.DownloadTest.TRACK;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache service with its loader, saver and updater, driven from the Radio screen. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private AppHost host;
    private ActivityController<Radio17187> controller;

    @Before
    public void setUp() throws Exception {
        // The station server must be up before any download request reaches it.
        AppHost.startStation();
        newProcess();
    }

    /** A new process: new services (AppHost drops the old receivers) and no registered indexes. */
    private void newProcess() throws Exception {
        // The registry is static and outlives an AppHost. Without clearing it, a "restarted"
        // service would find the earlier map in memory instead of reading the file.
        for (String name : asList("audio_cache.dat", "Radio17187_cache.dat", "other.dat")) {
            AudioCacheService.registerMap(name, null);
        }
        host = new AppHost();
    }

    /**
     * The screen fills its list asynchronously, so this waits until all three rows are present
     * before any row is touched.
     */
    private Radio17187 launch() throws Exception {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        controller = Robolectric.buildActivity(Radio17187.class, launch).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        return controller.get();
    }

    /** Long-presses the row and picks the entry with the given title from its context menu. */
    private void choose(int row, int title) {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // A RecyclerView has no child views until it is measured and laid out. 480 by 800 leaves
        // room for the three rows, so getChildAt(row) finds a view.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(list.getChildAt(row).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their displayed text against the string resource. There is no
            // break, so titles are expected to be unique.
            if (items.getItemAtPosition(i).toString().equals(host.app.getString(title))) {
                items.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void downloadKeepsTheTrackInTheCacheThenResetAndDelete() throws Exception {
        launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> statuses = new ArrayList<>();
        List<Integer> shown = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // The default category is added so that broadcasts sent with that category match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(P + "extra.STATUS");
                // A STATUS extra marks a cache status change. Any other intent is a downloader
                // progress broadcast, and for those the notification's current progress value is
                // recorded, to see that the notification follows each report.
                if (status != null) {
                    statuses.add(status);
                } else {
                    shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS));
                }
            }
        }, filter);
        choose(1, R.string.audio_context_menu_download);
        // The context-menu choice queues the download synchronously; the transfer itself runs
        // later.
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(TRACK).status);
        host.await(() -> cache.getItem(TRACK).status == CacheItem.Status.DOWNLOADED);
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(2, shown.size());
        // Two reports for the 4,800,044-byte file. The first comes at or past 2 << 20 = 2,097,152
        // bytes.
        assertTrue(shown.get(0) >= 2 << 20);
        File file = new File(AudioCacheMap.getDirectory(), "track1.wav");
        assertEquals(file.getPath(), cache.getPath(TRACK));
        assertEquals(SIZE, file.length());
        assertTrue(cache.isCached(TRACK));
        // The progress notification is removed once the download finishes.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // A nonzero progress gives the Reset entry something to clear back to 0.
        cache.setProgress(TRACK, 5000);
        choose(1, R.string.audio_context_menu_reset);
        assertEquals(0, cache.getItem(TRACK).progress);

        choose(1, R.string.audio_context_menu_delete);
        // Deleting is asynchronous, so this waits until the track is no longer cached and then
        // checks that the file is gone from disk.
        host.await(() -> !cache.isCached(TRACK));
        assertFalse(file.exists());
    }

    @Test
    public void aCachedOrOfflineRequestLeavesNoNotificationAndOfflineDeleteWorks() throws Exception {
        launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        File file = new File(AudioCacheMap.getDirectory(), "track1.wav");
        // An empty file already on disk, with its path and the kept flag set, counts as present.
        // download() then returns true with status READY and fetches nothing.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.cacheMap.setPath(TRACK, file.getPath());
        cache.setKept(TRACK, true);
        assertTrue(cache.download(TRACK));
        assertEquals(CacheItem.Status.READY, cache.getItem(TRACK).status);
        // With no active network the device is offline, so a URL with nothing cached cannot be
        // queued and download() returns false.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(AppHost.STATION + "/files/other.wav"));
        // Neither the already-cached request nor the offline one posts a download notification.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // Deleting needs no network, since it only touches the local file and the index.
        assertTrue(cache.deleteFromCache(TRACK));
        host.await(() -> !cache.isCached(TRACK));
        assertFalse(file.exists());
    }

    @Test
    public void withoutTheBoundServiceDownloadAndPlayThenDeleteGoThroughIntents() throws Exception {
        // Binding to the cache service now fails, so the screen must carry out download-and-play
        // and delete by sending intents.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));
        launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService player = host.service(AudioService.class);
        choose(1, R.string.audio_context_menu_download_and_play);
        // Download-and-play first downloads the file, then hands TRACK to the player, so this
        // waits for the player's current item to change.
        host.await(() -> player.getCurrentItem() != null && TRACK.equals(player.getCurrentItem().url));
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        File file = new File(cache.getPath(TRACK));
        assertEquals(SIZE, file.length());
        assertTrue(cache.isCached(TRACK));

        choose(1, R.string.audio_context_menu_delete);
        host.await(() -> !cache.isCached(TRACK));
        assertFalse(file.exists());
    }

    @Test
    public void cancelEndsTheRunningDownloadAsCancelled() throws Exception {
        launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        FileDownloader downloader = host.service(FileDownloader.class);
        choose(1, R.string.audio_context_menu_download);
        // The menu's request to FileDownloader is taken off the started-services queue and
        // delivered by hand, so the download runs on the instance the test holds.
        Intent request = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        downloader.onStartCommand(request, 0, 1);
        // progressListener is set only once the transfer is under way. Waiting for it makes the
        // cancel arrive mid-download rather than before the download starts.
        while (downloader.progressListener == null) {
            Thread.sleep(1);
        }
        choose(1, R.string.audio_context_menu_cancel_download);
        host.await(() -> cache.getItem(TRACK).status == CacheItem.Status.CANCELLED);
        // After CANCELLED is seen, host.run drains any leftover work and the status is read again,
        // so a late broadcast cannot have replaced CANCELLED.
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(TRACK).status);
    }

    @Test
    public void theSavedIndexIsReadBackAfterARestart() throws Exception {
        launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Each field gets a value unlike its default. The path is never created; only the saved
        // index is checked.
        cache.cacheMap.setPath(TRACK, "/music/track1.wav");
        cache.setKept(TRACK, true);
        cache.setStatus(TRACK, CacheItem.Status.DOWNLOADED);
        cache.setProgress(TRACK, 1234);
        // SAVE_CACHE writes the index to audio_cache.dat in the app's files directory, which the
        // await then waits for.
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.await(() -> host.app.getFileStreamPath("audio_cache.dat").exists());

        // newProcess drops the registered maps and builds new services, so the restarted service
        // has only the file to read from.
        newProcess();
        launch();
        AudioCacheService restarted = host.service(AudioCacheService.class);
        host.await(() -> restarted.hasItem(TRACK));
        CacheItem item = restarted.getItem(TRACK);
        assertEquals(asList(CacheItem.Status.DOWNLOADED, true, "/music/track1.wav", 1234), asList(item.status, item.kept, item.fileName, item.progress));
    }

    @Test
    public void theScreensOldIndexIsMergedAndDeleted() throws Exception {
        String old = AppHost.STATION + "/files/old.wav";
        // An index saved under the screen's old file name before launch.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached(old, true);
        AudioCacheMap.save(host.app, "Radio17187_cache.dat", map);
        launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // On launch the service merges the old file's entries into its own map and deletes the old
        // file.
        host.await(() -> !host.app.getFileStreamPath("Radio17187_cache.dat").exists());
        assertTrue(cache.isCached(old));
        // The merged map stays registered under audio_cache.dat, and the old name is no longer
        // registered.
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertNull(AudioCacheService.getCacheMap("Radio17187_cache.dat"));
        // A preference keyed "notfound_" plus the old file name records that the old index is
        // gone.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio17187_cache.dat", false));
    }

    @Test
    public void aDownloadForAnotherIndexIsRecordedInThatIndex() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The index is switched to other.dat before the screen exists, so the download below is
        // recorded against that index.
        cache.switchCurrent("other.dat", false);
        assertTrue(cache.download(TRACK));
        // Launching switches the current index back to audio_cache.dat, as the assertion on
        // currentFile confirms.
        launch();
        host.await(() -> !cache.isPending(TRACK));
        // Reading other.dat from disk shows that the download's result, its kept flag and the
        // full-size file were written to the index that was current when it was requested.
        CacheItem item = AudioCacheMap.load(host.app, "other.dat").getItem(TRACK);
        assertEquals(asList(CacheItem.Status.DOWNLOADED, true, SIZE), asList(item.status, item.kept, new File(item.fileName).length()));
        assertEquals("audio_cache.dat", cache.currentFile);
        assertFalse(cache.hasItem(TRACK));
    }

    @Test
    public void syncDropsTheKeptMarkOfAGoneFileAndKeepsAnExistingDownload() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Radio17187 activity = launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The URL of row 2 is read from the adapter's playlist rather than written out here.
        String chime = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.getUrl(2);
        File present = new File(AudioCacheMap.getDirectory(), "track1.wav");
        present.getParentFile().mkdirs();
        new FileOutputStream(present).close();
        cache.cacheMap.setPath(TRACK, present.getPath());
        cache.setStatus(TRACK, CacheItem.Status.DOWNLOADED);
        // The chime entry is kept but points at a file that is never created, while TRACK points
        // at an empty file that does exist.
        cache.cacheMap.setPath(chime, new File(AudioCacheMap.getDirectory(), "gone.wav").getPath());
        cache.setKept(chime, true);
        // Cycling the screen through pause, stop, start and resume makes it sync again. The await
        // then expects TRACK still cached and the chime's cached state dropped.
        controller.pause().stop().start().resume();
        host.await(() -> cache.isCached(TRACK) && !cache.isCached(chime));
    }
}
