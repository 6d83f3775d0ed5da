package com.nordeto.akonmusiclife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** FileDownloader against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * 300 KiB of bytes from a Random with the fixed seed 1, so every run serves the same body and
     * a saved file can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[300 * 1024];

    static {
        new Random(1).nextBytes(AUDIO);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    /** Serves AUDIO as audio/mpeg, a 404, an HTML page, and AUDIO slowly (waiting for a cancel). */
    static HttpServer serve(AtomicInteger requests, CountDownLatch slowStarted,
            CountDownLatch slowRelease) throws Exception {
        // Port 0 lets the system pick a free port, and callers read it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            // Counts every request, so a test can prove that none was made.
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/page")) {
                byte[] page = "<html></html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream body = exchange.getResponseBody();
                try {
                    // The /slow path sends 1024 bytes, flushes so the client receives them, opens
                    // slowStarted, then waits up to 10 seconds on slowRelease before sending the
                    // rest.
                    if (path.startsWith("/slow")) {
                        body.write(AUDIO, 0, 1024);
                        body.flush();
                        slowStarted.countDown();
                        slowRelease.await(10, TimeUnit.SECONDS);
                        body.write(AUDIO, 1024, AUDIO.length - 1024);
                    } else {
                        body.write(AUDIO);
                    }
                } catch (Exception e) {
                    // the client went away
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        TestServices.newBroadcastManager();
        server = serve(requests, slowStarted, slowRelease);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        TestServices.record(broadcasts, "com.nordeto.akonmusiclife.FileDownloader.broadcast.", "DOWNLOADING",
                "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
    }

    private static Intent request(String fromUri, File toPath) {
        // An explicit intent for FileDownloader; the target path is optional, and text/html is
        // listed as unacceptable so the /page reply is refused.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        if (toPath != null) {
            intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath.getAbsolutePath());
        }
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        return intent;
    }

    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadsIntoAFileAndIntoAFolder() throws Exception {
        File file = new File(app.getFilesDir(), "song.mp3");
        TestServices.run(request(base + "/audio/track.mp3", file));
        // A download broadcasts DOWNLOADING first, at least one PROGRESS, and DOWNLOADED last with
        // the path it wrote.
        assertEquals("DOWNLOADING", received().get(0));
        assertTrue(received().contains("PROGRESS"));
        assertEquals("DOWNLOADED", received().get(received().size() - 1));
        assertEquals(file.getAbsolutePath(), last().getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        File folder = new File(app.getFilesDir(), "music");
        folder.mkdirs();
        // Given a folder, the downloader names the file after the address's last segment, here
        // track.mp3.
        TestServices.run(request(base + "/audio/track.mp3", folder));
        File guessed = new File(folder, "track.mp3");
        assertEquals(guessed.getAbsolutePath(), last().getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(AUDIO, Files.readAllBytes(guessed.toPath()));
    }

    @Test
    public void anErrorAnswerOrAnUnacceptableTypeLeavesNoFile() throws Exception {
        // A 404 and a text/html reply both end with DOWNLOADING then ERROR with a message, and
        // out.mp3 does not exist afterward.
        for (String path : new String[] { "/missing.mp3", "/page.html" }) {
            broadcasts.clear();
            File file = new File(app.getFilesDir(), "out.mp3");
            TestServices.run(request(base + path, file));
            assertEquals(List.of("DOWNLOADING", "ERROR"), received());
            assertFalse(last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).isEmpty());
            assertFalse(file.exists());
        }
    }

    @Test
    public void aRequestWithoutAddressIsAnError() throws Exception {
        // A null address fails before any DOWNLOADING broadcast, with the invalid-parameters
        // message.
        TestServices.run(request(null, new File(app.getFilesDir(), "out.mp3")));
        assertEquals(List.of("ERROR"), received());
        assertEquals(app.getString(R.string.error_invalid_parameters),
                last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void anExistingFileIsKeptWithoutARequest() throws Exception {
        File file = new File(app.getFilesDir(), "kept.mp3");
        Files.write(file.toPath(), new byte[] { 1 });
        // With EXTRA_OVERWRITE false and the file present, DOWNLOADED is sent alone, the server
        // sees no request, and the one-byte file is untouched.
        TestServices.run(request(base + "/audio/track.mp3", file).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        assertEquals(List.of("DOWNLOADED"), received());
        assertEquals(0, requests.get());
        assertEquals(1, file.length());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        final FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
        final String address = base + "/slow/track.mp3";
        final File file = new File(app.getFilesDir(), "slow.mp3");
        // The download runs on a worker thread so this thread can deliver the cancel while the
        // server holds back the rest of the body.
        Thread worker = TestServices.handleInBackground(service, request(address, file));
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, address);
        // The cancel reaches the service through onStartCommand while the worker is still inside
        // the transfer.
        service.onStartCommand(cancel, 0, 2);
        // Releasing the server after the cancel lets the /slow handler finish.
        slowRelease.countDown();
        worker.join(10000);
        // The cancel intent then reaches the worker too, and starts nothing.
        TestServices.handle(service, cancel);
        TestServices.idle();
        // Only CANCELLED is reported, never DOWNLOADED or ERROR, and slow.mp3 does not exist
        // afterward.
        assertTrue(received().contains("CANCELLED"));
        assertFalse(received().contains("DOWNLOADED"));
        assertFalse(received().contains("ERROR"));
        assertFalse(file.exists());
    }

    @Test
    public void aCancelWithoutExtrasCancelsWhateverRuns() throws Exception {
        FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
        // A cancel with no address still broadcasts CANCELLED, even with nothing running.
        service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class), 0, 1);
        TestServices.idle();
        assertEquals(List.of("CANCELLED"), received());
    }
}
