package com.mivorio.dev137436.app223581;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm: copies the track (a bundled
 * asset, the cached file or a fresh download) into the shared Ringtones, Notifications or Alarms
 * folder, registers the copy with MediaStore, sets it as the default sound of that type and
 * broadcasts {@link #RINGTONE_SET} or {@link #ERROR}.
 */
public class SetRingtoneService extends IntentService {

    // Intent extras this service reads.
    public static final String AUDIO_ITEM = "com.mivorio.dev137436.app223581.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev137436.app223581.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; also sent with both broadcasts. */
    public static final String RINGTONE_TYPE = "com.mivorio.dev137436.app223581.SetRingtoneService.RINGTONE_TYPE";

    // Broadcasts (category DEFAULT) and their extras.
    public static final String RINGTONE_SET = "com.mivorio.dev137436.app223581.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev137436.app223581.SetRingtoneService.ERROR";
    /** The copy's file path (String). */
    public static final String PATH = "com.mivorio.dev137436.app223581.SetRingtoneService.PATH";
    /** The uri now set as the default (String). */
    public static final String URI = "com.mivorio.dev137436.app223581.SetRingtoneService.URI";
    public static final String ERROR_MESSAGE = "com.mivorio.dev137436.app223581.SetRingtoneService.ERROR_MESSAGE";

    private static final String USER_AGENT = MetadataTask.USER_AGENT;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        if (item == null || !item.isPlayable()) {
            sendError(type, getString(R.string.set_ringtone_error_no_track));
            return;
        }
        if (item.type.isLive()) {
            sendError(type, getString(R.string.set_ringtone_error_live_stream));
            return;
        }
        String directory = directoryFor(type);
        if (directory == null) {
            sendError(type, "Invalid type: " + type);
            return;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        String fileName = fileNameOf(item);
        File file = new File(dir, fileName);
        // The copy goes to a part file first, so a failed copy leaves an older file of that name
        // (perhaps the current default) untouched.
        File partFile = new File(dir, fileName + ".part");
        String mimeType;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            mimeType = copyTrack(item, folder, partFile, fileName);
            if ((file.exists() && !file.delete()) || !partFile.renameTo(file)) {
                throw new IOException("Cannot replace " + file);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            partFile.delete();
            sendError(type, getString(R.string.set_ringtone_error_copy, fileName));
            return;
        }

        String title = item.title != null && item.title.length() > 0 ? item.title : baseName(fileName);
        Uri uri = register(file, title, mimeType, type);
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (RuntimeException e) {
            // A SecurityException without the WRITE_SETTINGS grant.
            e.printStackTrace();
            sendError(type, getString(R.string.set_ringtone_error_default, title));
            return;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PATH, file.getAbsolutePath())
                .putExtra(URI, uri.toString())
                .putExtra(RINGTONE_TYPE, type));
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Copies the track into file: an asset from the playlist folder, else the cached file when the
     * cache holds it, else a download. Returns the MIME type to register for fileName.
     */
    private String copyTrack(AudioItem item, String folder, File file, String fileName) throws IOException {
        if (item.isAsset()) {
            String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            copy(getAssets().open(assetPath), file);
            return mimeTypeOf(fileName, null);
        }
        String cachedPath = AudioService.getCachedPath(item);
        if (cachedPath != null) {
            copy(new FileInputStream(cachedPath), file);
            return mimeTypeOf(fileName, null);
        }
        HttpURLConnection connection = HttpDownloader.openConnection(item.url, null, USER_AGENT, 15000, 30000);
        try {
            String contentType = connection.getContentType();
            if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("text/")) {
                // An error or login page, not audio.
                throw new IOException("Not audio: " + contentType);
            }
            copy(connection.getInputStream(), file);
            return mimeTypeOf(fileName, contentType);
        }
        finally {
            connection.disconnect();
        }
    }

    /** Copies in to file and closes both streams. */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
    }

    /**
     * Adds the copy to MediaStore flagged for its type, replacing an older entry for the same path.
     * Without a provider answer (as under a test's fake provider) the file's own uri is used.
     */
    private Uri register(File file, String title, String mimeType, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = null;
        try {
            ContentResolver resolver = getContentResolver();
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            uri = resolver.insert(contentUri, values);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
        return uri != null ? uri : Uri.fromFile(file);
    }

    /**
     * The file name of the track's last path segment, keeping its extension; a name the URL does
     * not give falls back to "sound".
     */
    static String fileNameOf(AudioItem item) {
        String name;
        if (item.isAsset()) {
            name = item.url.substring(item.url.lastIndexOf('/') + 1);
        }
        else {
            name = Uri.parse(item.url).getLastPathSegment();
        }
        if (name == null) {
            name = "";
        }
        name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        if (name.length() == 0 || name.startsWith(".")) {
            name = "sound" + name;
        }
        return name;
    }

    private static String baseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** An audio Content-Type the server sent, else the type of the file's extension, else audio/*. */
    private static String mimeTypeOf(String fileName, String contentType) {
        if (contentType != null) {
            String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
            if (type.startsWith("audio/") || "application/ogg".equals(type)) {
                return type;
            }
        }
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String byExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileName.substring(dot + 1).toLowerCase(Locale.US));
            if (byExtension != null) {
                return byExtension;
            }
        }
        return "audio/*";
    }

    private void sendError(int type, String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(ERROR_MESSAGE, message)
                .putExtra(RINGTONE_TYPE, type));
    }
}
