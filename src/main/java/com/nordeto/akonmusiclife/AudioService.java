package com.nordeto.akonmusiclife;

/**
 * The playback service is not part of this code. The playlist managers call only these two hooks,
 * which keep the playlist they are told of.
 */
public final class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    private AudioService() {
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
