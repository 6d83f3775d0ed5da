package com.nordeto.akonmusiclife;

import android.content.Intent;

/** Audio screen 472455: its track list and track info, from Audio472455_PlaylistManager. */
public class Audio472455 extends AudioActivity {
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean showingTrackInfo;

    public Audio472455() {
        super(Audio472455_PlaylistManager.class, R.array.audio472455_files,
                R.array.audio472455_titles, R.array.audio472455_descriptions,
                R.array.audio472455_track_types);
    }

    void onItemResult(AudioItem item, OperationResult result) {
        if (result.isFailed()) {
            new Audio472455$19(this).run();
        } else if (result.isStream()) {
            new Audio472455$18(this, item).run();
        } else {
            new Audio472455$17(this, item).onMetadata(result.info);
        }
    }

    void checkForStream() {
        checkStreamPath(trackPath);
    }

    @Override
    String getActionPrefix() {
        return Audio472455_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void requestItem(AudioItem item) {
        new ItemRequest(item, new Audio472455$16(this, item)).execute();
    }

    @Override
    boolean isInfoReady() {
        return showingTrackInfo;
    }

    @Override
    String getTrackInfoText() {
        return line(R.string.label_title, trackTitle) + line(R.string.label_artist, trackArtist)
                + line(R.string.label_album, trackAlbum) + line(R.string.label_genre, trackGenre)
                + pathLine(trackPath);
    }
}
