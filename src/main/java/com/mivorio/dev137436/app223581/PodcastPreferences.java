package com.mivorio.dev137436.app223581;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The listener's stored audio choices. */
public final class PodcastPreferences {
    private static final String KEY_STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    /** The stored stream type; STREAM when none is stored or the stored name is unknown. */
    public static StreamType getStreamType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = prefs.getString(KEY_STREAM_TYPE, StreamType.STREAM.name());
        try {
            return StreamType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return StreamType.STREAM;
        }
    }
}
