/*
 * Runs each of the six audio activities listed in SCREENS through the same jobs under Robolectric.
 * A first start expands the title arrays, and a later start loads the saved playlist.
 * Long-pressing a row shows the track-info dialog or an error toast, and destroying an activity
 * leaves its list without an adapter. Each row of SCREENS gives its playlist manager's static
 * setter, which setUp and the first test call with null so that a start begins without a held
 * playlist. Row 0 is a tagged network track, row 1 a stream without tags, and row 2 a file that is
 * missing.
 */
package com.nordeto.akonmusiclife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/** The jobs of the six audio screens, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /** One row of the table: a screen, its manager's setter and what its dialog 2 shows. */
    static final class Screen {
        /**
         * The screen's number, used in resource names such as audio<name>_titles and in the
         * tracks' addresses.
         */
        final String name;
        final Class<? extends AudioActivity> type;
        /**
         * Sets the held playlist of the screen's manager; passing null clears it.
         */
        final Consumer<Playlist> setCurrent;
        /** The field where the screen's request listener stores an error message. */
        final Function<AudioActivity, String> errorField;
        /** Whether the dialog's title is the tag (else the track's title). */
        final boolean titleFromTags;
        /** The dialog's fourth line: "Genre: Jazz", or 472461's track type. */
        final String fourthLine;

        Screen(String name, Class<? extends AudioActivity> type, Consumer<Playlist> setCurrent,
                Function<AudioActivity, String> errorField, boolean titleFromTags, String fourthLine) {
            this.name = name;
            this.type = type;
            this.setCurrent = setCurrent;
            this.errorField = errorField;
            this.titleFromTags = titleFromTags;
            this.fourthLine = fourthLine;
        }
    }

    /**
     * Every screen but 472461 titles the dialog with its row title and shows the genre tag, while
     * 472461 uses the tag title and a type line.
     */
    static final List<Screen> SCREENS = List.of(
            new Screen("471013", Audio471013.class, Audio471013_PlaylistManager::setCurrentPlaylist,
                    a -> ((Audio471013) a).errorMessage, false, "Genre: Jazz"),
            new Screen("472452", Audio472452.class, Audio472452_PlaylistManager::setLoadedPlaylist,
                    a -> ((Audio472452) a).errorMessage, false, "Genre: Jazz"),
            new Screen("472455", Audio472455.class, Audio472455_PlaylistManager::setCurrentPlaylist,
                    a -> ((Audio472455) a).errorMessage, false, "Genre: Jazz"),
            new Screen("472457", Audio472457.class, Audio472457_PlaylistManager::setCurrentPlaylist,
                    a -> ((Audio472457) a).errorMessage, false, "Genre: Jazz"),
            new Screen("472459", Audio472459.class, Audio472459_PlaylistManager::setLoadedPlaylist,
                    a -> ((Audio472459) a).errorMessage, false, "Genre: Jazz"),
            new Screen("472461", Audio472461.class, Audio472461_PlaylistManager::setCurrentPlaylist,
                    a -> ((Audio472461) a).errorMessage, true, "Type: file"));

    @Before
    public void setUp() throws Exception {
        TestServices.newBroadcastManager();
        // AsyncTasks run inline, so runAll ends with the playlist loaded or expanded.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears each manager's held playlist so that no playlist carries over between tests.
        for (Screen screen : SCREENS) {
            screen.setCurrent.accept(null);
        }
    }

    private AudioActivity start(Screen screen) throws Exception {
        // setup runs create, start and resume, and runAll then carries out the services these
        // start.
        AudioActivity activity = Robolectric.buildActivity(screen.type).setup().get();
        TestServices.runAll();
        return activity;
    }

    private static DetachingRecyclerView list(AudioActivity activity) {
        return activity.findViewById(R.id.list);
    }

    private static String rowTitle(AudioActivity activity, int row) {
        return ((TextView) list(activity).getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    private static void longPress(AudioActivity activity, int row) {
        list(activity).getChildAt(row).performLongClick();
        TestServices.idle();
    }

    private static String shownInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a shown AlertDialog counts, so the progress dialog shown while tags load is not
        // taken for the info.
        assertTrue(!(dialog instanceof ProgressDialog) && dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void firstStartExpandsTheArraysAndTheNextLoadsTheSavedFile() throws Exception {
        for (Screen screen : SCREENS) {
            AudioActivity first = Robolectric.buildActivity(screen.type).setup().get();
            List<String> actions = TestServices.runAll();
            // On a first start the second action run is EXPAND.
            assertTrue(screen.name, actions.get(1).endsWith("action.EXPAND"));
            String[] titles = first.getResources().getStringArray(
                    first.getResources().getIdentifier("audio" + screen.name + "_titles", "array",
                            first.getPackageName()));
            // The rows match the screen's title array in count and in order.
            assertEquals(titles.length, list(first).getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], rowTitle(first, i));
            }

            // With the held playlist cleared, a second activity runs only one action and row 2
            // still shows its saved title, so it read the saved file instead of expanding again.
            screen.setCurrent.accept(null);
            AudioActivity second = Robolectric.buildActivity(screen.type).setup().get();
            assertEquals(1, TestServices.runAll().size());
            assertEquals(titles[2], rowTitle(second, 2));
        }
    }

    @Test
    public void longPressOnATaggedTrackShowsItsInfoAndTheMenuItem() throws Exception {
        for (Screen screen : SCREENS) {
            AudioActivity activity = start(screen);
            String path = "https://example.com/audio/" + screen.name + "/track-1.mp3";
            // The tags are registered under the address of row 0, so the retriever finds them
            // there.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
            RoboMenu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            // The track-info menu item stays hidden until a track's info has been shown.
            assertFalse(menu.findItem(R.id.track_info).isVisible());

            longPress(activity, 0);
            // The first dialog shown is the progress dialog, and the info dialog follows it.
            assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
            String info = shownInfo();
            // For 472461 the title comes from the tag; the other screens use their row title, such
            // as "Track 1 of 471013".
            String title = screen.titleFromTags ? "Tag Title" : "Track 1 of " + screen.name;
            for (String line : new String[] { "Title: " + title, "Artist: The Artist",
                    "Album: The Album", screen.fourthLine, "Path: " + path + " (network stream)" }) {
                assertTrue(screen.name + " " + info, info.contains(line));
            }
            // Only Audio472457 adds a description line.
            if (screen.type == Audio472457.class) {
                assertTrue(info.contains("Description: A downloadable track"));
            }

            activity.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.track_info).isVisible());
            ShadowDialog.getLatestDialog().dismiss();
            // After the dialog is dismissed, the menu item reopens the same info text.
            activity.onOptionsItemSelected(menu.findItem(R.id.track_info));
            assertEquals(info, shownInfo());
        }
    }

    @Test
    public void longPressOnTheStreamShowsItsPathWithoutTags() throws Exception {
        for (Screen screen : SCREENS) {
            AudioActivity activity = start(screen);
            longPress(activity, 1);
            String info = shownInfo();
            String title = screen.titleFromTags ? "" : "Track 2 of " + screen.name;
            // Missing tags print as empty strings, so each line ends right after its label.
            assertTrue(screen.name + " " + info, info.contains("Title: " + title + "\n"));
            assertTrue(info.contains("Artist: \n"));
            assertTrue(info.contains("Path: https://example.com/stream/" + screen.name + " (network stream)"));
        }
    }

    @Test
    public void longPressOnAMissingFileShowsTheErrorToast() throws Exception {
        for (Screen screen : SCREENS) {
            AudioActivity activity = start(screen);
            // Resets the dialog records so the loop below sees only this screen's dialogs.
            ShadowDialog.reset();
            longPress(activity, 2);
            assertEquals(activity.getString(R.string.unable_to_get_track_info),
                    ShadowToast.getTextOfLatestToast());
            // The screen's error field names the missing file.
            assertTrue(screen.errorField.apply(activity).contains(screen.name + "-track-3.mp3"));
            // No info dialog opens; only progress dialogs were shown.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertTrue(dialog instanceof ProgressDialog);
            }
        }
    }

    @Test
    public void destroyReleasesTheListAdapter() throws Exception {
        for (Screen screen : SCREENS) {
            ActivityController<? extends AudioActivity> controller =
                    Robolectric.buildActivity(screen.type).setup();
            TestServices.runAll();
            DetachingRecyclerView list = list(controller.get());
            controller.destroy();
            // Destroying the activity must leave the list without an adapter.
            assertNull(list.getAdapter());
        }
    }
}
