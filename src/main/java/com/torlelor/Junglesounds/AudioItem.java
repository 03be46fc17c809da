/*
 * Describes a track and how to reach it: its Type decides whether the uri is resolved against the
 * playlist's asset folder or used as a network address. areSame is a loose test of whether two
 * items are one track, while equals compares every field. Items travel between components as
 * Parcelables, written and read in one fixed field order, with the type written by name.
 */
package com.torlelor.Junglesounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. `uri` is a file name under the playlist's asset folder for ASSET
 * tracks, and an http(s) address for REMOTE files and LIVE streams.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, REMOTE, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * Reads a track type as written in the track types array: "asset", "remote" or "live".
         */
        static Type fromString(String type) {
            // Case does not matter, and null or any other text gives ASSET: "LIVE" is LIVE, "mp3"
            // is ASSET.
            if ("live".equalsIgnoreCase(type)) {
                return LIVE;
            } else if ("remote".equalsIgnoreCase(type)) {
                return REMOTE;
            }
            return ASSET;
        }
    }

    /**
     * One shared instance, returned by empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    /**
     * These start empty rather than null, since the constructor does not set them.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True for LIVE as well as REMOTE.
     */
    public boolean isRemote() {
        return !isAsset();
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * Where an ASSET track lies: a non-empty folder is prefixed, so folder "sounds" and uri "x.mp3"
     * give "sounds/x.mp3".
     */
    public String getAssetPath(String folder) {
        // A null or empty folder leaves the uri as it is.
        return ((folder != null) && !"".equals(folder)) ? (folder + "/" + uri) : uri;
    }

    /**
     * Two items stand for the same track when their types and normalised uris match.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && (a.type == b.type) && (a.uri != null) && (b.uri != null)
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Trims the uri and drops trailing slashes, so "http://a/b/ " and "http://a/b" compare equal.
     */
    public static String normalizeUri(String uri) {
        String result = uri.trim();
        // Every trailing slash goes, so "a//" becomes "a".
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Exact comparison of all fields, unlike areSame, which normalises the uri and ignores
        // titles.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        // Hashing the uri alone keeps equal items on equal hashes, as equals requires matching
        // uris.
        return (uri != null) ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Field order here must match createFromParcel exactly.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is set after the strings are read, by name through valueOf, which throws
            // for a name that is not a Type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
