package com.mivorio.dev137436.app223581;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file as MediaMetadataRetriever gives them. A file that could not be read
 * gives empty strings and a duration of 0.
 */
public class AudioFileInfo {

    public String title = "", artist = "", album = "", year = "";
    /** In milliseconds. */
    public long duration;

    AudioFileInfo() {
    }

    /** Reads the tags from a retriever whose data source is already set. */
    static AudioFileInfo read(MediaMetadataRetriever retriever) {
        AudioFileInfo info = new AudioFileInfo();
        info.title = extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        try {
            info.duration = Long.parseLong(extract(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION));
        }
        catch (NumberFormatException e) {
            info.duration = 0;
        }
        return info;
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }

    /** Frees the retriever; release() declares an IOException on newer platforms only. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
