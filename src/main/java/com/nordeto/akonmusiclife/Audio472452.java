/*
 * Gives one audio screen its track info, with playlist storage, intent prefix and load intent
 * supplied by Audio472452_PlaylistManager. A long press in AudioActivity leads to requestItem; the
 * RequestListener created there passes the result and its item to onItemResult. That method tests
 * failure, then stream, and runs the matching handler directly rather than posting it. The success
 * handlers fill the track fields, decide whether the path is a network stream, mark the info ready
 * and open dialog 2, whose message comes from getTrackInfoText.
 */
package com.nordeto.akonmusiclife;

import android.content.Intent;
import android.widget.Toast;

/** Audio screen 472452: its track list and track info, from Audio472452_PlaylistManager. */
public class Audio472452 extends AudioActivity {
    String errorMessage;
    String trackName;
    String album;
    String artist;
    String genre;
    String extra;
    String path;
    /**
     * Read by the base menu code to show or hide Track info; starts false and only the two success
     * handlers set it.
     */
    boolean ready;

    public Audio472452() {
        // Array ids in the fixed order files, titles, descriptions, track types, which the base
        // class stores as positions 0 to 3.
        super(Audio472452_PlaylistManager.class, R.array.audio472452_files, R.array.audio472452_titles,
                R.array.audio472452_descriptions, R.array.audio472452_track_types);
    }

    void onItemResult(AudioItem item, OperationResult result) {
        // A failed result is handled before the stream test, so it only produces the toast.
        if (result.isFailed()) {
            new FailureRunnable(this).run();
        } else if (result.isStream()) {
            new StreamInfoRunnable(this, item).run();
        } else {
            new InfoCallback(this, item).onMetadata(result.info);
        }
    }

    void checkForStream() {
        // Must follow the path assignment, since pathLine marks the path as a network stream from
        // the flag this sets.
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
        // The playlist is held by the manager class, not this activity; the base receiver stores a
        // new one through setCurrentPlaylist when loading fails and reads it here after LOADED or
        // EXPANDED.
        return Audio472452_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void requestItem(AudioItem item) {
        new ItemRequest(item, new RequestListener(this, item)).execute();
    }

    @Override
    boolean isInfoReady() {
        return ready;
    }

    @Override
    String getTrackInfoText() {
        // Built each time dialog 2 is created, from label, ": ", value and a newline per field;
        // null values appear as "null", and the extra field is left out.
        return line(R.string.label_title, trackName) + line(R.string.label_artist, artist)
                + line(R.string.label_album, album) + line(R.string.label_genre, genre)
                + pathLine(path);
    }

    static final class RequestListener implements ItemRequest.ItemCallback {
        final Audio472452 owner;
        final AudioItem item;

        RequestListener(Audio472452 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(OperationResult result) {
            // Pairs the result with the item this listener was made for, not with whatever track
            // is selected now.
            this.owner.onItemResult(this.item, result);
        }

        @Override
        public final void onError(String errorMsg, int reason) {
            // Only reason codes -3 and -1 record the message on the owner; any other error leaves
            // errorMessage as it was.
            if ((reason == -3) || (reason == -1)) {
                this.owner.errorMessage = errorMsg;
            }
        }
    }

    static final class InfoCallback implements MetadataCallback {
        final Audio472452 owner;
        final AudioItem item;

        InfoCallback(Audio472452 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackInfo trackMetadata) {
            // Dismissing dialog 3 first and dropping dialog 2 before refilling the fields means
            // the next showDialog(2) rebuilds its message from the new values.
            this.owner.removeDialog(3);

            this.owner.removeInfoDialog();

            this.owner.trackName = this.item.title;

            // A null metadata result still completes the track: album, artist and genre become empty
            // strings, never null.
            if (trackMetadata != null) {
                this.owner.album = trackMetadata.album;
                this.owner.artist = trackMetadata.artist;
                this.owner.genre = trackMetadata.genre;
            } else {
                this.owner.album = "";
                this.owner.artist = "";
                this.owner.genre = "";
            }

            this.owner.extra = "";
            this.owner.path = this.item.path;

            this.owner.checkForStream();

            // ready is set only after every track field and the stream check have run.
            this.owner.ready = true;

            this.owner.updateTrackInfoMenu();
            this.owner.showDialog(2);
        }
    }

    static final class StreamInfoRunnable implements Runnable {
        final Audio472452 owner;
        final AudioItem item;

        StreamInfoRunnable(Audio472452 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);

            this.owner.removeInfoDialog();

            this.owner.updateTrackInfoMenu();

            // This path never reads metadata, so album, artist, genre and extra are always cleared.
            this.owner.trackName = this.item.title;
            this.owner.album = "";
            this.owner.artist = "";
            this.owner.genre = "";
            this.owner.extra = "";
            this.owner.path = this.item.path;

            this.owner.checkForStream();

            this.owner.ready = true;
            this.owner.showDialog(2);
        }
    }

    static final class FailureRunnable implements Runnable {
        final Audio472452 owner;

        FailureRunnable(Audio472452 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Dismisses dialog 3 first, then reports the failure as a long toast.
            this.owner.removeDialog(3);

            Toast.makeText(this.owner,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
