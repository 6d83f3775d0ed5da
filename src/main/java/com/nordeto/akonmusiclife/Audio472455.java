/*
 * Reads and shows the info of a pressed track for one audio screen backed by
 * Audio472455_PlaylistManager. requestItem starts an ItemRequest whose listener routes the result
 * into onItemResult, which runs the failure, stream or metadata handler in that order of tests.
 * The handlers write trackTitle, trackArtist, trackAlbum, trackGenre, trackComment and trackPath,
 * run the stream check on trackPath and set showingTrackInfo before opening dialog 2.
 * getTrackInfoText turns those fields into the dialog message.
 */
package com.nordeto.akonmusiclife;

import android.content.Intent;
import android.widget.Toast;

/** Audio screen 472455: its track list and track info, from Audio472455_PlaylistManager. */
public class Audio472455 extends AudioActivity {
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    /**
     * Decides whether the Track info menu item shows; false until either success handler sets it,
     * and nothing here clears it.
     */
    boolean showingTrackInfo;

    public Audio472455() {
        // The order files, titles, descriptions, track types matters: the base class puts these
        // ids into the expand request by position.
        super(Audio472455_PlaylistManager.class, R.array.audio472455_files,
                R.array.audio472455_titles, R.array.audio472455_descriptions,
                R.array.audio472455_track_types);
    }

    void onItemResult(AudioItem item, OperationResult result) {
        // Tested before isStream, so a failed result never fills the fields.
        if (result.isFailed()) {
            new FailureRunnable(this).run();
        } else if (result.isStream()) {
            new StreamInfoRunnable(this, item).run();
        } else {
            new InfoCallback(this, item).onMetadata(result.info);
        }
    }

    void checkForStream() {
        // trackPath must already hold the new path, because the flag set here is read by pathLine
        // when dialog 2 is built.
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
        // A new listener per request binds this activity and the item, so each answer is applied
        // to the track that asked for it.
        new ItemRequest(item, new RequestListener(this, item)).execute();
    }

    @Override
    boolean isInfoReady() {
        return showingTrackInfo;
    }

    @Override
    String getTrackInfoText() {
        // trackComment is never part of the text; each other field adds one line of label, ": ",
        // value and a newline, and a null field prints "null".
        return line(R.string.label_title, trackTitle) + line(R.string.label_artist, trackArtist)
                + line(R.string.label_album, trackAlbum) + line(R.string.label_genre, trackGenre)
                + pathLine(trackPath);
    }

    static final class RequestListener implements ItemRequest.ItemCallback {
        final Audio472455 audio;
        final AudioItem item;

        RequestListener(Audio472455 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(OperationResult result) {
            // Forwards straight to onItemResult, which runs the chosen handler at once on this
            // thread.
            this.audio.onItemResult(item, result);
        }

        /**
         * Only codes -3 and -1 store the message. Any other code is ignored.
         */
        @Override
        public final void onError(String message, int code) {
            if (code != -3 && code != -1) {
                return;
            }
            audio.errorMessage = message;
        }
    }

    static final class InfoCallback implements MetadataCallback {
        final Audio472455 audio;
        final AudioItem item;

        InfoCallback(Audio472455 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackInfo trackInfo) {
            // Dialog 3 is the progress dialog from the long press; dialog 2 is removed next so its
            // cached message is rebuilt from the new fields.
            audio.removeDialog(3);
            this.audio.removeInfoDialog();
            // Title and path always come from the item, and the comment is always cleared.
            this.audio.trackTitle = this.item.title;
            if (trackInfo != null) {
                audio.trackArtist = trackInfo.artist;
                audio.trackAlbum = trackInfo.album;
                audio.trackGenre = trackInfo.genre;

            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackGenre = "";
            }

            audio.trackComment = "";
            audio.trackPath = this.item.path;
            audio.checkForStream();
            audio.showingTrackInfo = true;
            audio.updateTrackInfoMenu();
            audio.showDialog(2);
        }

    }

    static final class StreamInfoRunnable implements Runnable {
        final Audio472455 audio;
        final AudioItem item;

        StreamInfoRunnable(Audio472455 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.removeInfoDialog();
            audio.updateTrackInfoMenu();
            audio.trackTitle = this.item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
            audio.trackComment = "";
            audio.trackPath = this.item.path;
            audio.checkForStream();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    static final class FailureRunnable implements Runnable {
        final Audio472455 audio;

        FailureRunnable(Audio472455 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
