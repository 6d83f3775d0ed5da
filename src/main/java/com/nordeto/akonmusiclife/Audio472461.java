/*
 * Holds the track info of one audio screen in edit-prefixed fields and routes each item result to
 * a failure, stream or metadata handler, tested in that order. Playlist storage, intent prefix and
 * load intent come from Audio472461_PlaylistManager.
 */
package com.nordeto.akonmusiclife;

import android.content.Intent;

/** Audio screen 472461: its track list and track info, from Audio472461_PlaylistManager. */
public class Audio472461 extends AudioActivity {
    String errorMessage;
    String editUrl;
    String editTitle;
    String editArtist;
    String editAlbum;
    String editComment;
    String editType;
    boolean editInfoPending;

    public Audio472461() {
        super(Audio472461_PlaylistManager.class, R.array.audio472461_files,
                R.array.audio472461_titles, R.array.audio472461_descriptions,
                R.array.audio472461_track_types);
    }

    void onItemResult(AudioItem item, OperationResult result) {
        if (result.isFailed()) {
            new TrackInfoErrorRunnable(this).run();
        } else if (result.isStream()) {
            new AudioDialogRunnable(this, item).run();
        } else {
            new AudioInfoCallback(this, item).onMetadata(result.info);
        }
    }

    void checkForStream() {
        // Uses editUrl as the path, so editUrl must be set before this runs for pathLine to mark
        // it correctly.
        checkStreamPath(editUrl);
    }

    @Override
    String getActionPrefix() {
        return Audio472461_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void requestItem(AudioItem item) {
        new ItemRequest(item, new AudioRequestListener(this, item)).execute();
    }

    @Override
    boolean isInfoReady() {
        return editInfoPending;
    }

    @Override
    String getTrackInfoText() {
        // Unlike the other screens this text has a type line and no genre line; editComment is not
        // shown.
        return line(R.string.label_title, editTitle) + line(R.string.label_artist, editArtist)
                + line(R.string.label_album, editAlbum) + line(R.string.label_type, editType)
                + pathLine(editUrl);
    }
}
