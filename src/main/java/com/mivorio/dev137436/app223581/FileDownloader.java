package com.mivorio.dev137436.app223581;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    // Broadcast intent actions sent by this class.
    // They are constructed from the package name and the name of the class.
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app223581.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app223581.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app223581.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app223581.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app223581.FileDownloader.broadcast.CANCELLED";

    // Intent receiver actions
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app223581.FileDownloader.action.CANCEL";

    // Intent extras.
    private static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app223581.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app223581.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app223581.extra.TIMESTAMP";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app223581.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app223581.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app223581.extra.TOTAL_BYTES";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app223581.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app223581.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app223581.extra.OVERWRITE";

    private volatile String fromUri;    // Volatile cos we access this cross-thread.
    private volatile long timestamp;    // as above
    ProgressListener progressListener;  // need a reference to this so we can set the cancelled flag from another thread.


    private volatile boolean cancelled;

    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Setting the listener flag lets a download still running on the worker thread see the
        // cancel at its next progress step.
        if (progressListener != null) progressListener.cancelled = cancelled;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This is run on call to startService, after the service has been started if not already created.

        // A cancel request has done its work in onStartCommand and has nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;

        // Extract the fields from the intent
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Both the source uri and the target path are required; without them nothing is downloaded
        // and only an error is broadcast.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Download the file
        File file = downloadFile(fromUri, toPath, accept, unacceptable, overwrite, intent);
        // Cancelled is checked before the file, because a cancelled download can still return a
        // file object for partial data.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is run on call to startService, whether or not the service has already been created.
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                // A cancel request without a uri cancels whatever is running; otherwise the uri must match and the
                // request must not be older than the running download.
                String uri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                long thisTimestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side means no ordering is known, so any cancel
                // matches; otherwise a cancel stamped earlier than the running download is
                // ignored.
                boolean match = (thisTimestamp == 0 || timestamp == 0 || thisTimestamp >= timestamp);

                // A null uri cancels whatever is running, but an empty uri never matches, so an
                // empty extra is not the same as a missing one.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && match)) {
                    cancelled = true;
                    if (progressListener != null) {
                        // The listener keeps its own flag, so it has to be copied here for the
                        // download loop to stop at its next progress callback.
                        progressListener.cancelled = cancelled;
                    }

                    // The cancel broadcast goes out here at once, and onHandleIntent may send a
                    // second one when the download returns with cancelled set.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The super call queues every intent, cancel ones included; onHandleIntent skips the
        // cancel ones.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastCancelled(String uri, Intent originator) {
        // Start building the basic intent.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Transfer any custom extras from the original intent to the outgoing broadcast intent.
        if (originator != null) {
            intent.putExtras(originator);
        }

        // Set the extras appropriate to this broadcast.
        intent.putExtra(EXTRA_FROM_URI, uri);

        // Send the broadcast.
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String uri, String message, Intent originator) {
        // Start building the basic intent.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Transfer any custom extras from the original intent to the outgoing broadcast intent.
        if (originator != null) {
            intent.putExtras(originator);
        }

        // Set the extras appropriate to this broadcast.
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);

        // Send the broadcast.
        localBroadcastManager.sendBroadcast(intent);
    }

    private final class ProgressListener implements HttpDownloader.DownloadListener {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int progressStep() {
            // Step in bytes between progress reports, never below 2 MB: a 100 MB file reports
            // every 5 MB, while a 10 MB file or an unknown size of 0 reports every 2 MB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);  // 5% of file size or 2MB, whichever is larger
        }

        @Override
        public final void setTotalBytes(long value) {
            totalBytes = value;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            // Returning true asks the downloader to stop; once cancelled, no more progress
            // broadcasts are sent.
            return cancelled;
        }
    }

    private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent originalIntent) {
        if (uri != null && toPath != null) {
            File out = new File(toPath);

            // If a directory was specified, process the supplied uri to determine the appropriate file name.
            if (out.isDirectory()) {
                // With no content disposition or mime type, the name is taken from the uri alone.
                String filename = URLUtil.guessFileName(uri, null, null);
                if (filename != null) {
                    out = new File(out, filename);
                } else {
                    // This is unchecked, so it passes the IOException handler below and no error
                    // broadcast is sent for it.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // Don't overwrite the file, if it exists
            if (!overwrite && out.exists()) {
                // The existing file is returned as if downloaded, so a DOWNLOADED broadcast still
                // goes out for it.
                return out;
            }

            // Get a lock to force WIFI on
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock
                    (WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting one release frees the lock however often it was
                    // acquired, so the finally block needs only a single call.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                // Let people know that we have started. This is so they can cancel this intent if they want.
                String outPath = out.getAbsolutePath();

                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                // Transfer any custom extras from the original intent to the outgoing broadcast intent.
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }

                // Set the extras appropriate to this broadcast.
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, outPath);

                localBroadcastManager.sendBroadcast(intent);

                // Do the actual download
                progressListener = new ProgressListener(uri, new Intent(originalIntent));

                // Connect timeout is 30 seconds and read timeout 60 seconds, both in milliseconds.
                HttpURLConnection connection = HttpDownloader.openConnection(uri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    if (unacceptableMimeTypes != null && HttpDownloader.isContentTypeUnacceptable(connection, unacceptableMimeTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloader.download(connection, out, progressListener);
                }
                // A null connection still returns the file object, though nothing was written to
                // it.
                return out;
            } catch (IOException e) {
                e.printStackTrace();
                // Only IO failures, such as an unacceptable content type, end up here; the method
                // then returns null and no DOWNLOADED broadcast follows.
                broadcastError(uri, e.getMessage(), originalIntent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    // Released in finally so the lock is never held after the download ends,
                    // whether it succeeded, failed or threw.
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    private void broadcastProgress(String uri, long progressBytes, long totalBytes, Intent originator) {
        // Start building the basic intent.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Transfer any custom extras from the original intent to the outgoing broadcast intent.
        if (originator != null) {
            intent.putExtras(originator.getExtras());
        }

        // Set the extras appropriate to this broadcast.
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        // Send the broadcast.
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String uri, String toPath, Intent originalIntent) {
        // Start building the basic intent.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Transfer any custom extras from the original intent to the outgoing broadcast intent.
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        // Set the extras appropriate to this broadcast.
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        // Send the broadcast.
        localBroadcastManager.sendBroadcast(intent);
    }

}
