package com.li.fayrouze;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its URI (an asset name relative to the playlist's folder, a file path,
 * or a remote URL; also the cache key), its texts and its {@link TrackType}. Travels in intents
 * and bundles as a Parcelable.
 */
public final class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    final String uri;
    final String title;
    final String description;
    final TrackType type;
    final String artist;
    final String album;
    final String year;
    final String genre;
    final String shoutcast;

    AudioItem(String uri, String title, String description, TrackType type) {
        this(uri, title, description, type, "", "", "", "", "");
    }

    AudioItem(String uri, String title, String description, TrackType type, String artist, String album,
              String year, String genre, String shoutcast) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type;
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.genre = genre != null ? genre : "";
        this.shoutcast = shoutcast != null ? shoutcast : "";
    }

    /** The shared item that stands in where no item is current; it is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are items of the same track (same URI); false when either is null. */
    public static boolean isSame(AudioItem first, AudioItem second) {
        return first != null && first.isSame(second);
    }

    public boolean isSame(AudioItem other) {
        return other != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public TrackType getType() {
        return type;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getGenre() {
        return genre;
    }

    public String getShoutcast() {
        return shoutcast;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote audio files can be downloaded into the cache; streams and local tracks cannot. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** Shared "listening to" texts carry the URI only for tracks that others can reach. */
    public boolean showsUri() {
        return !type.isLocal();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[] {uri, title, description, type.name(), artist, album, year, genre, shoutcast});
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            return new AudioItem(fields[0], fields[1], fields[2], TrackType.valueOf(fields[3]), fields[4], fields[5], fields[6], fields[7], fields[8]);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
