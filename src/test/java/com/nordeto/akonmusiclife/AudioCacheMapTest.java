/*
 * Checks three rules of AudioCacheMap under Robolectric. The first is mergeFrom: for a key both
 * maps hold, it keeps this map's own path, deletes the other map's file and reports that deletion
 * to the constructor's callback, and it adopts keys this map lacked. The second is that setState
 * reports to itemListener while setFlag does not. The third is that makePath names a file in the
 * cache folder after the key's last path segment.
 */
package com.nordeto.akonmusiclife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheMap's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void mergeKeepsItsOwnFileAndDeletesTheOther() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The callback records each deletion as key, path and success flag, so the assertion below
        // can check that exactly one deletion happened and that it succeeded.
        AudioCacheMap mine = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
        AudioCacheMap other = new AudioCacheMap(null);
        // theirs is a real temporary file so its removal can be observed, while /mine.mp3 needs no
        // file because it is kept.
        File theirs = File.createTempFile("theirs", ".mp3");
        mine.setPath("both", "/mine.mp3");
        mine.setFlag("both", true);
        other.setPath("both", theirs.getPath());
        other.setFlag("both", true);
        other.setPath("new", "/new.mp3");
        other.setFlag("new", true);

        mine.mergeFrom(other);
        assertEquals("/mine.mp3", mine.getFilePath("both"));
        assertFalse(theirs.exists());
        assertEquals(List.of("both " + theirs.getPath() + " true"), deleted);
        assertTrue(mine.isCached("new"));
    }

    @Test
    public void setStateTellsTheItemListener() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null);
        map.itemListener = (key, state) -> changes.add(key + " " + state);
        map.setState("a", CacheItem.State.QUEUED);
        map.setFlag("a", true);
        // Only the setState call shows up, so setFlag changes no state that the listener hears of.
        assertEquals(List.of("a QUEUED"), changes);
        assertEquals(CacheItem.State.QUEUED, map.getState("a"));
        // A key that was never set reads as READY.
        assertEquals(CacheItem.State.READY, map.getState("unknown"));
    }

    @Test
    public void makePathNamesAFileInTheCacheFolderFromTheKey() {
        AudioCacheMap map = new AudioCacheMap(null);
        String a = map.makePath("http://example.com/a/song.mp3");
        assertEquals(map.getDir(), new File(a).getParent());
        assertTrue(a.endsWith("song.mp3"));
        // Two keys with the same file name in different folders must still get different paths.
        assertFalse(a.equals(map.makePath("http://example.com/b/song.mp3")));
    }
}
