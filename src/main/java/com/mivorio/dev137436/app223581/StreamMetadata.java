package com.mivorio.dev137436.app223581;

/**
 * The figures a SHOUTcast station reports about its stream. {@link #empty()} stands for "no
 * figures" and is one shared instance, so callers can test for it with {@code !=}.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** 1 when the station's source is online, 0 when it is offline. */
    public final int status;
    public final int currentListeners;
    public final int listenerCapacity;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String streamTitle;

    StreamMetadata(int status, int currentListeners, int listenerCapacity, int peakListeners,
                   int maxListeners, int bitrate, String streamTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.listenerCapacity = listenerCapacity;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song now playing, or "" when the station names none. Never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
