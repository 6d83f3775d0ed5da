/*
 * Runs an ItemRequest for one AudioItem against Robolectric's shadow metadata retriever and
 * records what its two callbacks receive. It checks a source that throws when opened and one that
 * opens but has no tags.
 */
package com.nordeto.akonmusiclife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** ItemRequest's branches that the screens' tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class ItemRequestTest {
    private OperationResult result;
    /**
     * Stays 0, the int default, unless onError sets it; JUnit makes a fresh instance for each
     * test, so nothing carries over between tests.
     */
    private int errorCode;

    private void request(String path) {
        // AsyncTask background work now runs inline on this thread; the idle call below then runs
        // the result callbacks that were posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new ItemRequest(new AudioItem("t", path, "d", "file"), new ItemRequest.ItemCallback() {
            @Override
            public void onResult(OperationResult operationResult) {
                result = operationResult;
            }

            @Override
            public void onError(String message, int code) {
                errorCode = code;
            }
        }).execute();
        TestServices.idle();
    }

    @Test
    public void aSourceThatCannotBeOpenedFails() {
        String path = "https://example.com/broken.mp3";
        // The shadow retriever throws this exception only for this path with an empty header map,
        // which is the source the request opens.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(path, new HashMap<String, String>()),
                new IllegalArgumentException("cannot open"));
        request(path);
        assertTrue(result.isFailed());
        assertEquals(-1, errorCode);
    }

    @Test
    public void aSourceWithoutTagsGivesNoTrackInfo() {
        // Nothing is registered for this path, so it opens but yields no metadata.
        request("https://example.com/untagged.mp3");
        assertTrue(!result.isFailed() && !result.isStream());
        assertNull(result.info);
        assertEquals(0, errorCode);
    }
}
