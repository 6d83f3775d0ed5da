/*
 * Declares what a bound component can ask of the audio cache, keyed by track address: whether an
 * item exists or is cached and where its file is, starting, cancelling or deleting a download, and
 * setting an item's flag, state or progress. StatusListener receives state changes.
 */
package com.nordeto.akonmusiclife;

import android.app.PendingIntent;

/** What AudioCacheService offers to the components bound to it. */
public interface AudioCacheApi {
    interface StatusListener {
        void onStateChanged(String key, CacheItem.State state);
    }

    void setCurrentFile(String filename);

    void requestLoad(String filename);

    boolean isCached(String from);

    String getFilePath(String from);

    boolean hasItem(String from);

    CacheItem getItem(String from);

    boolean deleteItem(String from);

    void cancelDownload(String from);

    boolean downloadItem(String from);

    boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setItemFlag(String key, boolean flag);

    void setItemState(String key, CacheItem.State state);

    void setItemProgress(String key, int progress);
}
