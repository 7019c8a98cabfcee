/*
 * Holds one playlist track's address, tags and kind, and travels between components as a
 * Parcelable. equals compares every field, while hashCode uses only url and type, so equal items
 * always hash alike. isSame is a looser match on the address alone, which AudioService falls back
 * on when it looks up a track in a new playlist copy.
 */
package com.mivorio.dev137436.app223581;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a file on the web, or an asset bundled under the
 * playlist's folder.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        STREAM, FILE, ASSET;

        /**
         * Only STREAM counts as live, and AudioService then never looks for a cached copy of the
         * track.
         */
        public boolean isLive() {
            return this == STREAM;
        }
    }

    /**
     * empty() returns this one shared instance each time, so a change to its public fields shows
     * to every caller.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title = "", album = "", artist = "", year = "", url = "", description = "";
    public Type type = Type.FILE;

    AudioItem() {
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only a web address can be downloaded into the cache. */
    public boolean isCacheable() {
        return !isAsset() && url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isPlayable() {
        return url != null && url.length() > 0;
    }

    /** Trimmed, without a trailing slash, so two spellings of one address compare equal. */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        // Strips every trailing slash, not just one: " a.com// " trims to "a.com//" and then
        // becomes "a.com".
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** True when both items name the same address, ignoring case and a trailing slash. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // A null url never matches, not even another null url.
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type && ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description);
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields that equals compares, which keeps hashCode consistent with
        // equals.
        return (url != null ? url.hashCode() : 0) * 31 + type.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(description);
        // The write order must match the reads in createFromParcel exactly, and the type is sent
        // as its enum name.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            item.description = in.readString();
            // An unknown name makes valueOf throw IllegalArgumentException, so renaming a constant
            // breaks any parcel written with the old name.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String file, title, description;
        public Type type = Type.FILE;

        /**
         * Null builder fields become "". Album, artist and year are never set here and stay "".
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.url = file != null ? file : "";
            item.title = title != null ? title : "";
            item.description = description != null ? description : "";
            item.type = type;
            return item;
        }
    }
}
