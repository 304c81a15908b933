package com.dralerio.lagureggaecoverterbaru;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The path is an asset path (relative to the playlist's folder), a file path or a URL,
 * as its source says.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; the names are the track types of the resource arrays in lower case.
     */
    public enum Source {
        /**
         * Names match the track types of the resource arrays once upper-cased; see fromType.
         */
        ASSET, FILE, REMOTE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        static Source fromType(String type) {
            // Locale.US keeps the device locale out of upper-casing, e.g. a Turkish dotted İ in
            // "LİVE". An unknown type throws IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String path = "";
    public String description = "";
    public Source source = Source.ASSET;

    public AudioItem() {
    }

    AudioItem(String title, String path, String description, Source source) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.source = source;
    }

    public static AudioItem createEmpty() {
        return new AudioItem();
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        // Same source and path; titles and tags are not compared. Two null paths count as equal.
        return other != null && source == other.source && TextUtils.equals(path, other.path);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isRemote() {
        // Judged by the path, not the source: any http or https path is remote.
        return isUrl(path);
    }

    static boolean isUrl(String path) {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    /**
     * A remote track's address is shared with its title, so that others can listen too.
     */
    public boolean showPath() {
        return isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the indexes in createFromParcel: 0 title, 1 artist, 2 album, 3
        // year, 4 path, 5 description, 6 source name.
        out.writeStringArray(new String[]{title, artist, album, year, path, description, source.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] values = in.createStringArray();
            AudioItem item = new AudioItem(values[0], values[4], values[5], Source.valueOf(values[6]));
            item.artist = values[1];
            item.album = values[2];
            item.year = values[3];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
