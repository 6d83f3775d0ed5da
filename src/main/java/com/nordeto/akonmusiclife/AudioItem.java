package com.nordeto.akonmusiclife;

/** A track of a playlist. A type of "stream" marks a live stream, whose tags are not read. */
public class AudioItem {
    public String title;
    public String path;
    public String description;
    public String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
