/*
 * Holds one playlist track as a Parcelable: url and source together identify the track, while
 * title, description, artist, album and year are text for display. Equality of tracks goes through
 * isSameTrack and areSame, and the shared empty item stands in where there is no track.
 */
package com.mivorio.dev794332.app1024037;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the url is relative to the playlist's folder; otherwise it
 * is a full URL, which is also the track's cache key.
 */
public class AudioItem implements Parcelable {
    /**
     * Its url is null, so isSameTrack is always false for it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public PlayerType source;

    /**
     * artist, album and year stay null until set directly.
     */
    public AudioItem(String url, String title, String description, PlayerType source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A placeholder that is never the same track as a real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == PlayerType.ASSET;
    }

    /** A remote URL (file or stream) is shared along with the title. */
    public boolean isShareable() {
        // Any item with a url that is not an asset passes, whatever its other fields.
        return url != null && !isAsset();
    }

    /** A remote URL can be downloaded; callers rule out live streams themselves. */
    public boolean isDownloadable() {
        // Same test as isShareable.
        return url != null && !isAsset();
    }

    /** Same url and type; false for null and for the empty item. */
    public boolean isSameTrack(AudioItem other) {
        // An item with a null url matches nothing, not even itself. The same url from two
        // different sources also does not match.
        return other != null && url != null && url.equals(other.url) && source == other.source;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item gives false, without calling isSameTrack.
        return a != null && a.isSameTrack(b);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one side alone
     * shifts every field after it.
     */
    protected AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String type = in.readString();
        // A null type stays null. A name that PlayerType no longer has makes valueOf throw
        // IllegalArgumentException.
        source = type == null ? null : PlayerType.valueOf(type);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The enum travels as its name, so a missing source is written as a null string.
        dest.writeString(source == null ? null : source.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
