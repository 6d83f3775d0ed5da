/*
 * Runs AudioCacheService through its commands under Robolectric, with AsyncTasks run inline and
 * downloads served by the local HTTP server that FileDownloaderTest builds. Each test gets a
 * service from start, sends intents through command, and then reads the recorded broadcasts
 * through received, reduced to their action's last segment and optionally one extra. The tests
 * cover status, download, already-cached, delete and error broadcasts, and cancelling a download
 * mid-transfer through the /slow path's two latches. They also cover saving and loading map files,
 * merging an older map file once, and writing a download that names another map file into that
 * file.
 */
package com.nordeto.akonmusiclife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** AudioCacheService with its loader, saver, updater and FileDownloader run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the service's action and extra names; command and received append the short
     * names such as DOWNLOAD or FROM_URI.
     */
    private static final String ACTION = "com.nordeto.akonmusiclife.AudioCache.action.";
    private static final String EXTRA = "com.nordeto.akonmusiclife.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * slowStarted opens once the server has sent the first 1024 bytes of a /slow reply, and
     * slowRelease lets it send the rest, so a cancel can arrive while the transfer is still
     * running.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        TestServices.newBroadcastManager();
        // AsyncTasks run on the calling thread, so loads and saves finish inside runAll.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Sets the map held for each file name a test uses to null, so no map kept by an earlier
        // test carries over.
        for (String name : new String[] { "cache.json", "saved.json", "current.json", "old.json", "other.json" }) {
            AudioCacheService.putCacheMap(name, null);
        }
        // A fresh counter is passed because these tests never count requests.
        server = FileDownloaderTest.serve(new AtomicInteger(), slowStarted, slowRelease);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Records every broadcast whose action is this prefix followed by one of the listed names.
        TestServices.record(broadcasts, "com.nordeto.akonmusiclife.AudioCache.broadcast.", "STATUS_CHANGE",
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR",
                "CANCELLED");
    }

    @After
    public void tearDown() {
        // Opens the latch so a /slow handler that is still waiting can finish before the server
        // stops.
        slowRelease.countDown();
        server.stop(0);
    }

    /** A new service bound as a client binds it, with its current map file set and looked for. */
    @SuppressWarnings("unchecked")
    private AudioCacheService start(String currentFile) throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind is called directly and its ServiceBinder unwrapped, which is how a client in the
        // same process reaches the service.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        service.setCurrentFile(currentFile);
        // runAll lets the load that setCurrentFile started finish; the broadcasts are then cleared
        // so each test sees only what its own commands cause.
        TestServices.runAll();
        broadcasts.clear();
        return service;
    }

    private void command(AudioCacheService service, String action, String extra, String value) throws Exception {
        // Delivers the intent with flags 0 and start id 1, then runAll carries out whatever the
        // command started.
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
        TestServices.runAll();
    }

    private List<String> received(String extra) {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // Keeps the part of the action after its last dot and, when extra is given, appends
            // that extra's value, e.g. "STATUS_CHANGE QUEUED".
            names.add(action.substring(action.lastIndexOf('.') + 1)
                    + (extra == null ? "" : " " + intent.getStringExtra(EXTRA + extra)));
        }
        return names;
    }

    @Test
    public void downloadCachesTheTrackAndSavesTheMap() throws Exception {
        AudioCacheService service = start("cache.json");
        String key = base + "/audio/a.mp3";
        command(service, "DOWNLOAD", "FROM_URI", key);
        List<String> states = received("STATUS");
        // A download passes through QUEUED, DOWNLOADING and DOWNLOADED; containsAll checks that
        // each is present but not their order.
        assertTrue(states.toString(), states.containsAll(List.of("STATUS_CHANGE QUEUED",
                "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED")));
        assertTrue(received(null).contains("DOWNLOADED"));
        // The map save runs after the download, so SAVED is the last broadcast.
        assertEquals("SAVED", received(null).get(broadcasts.size() - 1));
        assertTrue(service.isCached(key));
        assertTrue(new File(service.getFilePath(key)).exists());
        assertTrue(app.getFileStreamPath("cache.json").exists());

        broadcasts.clear();
        command(service, "DOWNLOAD", "FROM_URI", key);
        assertTrue(received(null).contains("ALREADY_IN_CACHE"));
        // A request that starts no download leaves no download notification behind.
        assertTrue(shadowOf(service).isForegroundStopped());
        // An empty address starts no download either, and likewise leaves foreground stopped.
        command(service, "DOWNLOAD", "FROM_URI", "");
        assertTrue(shadowOf(service).isForegroundStopped());

        broadcasts.clear();
        String path = service.getFilePath(key);
        command(service, "DELETE", "FROM_URI", key);
        TestServices.idle();
        // A delete broadcasts exactly STATUS_CHANGE then DELETED, removes the file and drops the
        // key from the cache.
        assertEquals(List.of("STATUS_CHANGE", "DELETED"), received(null));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(key));
    }

    @Test
    public void aFailedDownloadReportsItsMessageForTheTrack() throws Exception {
        AudioCacheService service = start("cache.json");
        String key = base + "/missing/c.mp3";
        command(service, "DOWNLOAD", "FROM_URI", key);
        // A 404 reply produces an ERROR broadcast that carries the key in FILE and a non-empty
        // message, and the item's state becomes ERROR.
        Intent error = broadcasts.get(received(null).indexOf("ERROR"));
        assertEquals(key, error.getStringExtra(EXTRA + "FILE"));
        assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
        assertEquals(CacheItem.State.ERROR, service.getItem(key).state);
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        AudioCacheService service = start("cache.json");
        String key = base + "/slow/b.mp3";
        // downloadItem starts FileDownloader, and the test hands that intent to its own
        // FileDownloader on a background thread, so this thread stays free to cancel while bytes
        // are still arriving.
        service.downloadItem(key);
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Thread worker = TestServices.handleInBackground(downloader, download);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // cancelDownload starts FileDownloader again with a cancel intent, which goes to the same
        // downloader instance under start id 2.
        service.cancelDownload(key);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The server is released only after the cancel, so the transfer is still running when the
        // cancel lands.
        slowRelease.countDown();
        worker.join(10000);
        TestServices.runAll();
        // The item ends CANCELLED and is not cached.
        assertEquals(CacheItem.State.CANCELLED, service.getItem(key).state);
        assertFalse(service.isCached(key));
    }

    @Test
    public void aSavedMapLoadsInANewService() throws Exception {
        // Starts with an empty current file name; the save below names its file explicitly.
        AudioCacheService first = start("");
        first.setItemFlag("http://example.com/x.mp3", true);
        command(first, "SAVE_CACHE", "FILENAME", "saved.json");
        assertEquals(List.of("SAVED"), received(null));
        // Drops the map held for saved.json, so the second service must read it back from disk.
        AudioCacheService.putCacheMap("saved.json", null);

        AudioCacheService second = start("");
        second.setCurrentFile("saved.json");
        TestServices.runAll();
        assertEquals(List.of("LOADED saved.json"), received("FILENAME"));
        assertTrue(second.isCached("http://example.com/x.mp3"));

        broadcasts.clear();
        // Loading a file that does not exist gives one ERROR broadcast.
        command(second, "LOAD_CACHE", "FILENAME", "none.json");
        assertEquals(List.of("ERROR"), received(null));
    }

    @Test
    public void changesAfterASwitchAreSavedWhenTheOldFileSavesLate() throws Exception {
        AudioCacheService service = start("current.json");
        service.setItemState("http://example.com/a.mp3", CacheItem.State.READY);
        service.setCurrentFile("other.json");
        // The first intent the switch starts is held back to run later, and the second is run now.
        Intent saveOld = shadowOf(app).getNextStartedService();
        TestServices.run(shadowOf(app).getNextStartedService());
        service.setItemState("http://example.com/b.mp3", CacheItem.State.READY);
        // The held intent runs only after an item has changed under other.json.
        TestServices.run(saveOld);
        // A save with ONLY_IF_CHANGED must still see the change made after the switch, so
        // other.json gets written and that change is not lost.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        TestServices.runAll();
        assertTrue(app.getFileStreamPath("other.json").exists());
    }

    @Test
    public void requestLoadMergesAnOlderMapFileOnce() throws Exception {
        AudioCacheService service = start("current.json");
        service.setItemFlag("http://example.com/new.mp3", true);
        // Writes a map file in the JSON form the map reads: each key maps to an object with path
        // and downloaded.
        Files.write(app.getFileStreamPath("old.json").toPath(),
                "{\"http://example.com/old.mp3\":{\"path\":\"/old.mp3\",\"downloaded\":true}}"
                        .getBytes(StandardCharsets.UTF_8));
        // requestLoad merges old.json into the current map, keeps both the old and new keys,
        // broadcasts LOADED with the file name and deletes old.json.
        service.requestLoad("old.json");
        TestServices.runAll();
        assertEquals(List.of("LOADED old.json"), received("FILENAME"));
        assertTrue(service.isCached("http://example.com/old.mp3"));
        assertTrue(service.isCached("http://example.com/new.mp3"));
        assertFalse(app.getFileStreamPath("old.json").exists());

        service.requestLoad("old.json");
        // A second request for the same file starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherMapFileIsWrittenIntoIt() throws Exception {
        start("current.json");
        String key = "http://example.com/other.mp3";
        // A DOWNLOADED broadcast as FileDownloader sends it, plus the extras the service passes
        // along: the map file to record into, an autoplay flag, and the PendingIntent to fire.
        Intent done = new Intent(FileDownloader.BROADCAST_DOWNLOADED);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(FileDownloader.EXTRA_FROM_URI, key);
        done.putExtra(FileDownloader.EXTRA_TO_PATH, "/music/other.mp3");
        done.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.json");
        done.putExtra(EXTRA + "AUTOPLAY", true);
        done.putExtra(EXTRA + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        TestServices.runAll();

        // The service rebroadcasts it as its own DOWNLOADED for the key.
        assertEquals(List.of("DOWNLOADED " + key), received("FROM_URI"));
        // With autoplay set, the PendingIntent is sent.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // other.json is read back into a fresh map to show the entry went into that file and not
        // into current.json.
        AudioCacheMap other = new AudioCacheMap(null);
        other.readJson(new JSONObject(new String(
                Files.readAllBytes(app.getFileStreamPath("other.json").toPath()), StandardCharsets.UTF_8)));
        assertTrue(other.isCached(key));
        assertEquals("/music/other.mp3", other.getFilePath(key));
    }
}
