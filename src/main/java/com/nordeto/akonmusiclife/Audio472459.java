package com.nordeto.akonmusiclife;

import android.content.Intent;

/** Audio screen 472459: its track list and track info, from Audio472459_PlaylistManager. */
public class Audio472459 extends AudioActivity {
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean showTrackInfo;

    public Audio472459() {
        super(Audio472459_PlaylistManager.class, R.array.audio472459_files,
                R.array.audio472459_titles, R.array.audio472459_descriptions,
                R.array.audio472459_track_types);
    }

    void onItemResult(AudioItem item, OperationResult result) {
        if (result.isFailed()) {
            new Audio472459$19(this).run();
        } else if (result.isStream()) {
            new Audio472459$18(this, item).run();
        } else {
            new Audio472459$17(this, item).onMetadata(result.info);
        }
    }

    void checkForStream() {
        checkStreamPath(infoPath);
    }

    @Override
    String getActionPrefix() {
        return Audio472459_PlaylistManager.getPackagePrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472459_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void requestItem(AudioItem item) {
        new ItemRequest(item, new Audio472459$16(this, item)).execute();
    }

    @Override
    boolean isInfoReady() {
        return showTrackInfo;
    }

    @Override
    String getTrackInfoText() {
        return line(R.string.label_title, infoTitle) + line(R.string.label_artist, infoArtist)
                + line(R.string.label_album, infoAlbum) + line(R.string.label_genre, infoGenre)
                + pathLine(infoPath);
    }
}
