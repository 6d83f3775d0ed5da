package com.nordeto.akonmusiclife;

/** The tags read from a track. A tag the source lacks is an empty string. */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
