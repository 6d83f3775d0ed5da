package com.nordeto.akonmusiclife;

import android.content.Intent;

/** Audio screen 472452: its track list and track info, from Audio472452_PlaylistManager. */
public class Audio472452 extends AudioActivity {
    String errorMessage;
    String trackName;
    String album;
    String artist;
    String genre;
    String extra;
    String path;
    boolean ready;

    public Audio472452() {
        super(Audio472452_PlaylistManager.class, R.array.audio472452_files, R.array.audio472452_titles,
                R.array.audio472452_descriptions, R.array.audio472452_track_types);
    }

    void onItemResult(AudioItem item, OperationResult result) {
        if (result.isFailed()) {
            new Audio472452$19(this).run();
        } else if (result.isStream()) {
            new Audio472452$18(this, item).run();
        } else {
            new Audio472452$17(this, item).onMetadata(result.info);
        }
    }

    void checkForStream() {
        checkStreamPath(path);
    }

    @Override
    String getActionPrefix() {
        return Audio472452_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472452_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472452_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void requestItem(AudioItem item) {
        new ItemRequest(item, new Audio472452$16(this, item)).execute();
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
