package com.li.fayrouze;

/**
 * The tags read from one track. Any tag may be null when the track does not carry it.
 */
public final class AudioMetadata {

    private static final AudioMetadata EMPTY = new AudioMetadataBuilder().build();

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;

    AudioMetadata(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    /** The shared result for a track whose tags could not be read. */
    public static AudioMetadata empty() {
        return EMPTY;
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
}
