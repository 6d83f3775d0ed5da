/*
 * Drives an audio screen's track list and its track info dialogs from a playlist manager service.
 * onCreate registers a local broadcast receiver for the manager's prefixed actions, then starts
 * the load; the receiver shows the playlist, asks for it to be expanded from the track arrays, or
 * reports an error. A long press on a row stores the track, opens progress dialog 3 and calls the
 * subclass's requestItem, whose callbacks fill fields that getTrackInfoText and pathLine turn into
 * dialog 2. The menu item for dialog 2 appears only once isInfoReady is true.
 */
package com.nordeto.akonmusiclife;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * What the six audio screens share: the track list of the screen's playlist, kept up to date from
 * its playlist manager's broadcasts, and the track info dialogs. On the first run the manager finds
 * no playlist file, so the screen has it expanded from the screen's track arrays and saved.
 * Dialog 2 shows the track info that the subclass's callbacks fill; dialog 3 shows while it is read.
 */
abstract class AudioActivity extends Activity {
    /**
     * Extra keys are this prefix plus a name, for example the prefix followed by FILENAME.
     */
    private static final String EXTRA_PREFIX = "com.nordeto.akonmusiclife.PlaylistManager.extra.";

    private final Class<?> managerClass;
    /** Resource ids of the files, titles, descriptions and track types arrays. */
    private final int[] trackArrays;
    private DetachingRecyclerView list;
    /** Whether the shown path is a network stream (http, https or rtsp). */
    boolean streamPath;
    /**
     * The last long-pressed track, set before its request starts so subclasses can read it while
     * the answer is handled.
     */
    AudioItem selectedItem;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the screen's prefix so only the broadcast name is compared; this relies on
            // every received action starting with that prefix, which the filter in onCreate
            // ensures. With prefix P, the action P + "broadcast.ERROR" becomes "broadcast.ERROR".
            String broadcast = intent.getAction().substring(getActionPrefix().length());
            if ("broadcast.PLAYLIST_LOADED".equals(broadcast)
                    || "broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
                // A null playlist is ignored by showPlaylist, leaving the list as it was.
                showPlaylist(getCurrentPlaylist());
            } else if ("broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
                // A new empty playlist, named after the screen class and titled with the activity
                // title, is stored before the expand request starts.
                setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
                Intent expand = new Intent(getActionPrefix() + "action.EXPAND", null,
                        AudioActivity.this, managerClass);
                // Positions 0 to 3 of trackArrays are files, titles, descriptions and track types,
                // as set in the constructor.
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", trackArrays[0]);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", trackArrays[1]);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", trackArrays[2]);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackArrays[3]);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFile());
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else if ("broadcast.ERROR".equals(broadcast)) {
                // The manager's STATUS extra is formatted into the playlist_error string and shown
                // as a long toast.
                Toast.makeText(AudioActivity.this, getString(R.string.playlist_error,
                        intent.getStringExtra(EXTRA_PREFIX + "STATUS")), Toast.LENGTH_LONG).show();
            }
        }
    };

    AudioActivity(Class<?> managerClass, int filesId, int titlesId, int descriptionsId,
            int trackTypesId) {
        this.managerClass = managerClass;
        this.trackArrays = new int[] { filesId, titlesId, descriptionsId, trackTypesId };
    }

    abstract String getActionPrefix();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** Starts an ItemRequest for the track with this screen's callback. */
    abstract void requestItem(AudioItem item);

    /** Whether track info has been filled, so the "Track info" menu item shows. */
    abstract boolean isInfoReady();

    /** The text of dialog 2, from this screen's info fields. */
    abstract String getTrackInfoText();

    String getPlaylistFile() {
        // Named after the runtime subclass, so Audio471013 uses "Audio471013.playlist"; the same
        // name is used to load and to save after expanding.
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_NOT_LOADED", "ERROR" }) {
            // Each broadcast name becomes prefix + "broadcast." + name, matching what onReceive
            // strips and compares.
            filter.addAction(getActionPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load service starts, so a reply that comes back quickly is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFile()));
    }

    @Override
    protected void onDestroy() {
        // Unregistering here keeps broadcasts from reaching a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    void showPlaylist(Playlist playlist) {
        if (playlist != null) {
            list.setAdapter(new TrackAdapter(playlist.tracks));
        }
    }

    void onTrackLongPress(AudioItem item) {
        selectedItem = item;
        // The progress dialog opens before the request, and each of the subclass's result handlers
        // dismisses it with removeDialog(3).
        showDialog(3);
        requestItem(item);
    }

    /** Dialog 2 is built anew from the info fields the next time it shows. */
    void removeInfoDialog() {
        // showDialog caches a dialog per id, so without this dialog 2 would keep the text of the
        // previous track.
        removeDialog(2);
    }

    /** Shows or hides the "Track info" menu item after the info flag changed. */
    void updateTrackInfoMenu() {
        invalidateOptionsMenu();
    }

    void checkStreamPath(String path) {
        String scheme = path == null ? null : Uri.parse(path).getScheme();
        streamPath = "http".equals(scheme) || "https".equals(scheme) || "rtsp".equals(scheme);
    }

    String line(int labelId, String value) {
        // Concatenation prints a null value as "null".
        return getString(labelId) + ": " + value + "\n";
    }

    /** The path, marked when it is a network stream. */
    String pathLine(String path) {
        // Reads streamPath, so checkStreamPath for the same path must have run first.
        return line(R.string.label_path, streamPath ? getString(R.string.network_stream, path) : path);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The message is taken from getTrackInfoText when the dialog is created, which is why
            // removeInfoDialog must run before new info is shown.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage(getTrackInfoText()).setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        // Ids other than 2 and 3 fall through to the framework default.
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.track_info, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called when the menu is rebuilt, which updateTrackInfoMenu requests after the info flag
        // changes.
        menu.findItem(R.id.track_info).setVisible(isInfoReady());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.track_info) {
            showDialog(2);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            // Keeps the playlist's own track list; showPlaylist makes a new adapter for each
            // playlist it shows.
            this.tracks = tracks;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.audio_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Holders are recycled, so the bound track is stored on each bind for the long press
            // to use.
            holder.item = tracks.get(position);
            holder.title.setText(holder.item.title);
            holder.description.setText(holder.item.description);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnLongClickListener {
        final TextView title;
        final TextView description;
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            view.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View view) {
            onTrackLongPress(item);
            // Returning true consumes the long press so no other click handling follows.
            return true;
        }
    }
}
