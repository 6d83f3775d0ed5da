/*
 * Runs queued HTTP downloads on a worker thread and reports each stage through local broadcasts
 * that copy the extras of the request intent. onHandleIntent reads the URL, target path, Accept
 * header, rejected MIME types and overwrite flag from the intent. downloadFile then resolves the
 * target file, holds a Wi-Fi lock and hands the transfer to HttpDownloader with a
 * ProgressListener. Cancel requests come through onStartCommand on the main thread while a
 * download may be running, so the current URL, timestamp and cancel flags are volatile fields
 * shared across both threads. After the transfer, onHandleIntent broadcasts cancelled, downloaded
 * or nothing, depending on the flags and the result.
 */
package com.nordeto.akonmusiclife;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Broadcast action names, sent through the LocalBroadcastManager with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_DOWNLOADING = "com.nordeto.akonmusiclife.FileDownloader.broadcast.DOWNLOADING",
            BROADCAST_DOWNLOADED = "com.nordeto.akonmusiclife.FileDownloader.broadcast.DOWNLOADED",
            BROADCAST_PROGRESS = "com.nordeto.akonmusiclife.FileDownloader.broadcast.PROGRESS",
            BROADCAST_CANCELLED = "com.nordeto.akonmusiclife.FileDownloader.broadcast.CANCELLED",
            BROADCAST_ERROR = "com.nordeto.akonmusiclife.FileDownloader.broadcast.ERROR";

    public static final String ACTION_CANCEL = "com.nordeto.akonmusiclife.FileDownloader.action.CANCEL";

    /**
     * Keys for both request and broadcast extras; since request extras are copied into each
     * broadcast, a receiver also sees any key the caller set.
     */
    public static final String EXTRA_FROM_URI = "com.nordeto.akonmusiclife.extra.FROM_URI",
            EXTRA_TIMESTAMP = "com.nordeto.akonmusiclife.extra.TIMESTAMP",
            EXTRA_TO_PATH = "com.nordeto.akonmusiclife.extra.TO_PATH",
            EXTRA_ACCEPT_HEADER = "com.nordeto.akonmusiclife.extra.ACCEPT_HEADER",
            EXTRA_UNACCEPTABLE_MIME_TYPES = "com.nordeto.akonmusiclife.extra.UNACCEPTABLE_MIME_TYPES",
            EXTRA_OVERWRITE = "com.nordeto.akonmusiclife.extra.OVERWRITE",
            EXTRA_PROGRESS_BYTES = "com.nordeto.akonmusiclife.extra.PROGRESS_BYTES",
            EXTRA_TOTAL_BYTES = "com.nordeto.akonmusiclife.extra.TOTAL_BYTES",
            EXTRA_ERROR_MESSAGE = "com.nordeto.akonmusiclife.extra.ERROR_MESSAGE";

    /**
     * URL of the job onHandleIntent is processing; a cancel request must name this URL unless it
     * names none.
     */
    private volatile String fromUri;
    /**
     * Timestamp of the running job, 0 when the request carried none; used to ignore stale cancel
     * requests.
     */
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked once the transfer returns.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, before any intent is handled, and used by every broadcast helper.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the latest download, replaced on each downloadFile call, so cancel handling can
     * flag the transfer in progress.
     */
    ProgressListener progressListener;

    private final class ProgressListener implements HttpDownloader.DownloadListener {

        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        /**
         * Written from the main thread by onStartCommand and onDestroy while the worker thread
         * reads it in onProgress.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // Buffer is 5% of the total size with a 2 MiB floor: 100 MB gives 5 MB, 10 MB gives
            // 0.5 MB so 2 MiB is used, and before setTotalBytes it is 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2*1024*1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled)
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            // Returning true tells HttpDownloader the job was cancelled; progress broadcasts stop
            // at the same point.
            return cancelled;
        }
    }

    public FileDownloader() {
        // The name given to the IntentService worker thread.
        super("FileDownloader");
    }

    /**
     * Download a file.
     *
     * @param fromUri     the URL to request
     * @param toPath      the destination filename;
     *                    if {@code isDirectory()} the filename will be determined
     *                    automatically
     * @param acceptType  value to use for the Accept HTTP header,
     *                    or {@code null} if you have no preference
     * @param noAcceptTypes  MIME types that are not accepted,
     *                    or {@code null} if you have no preference
     * @param overwrite  true to overwrite files that already exist, false to keep an existing file
     * @param requestIntent the intent whose extras are copied into the broadcasts
     * @return the destination file, or {@code null} on failure
     */
    private File downloadFile(String fromUri, String toPath, String acceptType, Collection<String> noAcceptTypes, boolean overwrite, Intent requestIntent) {

        // Returns null without any broadcast; onHandleIntent already rejects these cases with an
        // error broadcast.
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        // A directory target gets a filename guessed from the URL, e.g. a URL ending in track.mp3
        // becomes that directory plus track.mp3.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }

        // An existing file is returned untouched, so the caller gets a downloaded broadcast with
        // no downloading or progress broadcasts before it.
        if (!overwrite && file.exists())
            return file;

        // Keeps Wi-Fi active for the length of the transfer; the lock is released in the finally
        // block.
        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        //noinspection deprecation
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            try {
                if (wifiLock != null) {
                    // Non-reference-counted, so the single release in the finally block frees the
                    // lock however it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String toFilePath = file.getAbsolutePath();
                broadcastDownloading(fromUri, toFilePath, requestIntent);
                // The listener gets its own copy of the request intent for the extras it adds to
                // progress broadcasts.
                progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
                HttpDownloader.download(fromUri, file, acceptType, noAcceptTypes, progressListener);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), requestIntent);
                return null;
            }
        } finally {
            if (wifiLock != null &&
                    wifiLock.isHeld())
                wifiLock.release();
        }

        return file;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        // Put after the copied extras so these values replace any same-named keys from the
        // request.
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel request may carry no extras at all.
        if (requestIntent != null && requestIntent.getExtras() != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running job so its listener reports cancellation on the next progress
        // callback.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the service is restarted.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null)
                switch (action) {
                    case ACTION_CANCEL:
                        // The URL identifies the job to cancel.
                        String jobId = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                        long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                        // A cancel request carrying a timestamp older than the running job's
                        // timestamp is ignored.
                        boolean cancelIfTimestampMatches = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
                        // No URL cancels whatever is running, an empty URL never matches, and
                        // otherwise the URL must equal the running one and the timestamp check
                        // must pass.
                        if (jobId == null ||
                                jobId.length() > 0 &&
                                        jobId.equals(fromUri) &&
                                        cancelIfTimestampMatches) {
                            cancelled = true;
                            if (progressListener != null)
                                progressListener.cancelled = true;
                            broadcastCancelled(fromUri, intent);
                            // Stops the service; onDestroy then sets the same flags again.
                            stopSelf();
                        }
                        break;
                    default:
                        break;
                }
        }

        // The superclass queues every intent, including CANCEL, which is why onHandleIntent skips
        // that action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A queued CANCEL was already handled in onStartCommand and is no download request.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Stored before the transfer starts, so a cancel arriving mid-download can match this URL
        // and timestamp.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> noAcceptHeaders = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final File file;
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null)
            file = downloadFile(fromUri, toPath, acceptHeader, noAcceptHeaders, overwrite, intent);
        else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Cancellation wins over success, so a file finished just before the flag was read is
        // still reported as cancelled.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means the download failed, and the error was already broadcast in
        // downloadFile.
        if (file != null)
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
    }
}
