package com.nordeto.akonmusiclife;

/** Receives the tags of a track, or null when its source has none. */
interface MetadataCallback {
    void onMetadata(TrackInfo info);
}
