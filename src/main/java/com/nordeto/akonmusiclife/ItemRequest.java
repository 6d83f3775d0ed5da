/*
 * Turns an AudioItem into an OperationResult off the main thread. Streams return at once, local
 * paths are checked for existence before MediaMetadataRetriever opens them, and remote ones are
 * opened with empty headers. Failures are stored in fields by doInBackground and read back in
 * onPostExecute, which calls onError before onResult, so every FAILED result reaches the callback
 * right after its error.
 */
package com.nordeto.akonmusiclife;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags in the background and hands the result to its callback on the main thread.
 * A track of type "stream" gives a stream result without reading anything.
 */
final class ItemRequest extends AsyncTask<Void, Void, OperationResult> {
    interface ItemCallback {
        void onResult(OperationResult result);

        /** code -3: the local file does not exist; -1: the source cannot be opened. */
        void onError(String message, int code);
    }

    private final AudioItem item;
    private final ItemCallback callback;
    private String errorMessage;
    private int errorCode;

    ItemRequest(AudioItem item, ItemCallback callback) {
        this.item = item;
        this.callback = callback;
    }

    @Override
    protected OperationResult doInBackground(Void... params) {
        if ("stream".equals(item.type)) {
            return new OperationResult(OperationResult.Kind.STREAM, null);
        }
        Uri uri = Uri.parse(item.path);
        String scheme = uri.getScheme();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (scheme == null || "file".equals(scheme)) {
                File file = new File(scheme == null ? item.path : uri.getPath());
                if (!file.exists()) {
                    return fail("File not found: " + item.path, -3);
                }
                retriever.setDataSource(file.getAbsolutePath());
            } else {
                retriever.setDataSource(item.path, new HashMap<String, String>());
            }
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            TrackInfo info = null;
            // Tags are reported only when at least one of the four is present; missing ones become
            // empty strings, otherwise info stays null.
            if (title != null || artist != null || album != null || genre != null) {
                info = new TrackInfo(orEmpty(title), orEmpty(artist), orEmpty(album), orEmpty(genre));
            }
            return new OperationResult(OperationResult.Kind.READ, info);
        } catch (RuntimeException e) {
            return fail("Unable to open " + item.path + ": " + e.getMessage(), -1);
        } finally {
            // The retriever is released on every path once it is created, including the -3 return.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the error for onPostExecute, because the callback is meant to run on the main thread,
     * not the worker.
     */
    private OperationResult fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        return new OperationResult(OperationResult.Kind.FAILED, null);
    }

    private static String orEmpty(String tag) {
        return tag == null ? "" : tag;
    }

    @Override
    protected void onPostExecute(OperationResult result) {
        if (errorMessage != null) {
            callback.onError(errorMessage, errorCode);
        }
        callback.onResult(result);
    }
}
