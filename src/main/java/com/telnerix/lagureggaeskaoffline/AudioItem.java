package com.telnerix.lagureggaeskaoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist's audio folder), a
 * file path or a network URL; it is also the key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the names match the track types of the resource arrays. */
    public enum Type {
        ASSET, FILE, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Maps a track type string ("asset", "file", "remote", "stream"). An empty or unknown
         * type is decided from the uri: a URL is remote, an absolute path a file, else an asset.
         */
        static Type fromTrackType(String trackType, String uri) {
            for (Type type : values()) {
                // equalsIgnoreCase is false for a null trackType, so a null type falls through to
                // the uri test.
                if (type.name().equalsIgnoreCase(trackType)) {
                    return type;
                }
            }
            if (uri != null && uri.contains("://")) {
                return REMOTE;
            }
            return uri != null && uri.startsWith("/") ? FILE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", null, null, Type.ASSET);

    public final String uri;
    public final Type type;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        // A null uri becomes "" and a null type becomes ASSET, so neither field is ever null.
        this.uri = uri == null ? "" : uri;
        this.title = title;
        this.description = description;
        this.type = type == null ? Type.ASSET : type;
    }

    /** A shared item that stands for "no track"; it matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe same-track test: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /** The same track: same source and same uri. The empty item is the same only as itself. */
    public boolean isSameAs(AudioItem other) {
        if (other == this) {
            return true;
        }
        // EMPTY is tested by identity. A new item with an empty uri can still match another such
        // item, but never EMPTY.
        return other != null && this != EMPTY && other != EMPTY
                && type == other.type && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A network source: a remote file or a live stream. */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    /** A remote file that can be downloaded into the cache; a live stream has no end to fetch. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel.
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The uri is read before the type name. Title and description are set after
            // construction to keep the parcel order.
            AudioItem item = new AudioItem(in.readString(), null, null, Type.valueOf(in.readString()));
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
