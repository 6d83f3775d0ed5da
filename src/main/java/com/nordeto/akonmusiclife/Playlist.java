/*
 * Holds a playlist and two ways of producing one. PlaylistLoader reads or writes it as a single
 * JSON object, while PlaylistExpander builds tracks from parallel arrays. Each keeps a volatile
 * LoaderState that another thread may set to CANCELLED, checked only between units of work. A
 * cancelled or failed load leaves the loader's previous playlist in place; for the expander, build
 * then returns null.
 */
package com.nordeto.akonmusiclife;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistLoader reads and writes it as JSON in the app's
 * private files; PlaylistExpander builds one from the track arrays of a screen's resources.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String creator;
    public String artwork;
    public String category;
    public List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist file (constructed without a playlist) or saves one (constructed with it).
     * state may be set to CANCELLED from another thread; a running load then stops.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED set by another thread is seen by the next isCancelled check in
         * load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing. Content that is not a playlist
         * sets FAILED and returns.
         */
        public void load(Context context, String filename) throws IOException {
            // Setting RUNNING replaces any earlier CANCELLED, so only a cancel made while the read
            // runs stops it; the method then returns with state CANCELLED.
            state = LoaderState.RUNNING;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    content.write(buffer, 0, count);
                }
            }
            // Parsing starts only once the whole file is in memory. id, tracks and timestamp are
            // required, so a file lacking any of them ends as FAILED, while the other fields fall
            // back to null.
            try {
                JSONObject json = new JSONObject(content.toString(StandardCharsets.UTF_8.name()));
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
                loaded.description = json.optString("description", null);
                loaded.creator = json.optString("creator", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Cancelling during the track loop drops the partly built playlist, since
                    // nothing is assigned until every track is read.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("title", null),
                            track.optString("path", null), track.optString("description", null),
                            track.optString("type", null)));
                }
                // playlist is assigned only after the timestamp is read, so a failure here also
                // keeps the previous playlist.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Returns the constructor's playlist or the last one loaded, and null if no load finished;
         * context is not used.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            // The timestamp is taken before writing, so it marks when the save began. save needs a
            // playlist: a loader built with no arguments must load one first.
            state = LoaderState.RUNNING;
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                // JSONObject.put removes a key whose value is null, so null fields are left out of
                // the file and come back as null through optString on load.
                JSONObject json = new JSONObject().put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("creator", playlist.creator).put("artwork", playlist.artwork)
                        .put("category", playlist.category).put("timestamp", timestamp)
                        .put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                // Both failures set FAILED; a JSONException is wrapped, so callers handle only
                // IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }

    /**
     * Builds a playlist with the given id and title from parallel track arrays. cancel() may be
     * called from another thread while expand runs.
     */
    public static class PlaylistExpander {
        public String description;
        public String creator;
        public String artwork;
        public String category;
        private final String id;
        private final String title;
        /**
         * Shares the loader's states; volatile, so a cancel() from another thread is seen by the
         * loop in expand.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private List<AudioItem> tracks;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** One track per entry; arrays of different lengths give no tracks, so build returns null. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // A cancel made before expand starts is kept: the method returns at once and leaves
            // the state CANCELLED.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // Example: three files with two titles set FAILED and leave tracks null.
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                state = PlaylistLoader.LoaderState.FAILED;
                return this;
            }
            List<AudioItem> items = new ArrayList<>();
            // A cancel during the loop stops adding items. The partial list is still stored, but
            // build rejects it because the state stays CANCELLED.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            tracks = items;
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /** The new playlist, or null when the arrays did not line up or it was cancelled. */
        public Playlist build() {
            // There is no check for DONE: before expand or after a failure tracks is null, so the
            // result is null.
            if (tracks == null || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.creator = creator;
            playlist.artwork = artwork;
            playlist.category = category;
            // The list is shared, not copied, so playlists from repeated build calls hold the same
            // track list.
            playlist.tracks = tracks;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
