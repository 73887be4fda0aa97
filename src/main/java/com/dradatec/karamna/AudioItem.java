package com.dradatec.karamna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and instance state as a Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track that the track_types arrays name, in lower case. A remote playlist (M3U,
     * PLS) or podcast feed is replaced by its entries when the playlist is expanded.
     */
    public enum TrackType {
        ASSET, FILE, URL, STREAM, M3U, PLS, PODCAST;

        /** Live streams have no end and no length, so they are not downloaded or seeked. */
        public boolean isLiveStream() {
            return this == STREAM || this == M3U || this == PLS;
        }

        public boolean isExpandable() {
            return this == M3U || this == PLS || this == PODCAST;
        }

        /** An unknown or empty name is taken from the uri: http(s) is a remote file, else a file. */
        public static TrackType fromName(String name, String uri) {
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return uri != null && (uri.startsWith("http://") || uri.startsWith("https://")) ? URL : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String date;
    /** Length in seconds, as a podcast feed gives it; 0 when unknown. */
    public int duration;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file that is not a live stream can be downloaded to the cache. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /** A remote address is worth sharing; an asset or local file name is not. */
    public boolean isUrlVisible() {
        return isRemote();
    }

    /** Two items are the same track when their uris are equal. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
