/*
 * Produces the track info dialog for one audio screen whose playlist, intent prefix and load
 * intent are handled by Audio472459_PlaylistManager. requestItem starts an ItemRequest, and the
 * RequestListener sends its result with the item to onItemResult. That method runs the failure
 * handler, the stream handler or the metadata handler directly, testing in that order. The two
 * success handlers fill the info fields, check whether infoPath is a network stream, set
 * showTrackInfo and open dialog 2, built from getTrackInfoText.
 */
package com.nordeto.akonmusiclife;

import android.content.Intent;
import android.widget.Toast;

/** Audio screen 472459: its track list and track info, from Audio472459_PlaylistManager. */
public class Audio472459 extends AudioActivity {
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Returned by isInfoReady, so it controls the Track info menu item; starts false and only the
     * success handlers set it, never back to false.
     */
    boolean showTrackInfo;

    public Audio472459() {
        // Ids in positions files, titles, descriptions, track types; the base class copies them
        // into the expand request by index when no saved playlist is found.
        super(Audio472459_PlaylistManager.class, R.array.audio472459_files,
                R.array.audio472459_titles, R.array.audio472459_descriptions,
                R.array.audio472459_track_types);
    }

    void onItemResult(AudioItem item, OperationResult result) {
        // Failure wins over stream, so a failed result only dismisses dialog 3 and shows the
        // toast.
        if (result.isFailed()) {
            new FailureRunnable(this).run();
        } else if (result.isStream()) {
            new StreamInfoRunnable(this, item).run();
        } else {
            new InfoCallback(this, item).onMetadata(result.info);
        }
    }

    void checkForStream() {
        // Run after infoPath is assigned: pathLine reads the resulting flag, so a stale path would
        // mark the wrong track as a network stream.
        checkStreamPath(infoPath);
    }

    @Override
    String getActionPrefix() {
        return Audio472459_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Playlist kept by the manager class rather than the activity; filled through
        // setCurrentPlaylist when the base receiver gets PLAYLIST_NOT_LOADED.
        return Audio472459_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void requestItem(AudioItem item) {
        // Each request gets its own listener holding the item, so results cannot be applied to a
        // different track.
        new ItemRequest(item, new RequestListener(this, item)).execute();
    }

    @Override
    boolean isInfoReady() {
        return showTrackInfo;
    }

    @Override
    String getTrackInfoText() {
        // Recomputed whenever dialog 2 is created; each field becomes label, ": ", value and a
        // newline, with null printed as "null", and infoComment is not included.
        return line(R.string.label_title, infoTitle) + line(R.string.label_artist, infoArtist)
                + line(R.string.label_album, infoAlbum) + line(R.string.label_genre, infoGenre)
                + pathLine(infoPath);
    }

    /**
     * Hands fetch results for item to Audio472459.onItemResult and records error messages on
     * audio.
     */
    static final class RequestListener implements ItemRequest.ItemCallback
    {
        final Audio472459 audio;
        final AudioItem item;

        RequestListener(final Audio472459 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(OperationResult result)
        {
            audio.onItemResult(item, result);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only codes -3 and -1 update errorMessage; every other code is ignored.
            if ((code == -3) || (code == -1)) {
                audio.errorMessage = message;
            }
        }
    }

    static final class InfoCallback implements MetadataCallback
    {
        final Audio472459 audio;
        final AudioItem item;

        InfoCallback(final Audio472459 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Removes dialog 3, fills the info fields and shows dialog 2. Title and path always come from
         * the item. Artist, album and genre are blank when info is null, and the comment is
         * always cleared.
         */
        @Override
        public final void onMetadata(TrackInfo info)
        {
            audio.removeDialog(3);
            audio.removeInfoDialog();
            audio.infoTitle = item.title;

            if (info != null)
            {
                audio.infoArtist = info.artist;
                audio.infoAlbum = info.album;
                audio.infoGenre = info.genre;
            }
            else
            {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
            }

            audio.infoComment = "";
            audio.infoPath = item.path;
            // Must precede showDialog(2), because dialog 2 is built from getTrackInfoText and its
            // path line depends on the flag this sets.
            audio.checkForStream();
            audio.showTrackInfo = true;
            audio.updateTrackInfoMenu();
            audio.showDialog(2);
        }
    }

    static final class StreamInfoRunnable implements Runnable
    {
        final Audio472459 audio;
        final AudioItem item;

        StreamInfoRunnable(final Audio472459 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Same result as the metadata callback with null track info. The difference is that
         * updateTrackInfoMenu runs before the fields are set rather than after showTrackInfo.
         */
        @Override
        public final void run()
        {
            audio.removeDialog(3);
            audio.removeInfoDialog();
            audio.updateTrackInfoMenu();
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
            audio.infoComment = "";
            audio.infoPath = item.path;
            audio.checkForStream();
            audio.showTrackInfo = true;
            audio.showDialog(2);
        }
    }

    static final class FailureRunnable implements Runnable
    {
        final Audio472459 audio;

        FailureRunnable(final Audio472459 audio) {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
