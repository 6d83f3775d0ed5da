/*
 * Runs one track screen: playlist access goes to Audio472457_PlaylistManager's static methods, and
 * picking a track starts an ItemRequest whose listener passes its answer to onItemResult. That
 * method picks one of three nested handlers by result kind and runs it at once on the calling
 * thread. A failure only shows a toast. A stream or a read result fills the activity's track
 * fields, sets itemDialogRequested and shows dialog 2, and getTrackInfoText later builds its text
 * from those same fields.
 */
package com.nordeto.akonmusiclife;

import android.content.Intent;
import android.widget.Toast;

/** Audio screen 472457: its track list and track info, from Audio472457_PlaylistManager. */
public class Audio472457 extends AudioActivity {
    String errorMessage;
    String itemTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String itemDescription;
    /**
     * Set to true by InfoCallback and StreamInfoRunnable only after they have filled the track
     * fields; isInfoReady returns it.
     */
    boolean itemDialogRequested;

    public Audio472457() {
        super(Audio472457_PlaylistManager.class, R.array.audio472457_files,
                R.array.audio472457_titles, R.array.audio472457_descriptions,
                R.array.audio472457_track_types);
    }

    /**
     * Checks failure first, then stream, and otherwise passes result.info on. That value may be
     * null, and InfoCallback turns a null into empty tags. The handlers' run and onMetadata are
     * called directly here, not posted.
     */
    void onItemResult(AudioItem item, OperationResult result) {
        if (result.isFailed()) {
            new FailureRunnable(this).run();
        } else if (result.isStream()) {
            new StreamInfoRunnable(this, item).run();
        } else {
            new InfoCallback(this, item).onMetadata(result.info);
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
        // The listener keeps this item, so the title and description shown come from the requested
        // track. checkForStream and the path line read selectedItem instead.
        new ItemRequest(item, new RequestListener(this, item)).execute();
    }

    @Override
    boolean isInfoReady() {
        return itemDialogRequested;
    }

    @Override
    String getTrackInfoText() {
        // Joins, in this order, title, artist, album, genre, description and the selected track's
        // path. trackComment is not part of the text. For a stream, artist, album and genre are ""
        // but still go through line.
        return line(R.string.label_title, itemTitle) + line(R.string.label_artist, trackArtist)
                + line(R.string.label_album, trackAlbum) + line(R.string.label_genre, trackGenre)
                + line(R.string.label_description, itemDescription)
                + pathLine(selectedItem.path);
    }

    /**
     * Routes an ItemRequest answer for one item back to its activity.
     */
    static final class RequestListener implements ItemRequest.ItemCallback {
        final Audio472457 activity;
        final AudioItem item;

        RequestListener(Audio472457 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        //-------------------------------------------------------------------------------
        // ItemCallback
        //-------------------------------------------------------------------------------

        @Override
        public final void onResult(OperationResult result) {
            activity.onItemResult(item, result);
        }

        @Override
        public final void onError(String content, int errorType) {
            // only error types -3 and -1 keep the message
            if (errorType != -3 && errorType != -1) {
                return;
            }
            // The message is only stored. No method shown here reads errorMessage.
            activity.errorMessage = content;
        }
    }

    /**
     * Fills the activity's track fields from read tags and shows the info dialog.
     */
    static final class InfoCallback implements MetadataCallback {
        final Audio472457 activity;
        final AudioItem item;

        InfoCallback(Audio472457 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        //-------------------------------------------------------------------------------
        // MetadataCallback
        //-------------------------------------------------------------------------------
        @Override
        public final void onMetadata(TrackInfo ti) {
            // Clears dialog 3 and the info dialog before the fields change, the same first two
            // steps as StreamInfoRunnable.
            activity.removeDialog(3);
            activity.removeInfoDialog();

            // The title always comes from the playlist item, never from the tags.
            activity.itemTitle = item.title;
            // A READ result with no tags arrives as null, so artist, album and genre become "",
            // the same as for a stream.
            if (ti != null) {
                activity.trackArtist = ti.artist;
                activity.trackAlbum = ti.album;
                activity.trackGenre = ti.genre;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackGenre = "";
            }

            activity.trackComment = "";
            activity.itemDescription = item.description;

            activity.checkForStream();
            // The flag is set before updateTrackInfoMenu here, so isInfoReady already returns true
            // during that update. StreamInfoRunnable updates the menu before setting the flag.
            activity.itemDialogRequested = true;
            activity.updateTrackInfoMenu();

            activity.showDialog(2);
        }
    }

    /**
     * This is the same setup as the metadata callback, with every track field empty. Here the menu
     * update runs before the fields are set rather than after.
     */
    static final class StreamInfoRunnable implements Runnable {
        final Audio472457 activity;
        final AudioItem item;

        StreamInfoRunnable(Audio472457 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        //-------------------------------------------------------------------------------
        // Runnable
        //-------------------------------------------------------------------------------
        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.removeInfoDialog();
            activity.updateTrackInfoMenu();

            activity.itemTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackComment = "";
            activity.itemDescription = item.description;

            activity.checkForStream();
            activity.itemDialogRequested = true;

            activity.showDialog(2);
        }
    }

    /**
     * Handles a failed request.
     */
    static final class FailureRunnable implements Runnable {
        final Audio472457 activity;

        FailureRunnable(Audio472457 activity) {
            this.activity = activity;
        }

        //-------------------------------------------------------------------------------
        // Runnable
        //-------------------------------------------------------------------------------

        @Override
        public final void run() {
            // Only dialog 3 is removed. No field or flag changes, so the info from any earlier
            // track stays as it was.
            activity.removeDialog(3);

            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
