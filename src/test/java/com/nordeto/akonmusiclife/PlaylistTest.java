/*
 * Tests Playlist.PlaylistLoader's save and load round trip, including its timestamp, content that
 * it rejects, a missing file and a cancel during reading. It also tests that
 * Playlist.PlaylistExpander builds nothing when its arrays differ in length or after cancel.
 */
package com.nordeto.akonmusiclife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** The rules of Playlist.PlaylistLoader and Playlist.PlaylistExpander. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loadReadsTheSavedTimestampAndFailsOnOtherContent() throws Exception {
        Playlist playlist = new Playlist("id", "title");
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(app, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        // The loader reads back the time stored by save, so it must fall between the time taken
        // before saving and now.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals("id", loader.toPlaylist(app).id);

        // Valid JSON that holds only an id is not a saved playlist, so the loader must mark itself
        // failed rather than throw.
        try (FileOutputStream out = app.openFileOutput("other.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\":\"x\"}".getBytes("UTF-8"));
        }
        loader = new Playlist.PlaylistLoader();
        loader.load(app, "other.json");
        assertTrue(loader.isFailed());
        assertNull(loader.toPlaylist(app));
    }

    /**
     * A missing file comes out of load as FileNotFoundException, not as a failed loader state.
     */
    @Test(expected = FileNotFoundException.class)
    public void loadOfAMissingFileThrows() throws Exception {
        new Playlist.PlaylistLoader().load(app, "missing.json");
    }

    @Test
    public void loadStopsWhenCancelledFromAnotherThread() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("id", "title")).save(app, "list.json");
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Each read(byte[]) of this stream first sets the loader to CANCELLED, as a cancel from
        // another thread would during a read, so the loader must check its state after reading and
        // give up.
        Context cancelling = new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(getFileStreamPath(name)) {
                    @Override
                    public int read(byte[] buffer) throws IOException {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                        return super.read(buffer);
                    }
                };
            }
        };
        loader.load(cancelling, "list.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.toPlaylist(app));
    }

    @Test
    public void expanderBuildsNothingForMismatchedArraysOrWhenCancelled() {
        String[] two = { "a", "b" };
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // The descriptions array has one entry while the others have two, so build must return
        // null.
        assertNull(expander.expand(two, two, new String[] { "a" }, two).build());

        expander = new Playlist.PlaylistExpander("id", "title");
        assertNotNull(expander.expand(two, two, two, two).build());
        // A cancel after a successful expand still makes build return null.
        expander.cancel();
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }
}
