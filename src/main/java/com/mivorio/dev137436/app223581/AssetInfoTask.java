package com.mivorio.dev137436.app223581;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset in the background and reports them on the main thread. The
 * task closes the descriptor it was given.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioFileInfo>
        implements Informable<AssetFileDescriptor> {

    private final InfoListener listener;

    public AssetInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioFileInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params != null && params.length > 0 ? params[0] : null;
        if (afd == null) {
            return new AudioFileInfo();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An uncompressed asset lies inside the apk: only its own byte range is the file.
            if (afd.getLength() >= 0) {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            else {
                retriever.setDataSource(afd.getFileDescriptor());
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
            try {
                afd.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioFileInfo info) {
        if (listener != null) {
            listener.onComplete(this, info != null ? info : new AudioFileInfo());
        }
    }
}
