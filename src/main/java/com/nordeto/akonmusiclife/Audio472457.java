package com.nordeto.akonmusiclife;

import android.content.Intent;

/** Audio screen 472457: its track list and track info, from Audio472457_PlaylistManager. */
public class Audio472457 extends AudioActivity {
    String errorMessage;
    String itemTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String itemDescription;
    boolean itemDialogRequested;

    public Audio472457() {
        super(Audio472457_PlaylistManager.class, R.array.audio472457_files,
                R.array.audio472457_titles, R.array.audio472457_descriptions,
                R.array.audio472457_track_types);
    }

    void onItemResult(AudioItem item, OperationResult result) {
        if (result.isFailed()) {
            new Audio472457$19(this).run();
        } else if (result.isStream()) {
            new Audio472457$18(this, item).run();
        } else {
            new Audio472457$17(this, item).onMetadata(result.info);
        }
    }

    /** This screen keeps no path field, so the stream check reads the selected track's path. */
    void checkForStream() {
        checkStreamPath(selectedItem.path);
    }

    @Override
    String getActionPrefix() {
        return Audio472457_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void requestItem(AudioItem item) {
        new ItemRequest(item, new Audio472457$16(this, item)).execute();
    }

    @Override
    boolean isInfoReady() {
        return itemDialogRequested;
    }

    @Override
    String getTrackInfoText() {
        return line(R.string.label_title, itemTitle) + line(R.string.label_artist, trackArtist)
                + line(R.string.label_album, trackAlbum) + line(R.string.label_genre, trackGenre)
                + line(R.string.label_description, itemDescription)
                + pathLine(selectedItem.path);
    }
}
