package com.mivorio.dev137436.app223581;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the tags of a track given by URL in the background and reports them on the main thread:
 * an http(s) address is read over the network, a file: URI or a plain path from the file.
 */
public class ItemInfoTask extends TrackInfoTask<String, AudioFileInfo>
        implements Informable<AssetFileDescriptor> {

    private final InfoListener listener;

    public ItemInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioFileInfo doInBackground(String... params) {
        String url = params != null && params.length > 0 ? params[0] : null;
        if (url == null || url.length() == 0) {
            return new AudioFileInfo();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = url.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", MetadataTask.USER_AGENT);
                retriever.setDataSource(url, headers);
            }
            else if (lower.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(url).getPath());
            }
            else {
                retriever.setDataSource(url);
            }
            return AudioFileInfo.read(retriever);
        }
        catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for unreadable data.
            e.printStackTrace();
            return new AudioFileInfo();
        }
        finally {
            AudioFileInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioFileInfo info) {
        if (listener != null) {
            listener.onComplete(this, info != null ? info : new AudioFileInfo());
        }
    }
}
