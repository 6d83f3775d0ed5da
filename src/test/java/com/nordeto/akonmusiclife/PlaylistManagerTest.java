/*
 * Checks the LOAD, SAVE, EXPAND and CANCEL jobs of six playlist manager services by running the
 * same tests over each row of the MANAGERS table. Each row holds method references to that
 * manager's static playlist and status accessors, so one test body fits managers whose method
 * names differ. A test step registers a receiver through listen, runs an intent through
 * TestServices, which calls onHandleIntent directly and then idles the main looper, and then
 * checks the names of the broadcasts received and the status the manager stored. setUp resets the
 * broadcast manager and each manager's current playlist, because both are held at class level and
 * would otherwise leak between tests.
 */
package com.nordeto.akonmusiclife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The jobs of the six playlist managers, run as Android runs an IntentService. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one prefix for all six managers, unlike actions and broadcasts, which
     * use each manager's own prefix.
     */
    private static final String EXTRA = "com.nordeto.akonmusiclife.PlaylistManager.extra.";

    /** One row of the table: a manager and its static members. */
    static final class Manager {
        final String name;
        final Class<? extends IntentService> type;
        final String prefix;
        /**
         * Reads the manager's class-level playlist; paired with setCurrent, which writes it, and
         * null clears it.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Reads the status the manager stored; it needs a context because the status lives in
         * shared preferences, as statusHelpersReadTheStoredStatus shows.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Always three predicates in the order loading, saving, expanding, since the status test
         * reads them by index 0, 1 and 2.
         */
        final List<Function<ContextWrapper, Boolean>> loadingSavingExpanding;
        /**
         * Four array resource ids in the order files, titles, descriptions, track types;
         * expandIntent and the expand test read them by index 0 to 3.
         */
        final int[] arrays;

        Manager(String name, Class<? extends IntentService> type, String prefix,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                Function<ContextWrapper, PlaylistStatus> status,
                List<Function<ContextWrapper, Boolean>> loadingSavingExpanding, int... arrays) {
            this.name = name;
            this.type = type;
            this.prefix = prefix;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.loadingSavingExpanding = loadingSavingExpanding;
            this.arrays = arrays;
        }
    }

    /**
     * Some managers name their accessors getLoadedPlaylist or getCurrentPlaylist, readStatus or
     * getStatus, and isLoading or isLoadingOrExpanding. The table maps them all to one shape, so
     * every test expects the same behaviour from each row. Because of that, the isLoading and
     * isSaving of the first and last rows are also expected to report true while EXPANDING.
     */
    static final List<Manager> MANAGERS = List.of(
            new Manager("471013", Audio471013_PlaylistManager.class,
                    Audio471013_PlaylistManager.getActionPrefix(),
                    Audio471013_PlaylistManager::getCurrentPlaylist,
                    Audio471013_PlaylistManager::setCurrentPlaylist,
                    Audio471013_PlaylistManager::readStatus,
                    List.of(Audio471013_PlaylistManager::isLoading, Audio471013_PlaylistManager::isSaving,
                            Audio471013_PlaylistManager::isExpanding),
                    R.array.audio471013_files, R.array.audio471013_titles,
                    R.array.audio471013_descriptions, R.array.audio471013_track_types),
            new Manager("472452", Audio472452_PlaylistManager.class,
                    Audio472452_PlaylistManager.getActionPrefix(),
                    Audio472452_PlaylistManager::getLoadedPlaylist,
                    Audio472452_PlaylistManager::setLoadedPlaylist,
                    Audio472452_PlaylistManager::getStatus,
                    List.of(Audio472452_PlaylistManager::isLoadingOrExpanding,
                            Audio472452_PlaylistManager::isSavingOrExpanding,
                            Audio472452_PlaylistManager::isExpanding),
                    R.array.audio472452_files, R.array.audio472452_titles,
                    R.array.audio472452_descriptions, R.array.audio472452_track_types),
            new Manager("472455", Audio472455_PlaylistManager.class,
                    Audio472455_PlaylistManager.getActionPrefix(),
                    Audio472455_PlaylistManager::getCurrentPlaylist,
                    Audio472455_PlaylistManager::setCurrentPlaylist,
                    Audio472455_PlaylistManager::readStatus,
                    List.of(Audio472455_PlaylistManager::isLoadingOrExpanding,
                            Audio472455_PlaylistManager::isSavingOrExpanding,
                            Audio472455_PlaylistManager::isExpanding),
                    R.array.audio472455_files, R.array.audio472455_titles,
                    R.array.audio472455_descriptions, R.array.audio472455_track_types),
            new Manager("472457", Audio472457_PlaylistManager.class,
                    Audio472457_PlaylistManager.getActionPrefix(),
                    Audio472457_PlaylistManager::getCurrentPlaylist,
                    Audio472457_PlaylistManager::setCurrentPlaylist,
                    Audio472457_PlaylistManager::getStatus,
                    List.of(Audio472457_PlaylistManager::isLoadingOrExpanding,
                            Audio472457_PlaylistManager::isSavingOrExpanding,
                            Audio472457_PlaylistManager::isExpanding),
                    R.array.audio472457_files, R.array.audio472457_titles,
                    R.array.audio472457_descriptions, R.array.audio472457_track_types),
            new Manager("472459", Audio472459_PlaylistManager.class,
                    Audio472459_PlaylistManager.getActionPrefix(),
                    Audio472459_PlaylistManager::getLoadedPlaylist,
                    Audio472459_PlaylistManager::setLoadedPlaylist,
                    Audio472459_PlaylistManager::readStatus,
                    List.of(Audio472459_PlaylistManager::isLoadingOrExpanding,
                            Audio472459_PlaylistManager::isSavingOrExpanding,
                            Audio472459_PlaylistManager::isExpanding),
                    R.array.audio472459_files, R.array.audio472459_titles,
                    R.array.audio472459_descriptions, R.array.audio472459_track_types),
            new Manager("472461", Audio472461_PlaylistManager.class,
                    Audio472461_PlaylistManager.getActionPrefix(),
                    Audio472461_PlaylistManager::getCurrentPlaylist,
                    Audio472461_PlaylistManager::setCurrentPlaylist,
                    Audio472461_PlaylistManager::getStatus,
                    List.of(Audio472461_PlaylistManager::isLoading, Audio472461_PlaylistManager::isSaving,
                            Audio472461_PlaylistManager::isExpanding),
                    R.array.audio472461_files, R.array.audio472461_titles,
                    R.array.audio472461_descriptions, R.array.audio472461_track_types));

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver that listen registers; listen empties it, so it only ever holds the
     * broadcasts of the current step.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Kept so that the next listen can unregister it; otherwise receivers for earlier managers
     * would keep adding to broadcasts.
     */
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        // Replaces the shared LocalBroadcastManager, so receivers left over from earlier tests get
        // none of this test's broadcasts.
        TestServices.newBroadcastManager();
        // Clears every manager's current playlist, so tests that expect no playlist, such as the
        // expand and save failures, start from null.
        for (Manager manager : MANAGERS) {
            manager.setCurrent.accept(null);
        }
    }

    private void listen(Manager manager) {
        broadcasts.clear();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        // Listens for the five broadcast names under prefix + "broadcast.", so a broadcast outside
        // that set is never recorded.
        receiver = TestServices.record(broadcasts, manager.prefix + "broadcast.", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    private Intent intent(Manager manager, String action, String filename) {
        // An explicit component is needed because TestServices.run finds the service class from
        // it. The filename may be null (CANCEL) or empty (the error case of the load test).
        return new Intent(manager.prefix + "action." + action, null, app, manager.type)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** The names of the broadcasts received, in order. */
    private List<String> received(Manager manager) {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the prefix, so an action of prefix + "broadcast.ERROR" is recorded as ERROR.
            names.add(intent.getAction().substring((manager.prefix + "broadcast.").length()));
        }
        return names;
    }

    private Intent expandIntent(Manager manager, String filename) {
        // SAVE_AFTER_EXPANDING set to true is why the expand test expects PLAYLIST_SAVED right
        // after PLAYLIST_EXPANDED.
        return intent(manager, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", manager.arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", manager.arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", manager.arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", manager.arrays[3])
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Builds a new object on each call, so the expected playlist never shares an instance with the
     * one the manager changes. Every metadata field is set, so a field lost while expanding or
     * saving shows up in assertSamePlaylist.
     */
    private static Playlist basePlaylist() {
        Playlist playlist = new Playlist("base", "Base");
        playlist.description = "about";
        playlist.creator = "someone";
        playlist.artwork = "cover.png";
        playlist.category = "pop";
        return playlist;
    }

    static void assertSamePlaylist(Playlist expected, Playlist actual) {
        // The six metadata fields are compared as one array, so a failure shows them all side by
        // side.
        assertArrayEquals(new String[] { expected.id, expected.title, expected.description,
                expected.creator, expected.artwork, expected.category },
                new String[] { actual.id, actual.title, actual.description, actual.creator,
                        actual.artwork, actual.category });
        // Sizes are checked first, so that actual.tracks.get(i) below cannot go past the end;
        // tracks are then matched by value on four fields, not by identity.
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            AudioItem a = expected.tracks.get(i);
            AudioItem b = actual.tracks.get(i);
            assertArrayEquals(new String[] { a.title, a.path, a.description, a.type },
                    new String[] { b.title, b.path, b.description, b.type });
        }
    }

    @Test
    public void expandSavesAndLoadReadsItBack() throws Exception {
        for (Manager manager : MANAGERS) {
            listen(manager);
            // The expand job adds tracks to this playlist, and the test compares against its
            // metadata.
            manager.setCurrent.accept(basePlaylist());
            TestServices.run(expandIntent(manager, "list.json"));
            // Also checks order: the expand finishes before the save that SAVE_AFTER_EXPANDING
            // requests.
            assertEquals(manager.name, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received(manager));
            Playlist expanded = manager.current.get();
            String[] files = app.getResources().getStringArray(manager.arrays[0]);
            String[] titles = app.getResources().getStringArray(manager.arrays[1]);
            String[] descriptions = app.getResources().getStringArray(manager.arrays[2]);
            String[] types = app.getResources().getStringArray(manager.arrays[3]);
            Playlist expected = basePlaylist();
            // Each track is built from the same index in the four arrays, which assumes they all
            // have the length of files.
            for (int i = 0; i < files.length; i++) {
                expected.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
            }
            assertSamePlaylist(expected, expanded);
            // The expanded playlist must be the very object handed to AudioService, not a copy.
            assertSame(expanded, AudioService.expandedPlaylist);

            listen(manager);
            // Clearing the playlist means any playlist present after LOAD can only have come from
            // list.json.
            manager.setCurrent.accept(null);
            TestServices.run(intent(manager, "LOAD", "list.json"));
            assertEquals(List.of("PLAYLIST_LOADED"), received(manager));
            // The LOADED broadcast carries the playlist's id, "base", in its PLAYLIST_ID extra.
            assertEquals("base", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // Compared with the expanded playlist, so the added tracks must survive the save and
            // the load.
            assertSamePlaylist(expanded, manager.current.get());
        }
    }

    @Test
    public void expandWithoutPlaylistFails() throws Exception {
        for (Manager manager : MANAGERS) {
            listen(manager);
            // setUp left the current playlist null, so the expand has nothing to work on.
            TestServices.run(expandIntent(manager, "list.json"));
            assertEquals(manager.name, List.of("ERROR"), received(manager));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, manager.status.apply(app));
        }
    }

    @Test
    public void loadReportsMissingStaleEmptyAndBadFiles() throws Exception {
        for (Manager manager : MANAGERS) {
            listen(manager);
            // A file that does not exist gives PLAYLIST_NOT_LOADED, with NOT_FOUND carried in the
            // STATUS extra, rather than ERROR.
            TestServices.run(intent(manager, "LOAD", "missing.json"));
            assertEquals(manager.name, List.of("PLAYLIST_NOT_LOADED"), received(manager));
            assertEquals(PlaylistStatus.NOT_FOUND.name(),
                    broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

            new Playlist.PlaylistLoader(basePlaylist()).save(app, "old.json");
            // Sleeping 5 ms makes the saved file at least 5 ms old, which is past the 1 ms
            // MAX_AGE_MILLISECS sent below, so the load must report STALE.
            Thread.sleep(5);
            listen(manager);
            TestServices.run(intent(manager, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals(List.of("PLAYLIST_NOT_LOADED"), received(manager));
            assertEquals(PlaylistStatus.STALE, manager.status.apply(app));

            listen(manager);
            // An empty filename gives an ERROR broadcast, while unreadable content below gives
            // PLAYLIST_NOT_LOADED, even though both store ERROR_LOADING.
            TestServices.run(intent(manager, "LOAD", ""));
            assertEquals(List.of("ERROR"), received(manager));
            assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(app));

            // Writes text that is not a playlist into the app's private files, where the manager's
            // LOAD looks for it.
            try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
                out.write("not a playlist".getBytes("UTF-8"));
            }
            listen(manager);
            TestServices.run(intent(manager, "LOAD", "bad.json"));
            assertEquals(List.of("PLAYLIST_NOT_LOADED"), received(manager));
            assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(app));
            // The failed load must leave the current playlist null, as setUp left it.
            assertNull(manager.current.get());
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFails() throws Exception {
        for (Manager manager : MANAGERS) {
            listen(manager);
            // With no current playlist, a save must fail and store ERROR_SAVING.
            TestServices.run(intent(manager, "SAVE", manager.name + ".json"));
            assertEquals(manager.name, List.of("ERROR"), received(manager));
            assertEquals(PlaylistStatus.ERROR_SAVING, manager.status.apply(app));

            manager.setCurrent.accept(basePlaylist());
            listen(manager);
            TestServices.run(intent(manager, "SAVE", manager.name + ".json"));
            assertEquals(List.of("PLAYLIST_SAVED"), received(manager));
            // Each row writes to a file named after its own manager, so an earlier row's file
            // cannot satisfy this check.
            assertTrue(app.getFileStreamPath(manager.name + ".json").exists());
        }
    }

    @Test
    public void cancelStopsTheNextLoad() throws Exception {
        for (Manager manager : MANAGERS) {
            new Playlist.PlaylistLoader(basePlaylist()).save(app, "list.json");
            Intent load = intent(manager, "LOAD", "list.json");
            // The service is only created, and no intent is run yet, so that the cancel can be
            // given before the load.
            IntentService service = Robolectric.buildService(manager.type).create().get();
            // CANCEL goes in through onStartCommand, as a start request would, while the load is
            // then handled directly, so the cancel must still be in effect when that next load
            // begins.
            service.onStartCommand(intent(manager, "CANCEL", null), 0, 2);
            // Listening only after the cancel means any broadcast the cancel itself sends is not
            // counted.
            listen(manager);
            TestServices.handle(service, load);
            // Runs the main-looper tasks, so that broadcasts the load posted are delivered before
            // the check.
            TestServices.idle();
            assertEquals(manager.name, List.of("ERROR"), received(manager));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status.apply(app));
            assertNull(manager.current.get());
        }
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        for (Manager manager : MANAGERS) {
            // The preferences file is the action prefix minus its last character; for a prefix
            // "a.b." it would be "a.b".
            String prefs = manager.prefix.substring(0, manager.prefix.length() - 1);
            for (PlaylistStatus status : new PlaylistStatus[] { PlaylistStatus.LOADING,
                    PlaylistStatus.SAVING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVED }) {
                // commit writes synchronously, so the status read below already sees the new
                // value.
                app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit()
                        .putString("STATUS", status.name()).commit();
                assertEquals(status, manager.status.apply(app));
                // Expected flags per status as loading, saving, expanding: LOADING gives T,F,F;
                // SAVING gives F,T,F; EXPANDING gives T,T,T; SAVED gives F,F,F.
                boolean expanding = status == PlaylistStatus.EXPANDING;
                assertEquals(manager.name + status, status == PlaylistStatus.LOADING || expanding,
                        manager.loadingSavingExpanding.get(0).apply(app));
                assertEquals(status == PlaylistStatus.SAVING || expanding,
                        manager.loadingSavingExpanding.get(1).apply(app));
                assertEquals(expanding, manager.loadingSavingExpanding.get(2).apply(app));
            }
            // The loop last stored SAVED, so the expanding predicate must be false once the loop
            // is done.
            assertFalse(manager.loadingSavingExpanding.get(2).apply(app));
        }
    }
}
