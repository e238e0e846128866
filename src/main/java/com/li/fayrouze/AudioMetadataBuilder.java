/*
 * Gathers a track's tags through chained setters, each of which stores one value and returns the
 * same builder; build() then hands all six values to the AudioMetadata constructor.
 */
package com.li.fayrouze;

/**
 * Collects the tags of one track for an {@link AudioMetadata}.
 */
public final class AudioMetadataBuilder {

    /**
     * Any tag never set stays null, which AudioMetadata reads as "not carried";
     * AudioMetadata.empty() is a build with every tag null.
     */
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    public AudioMetadataBuilder title(String title) {
        this.title = title;
        return this;
    }

    public AudioMetadataBuilder artist(String artist) {
        this.artist = artist;
        return this;
    }

    public AudioMetadataBuilder album(String album) {
        this.album = album;
        return this;
    }

    public AudioMetadataBuilder year(String year) {
        this.year = year;
        return this;
    }

    public AudioMetadataBuilder duration(String duration) {
        this.duration = duration;
        return this;
    }

    public AudioMetadataBuilder genre(String genre) {
        this.genre = genre;
        return this;
    }

    /**
     * Each call makes a new AudioMetadata, so setters called afterwards do not change results
     * already built.
     */
    public AudioMetadata build() {
        return new AudioMetadata(title, artist, album, year, duration, genre);
    }
}
