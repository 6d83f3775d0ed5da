package com.nordeto.akonmusiclife;

/** A track in the audio cache: its file, whether it is downloaded, its state and progress. */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public State state = State.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
