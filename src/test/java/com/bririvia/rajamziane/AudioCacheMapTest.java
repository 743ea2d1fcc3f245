/*
 * Robolectric tests that pin down AudioCacheMap's behaviour. They cover when an item counts as
 * ready, how getUnusedPath picks a free file name in the cache directory, and how mergeFrom copies
 * items. They also cover how items beyond the capacity are evicted least recently used first, with
 * their files deleted, and that save and load round-trip items exactly. Each test builds its own
 * maps and writes files under the application's files directory.
 */
package com.bririvia.rajamziane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final File filesDir = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void isReadyOnlyWhenAvailableAndNotDownloading() {
        // Sixteen leaves room for every item here; the second argument, null here, is what the
        // eviction test uses to record evictions.
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setAvailable("ready", true);
        // Marked DOWNLOADED but never made available, so it must not count as ready.
        map.setStatus("absent", CacheItem.CacheItemStatus.DOWNLOADED);
        // Each status name serves as its own URI, and every one of these items is available.
        for (CacheItem.CacheItemStatus status : CacheItem.CacheItemStatus.values()) {
            map.setAvailable(status.name(), true);
            map.setStatus(status.name(), status);
        }
        assertTrue(map.isReady("ready"));
        assertFalse(map.isReady("absent"));
        assertFalse(map.isReady("unknown"));
        // Among available items only QUEUED and DOWNLOADING are not ready; CANCELLED and ERROR
        // still count as ready.
        assertFalse(map.isReady("QUEUED"));
        assertFalse(map.isReady("DOWNLOADING"));
        assertTrue(map.isReady("DOWNLOADED"));
        assertTrue(map.isReady("CANCELLED"));
        assertTrue(map.isReady("ERROR"));
    }

    @Test
    public void unusedPathSkipsOtherItemsPathsAndExistingFiles() throws IOException {
        AudioCacheMap map = new AudioCacheMap(16, null);
        // The file name comes from the last path segment without the query, here
        // cachetest-name.mp3.
        String uri = "http://127.0.0.1/a/cachetest-name.mp3?x=1";
        File dir = new File(map.getDirectory());
        File taken = new File(dir, "cachetest-name-1.mp3");
        try {
            assertEquals(new File(dir, "cachetest-name.mp3").getPath(), map.getUnusedPath(uri));
            // The base name now belongs to another URI's item, and a file on disk takes the -1
            // name.
            map.setFilePath("http://127.0.0.1/b/cachetest-name.mp3", new File(dir, "cachetest-name.mp3").getPath());
            dir.mkdirs();
            Files.write(taken.toPath(), new byte[1]);
            map.setFilePath(uri, new File(dir, "cachetest-name-2.mp3").getPath());
            // This URI's own recorded path does not count as taken, so -2 comes back even though
            // the item holds it.
            assertEquals(new File(dir, "cachetest-name-2.mp3").getPath(), map.getUnusedPath(uri));
        } finally {
            // Only the -1 file is created on disk, so it is the only one to remove.
            taken.delete();
        }
    }

    @Test
    public void mergeFromCopiesTheOtherItemsOverThese() {
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setFilePath("both", "/old.mp3");
        map.setAvailable("both", true);
        map.setFilePath("mine", "/mine.mp3");
        AudioCacheMap other = new AudioCacheMap(16, null);
        other.setFilePath("both", "/new.mp3");
        other.setProgressAndStatus("both", 30, CacheItem.CacheItemStatus.ERROR);
        other.setAvailable("theirs", true);

        // The other map's item replaces this one as a whole: its path, availability, status and
        // progress all win, and items found in only one map are kept.
        map.mergeFrom(other);
        CacheItem both = map.getItem("both");
        assertEquals("/new.mp3", both.filePath);
        assertFalse(both.available);
        assertEquals(CacheItem.CacheItemStatus.ERROR, both.status);
        assertEquals(30, both.progress);
        // The merged item is a copy, not the object held by the other map.
        assertNotSame(other.getItem("both"), both);
        assertEquals("/mine.mp3", map.getFilePath("mine"));
        assertTrue(map.isReady("theirs"));
    }

    @Test
    public void pastItsSizeTheLeastRecentlyUsedItemGoes() throws IOException {
        List<String> told = new ArrayList<>();
        // A capacity of two; the listener records the URI, the path and whether the file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> told.add(uri + " " + path + " " + deleted));
        List<CacheItem.CacheItemStatus> statuses = new ArrayList<>();
        map.statusListener = (uri, status) -> statuses.add(status);
        File a = new File(filesDir, "a.mp3");
        File b = new File(filesDir, "b.mp3");
        Files.write(a.toPath(), new byte[1]);
        Files.write(b.toPath(), new byte[1]);
        map.setFilePath("a", a.getPath());
        map.setFilePath("b", b.getPath());

        // Reading a marks it recently used, so b becomes the oldest entry.
        map.isReady("a");
        // Adding a third item evicts b and deletes its file. The status listener sees only c's
        // QUEUED, so setFilePath raised no status events.
        map.setStatus("c", CacheItem.CacheItemStatus.QUEUED);
        assertFalse(map.contains("b"));
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertEquals(List.of("b " + b.getPath() + " true"), told);
        assertEquals(List.of(CacheItem.CacheItemStatus.QUEUED), statuses);

        // Touching a again leaves c as the oldest entry, so adding d evicts c.
        map.getFilePath("a");
        map.setProgress("d", 1);
        assertFalse(map.contains("c"));
        assertTrue(map.contains("a"));
        // Evicting c, which has no file, adds nothing to the listener's record.
        assertEquals(1, told.size());
    }

    @Test
    public void fileRoundTripKeepsItemsAndTheirOrder() throws IOException {
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setFilePath("u", "/p/u.mp3");
        map.setAvailable("u", true);
        map.setProgressAndStatus("u", 40, CacheItem.CacheItemStatus.DOWNLOADED);
        map.setStatus("v", CacheItem.CacheItemStatus.CANCELLED);
        // Reading u moves it after v, so the saved order is not simply the insertion order.
        map.getItem("u");
        File file = new File(filesDir, "map.cache");
        map.save(file);

        AudioCacheMap loaded = AudioCacheMap.load(file);
        CacheItem u = loaded.getItem("u");
        assertEquals("/p/u.mp3", u.filePath);
        assertTrue(u.available);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, u.status);
        assertEquals(40, u.progress);
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, loaded.getStatus("v"));
        File again = new File(filesDir, "again.cache");
        AudioCacheMap.load(file).save(again);
        // A byte-for-byte match after a load and a second save shows that load keeps both the
        // fields and the order.
        assertEquals(Files.readString(file.toPath()), Files.readString(again.toPath()));

        assertThrows(FileNotFoundException.class, () -> AudioCacheMap.load(new File(filesDir, "none.cache")));
        // A truncated JSON array must fail as an IOException.
        Files.write(file.toPath(), "[{\"uri\":1}".getBytes(StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> AudioCacheMap.load(file));
    }
}
