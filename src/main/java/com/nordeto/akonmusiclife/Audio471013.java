package com.nordeto.akonmusiclife;

import android.content.Intent;

/** Audio screen 471013: its track list and track info, from Audio471013_PlaylistManager. */
public class Audio471013 extends AudioActivity {
    String errorMessage;
    String trackName;
    String album;
    String artist;
    String genre;
    String extra;
    String path;
    boolean ready;

    public Audio471013() {
        super(Audio471013_PlaylistManager.class, R.array.audio471013_files, R.array.audio471013_titles,
                R.array.audio471013_descriptions, R.array.audio471013_track_types);
    }

    void onItemResult(AudioItem item, OperationResult result) {
        if (result.isFailed()) {
            new Audio471013$19(this).run();
        } else if (result.isStream()) {
            new Audio471013$18(this, item).run();
        } else {
            new Audio471013$17(this, item).onMetadata(result.info);
        }
    }

    void checkForStream() {
        checkStreamPath(path);
    }

    @Override
    String getActionPrefix() {
        return Audio471013_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio471013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void requestItem(AudioItem item) {
        new ItemRequest(item, new Audio471013$16(this, item)).execute();
    }

    @Override
    boolean isInfoReady() {
        return ready;
    }

    @Override
    String getTrackInfoText() {
        return line(R.string.label_title, trackName) + line(R.string.label_artist, artist)
                + line(R.string.label_album, album) + line(R.string.label_genre, genre)
                + pathLine(path);
    }
}
