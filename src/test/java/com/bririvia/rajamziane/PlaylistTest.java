/*
 * Checks that Playlist.PlaylistLoader writes a playlist to a named file and reads it back whole,
 * and that a cancel on a loader or builder is kept. The first test saves a three-item playlist and
 * then a two-item one under the same name, reopens it with a fresh loader and compares every
 * field, both items and the save time. The second test sets a loader's state to cancelled before
 * open, and cancels one builder before addTracks and another after it.
 */
package com.bririvia.rajamziane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loaderReadsBackWhatItSavedWithTheTimeOfSaving() throws Exception {
        // A longer playlist saved before must be replaced, not added to.
        new Playlist.PlaylistLoader(PlaylistManagerTest.playlist("old", "a", "b", "c")).save(app, "f");
        // The non-ASCII letters and embedded double quotes must come back unchanged after the save
        // and read.
        Playlist playlist = new Playlist("id", "Ünïcode \"quoted\" title");
        playlist.artwork = "art.png";
        playlist.genre = "Genre";
        playlist.items.add(new AudioItem("https://example.com/1.mp3", "One", "First", "audio/mpeg"));
        // Null description and type must read back as null, which fields compares, not as empty
        // strings.
        playlist.items.add(new AudioItem("/music/2.ogg", "Two", null, null));
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        long before = System.currentTimeMillis();
        saver.save(app, "f");
        long after = System.currentTimeMillis();
        // So that a time taken when reading would differ from the time of saving.
        Thread.sleep(5);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "f");

        assertTrue(before <= saver.timestamp && saver.timestamp <= after);
        // After the 5 ms sleep, a clock read during open would be larger, so equality shows the
        // time came from the file.
        assertEquals(saver.timestamp, loader.timestamp);
        assertFalse(loader.isPending() || loader.isRunning() || loader.hasFailed() || loader.isCancelled());
        Playlist read = loader.getPlaylist(app);
        // Description and artist were never set, so each must read back as null.
        assertEquals(Arrays.asList("id", "Ünïcode \"quoted\" title", null, "art.png", null, "Genre"),
                Arrays.asList(read.id, read.title, read.description, read.artwork, read.artist, read.genre));
        // Two items, not the three from the earlier "old" save, shows the file was replaced.
        assertEquals(2, read.items.size());
        assertEquals(fields(playlist.items.get(0)), fields(read.items.get(0)));
        assertEquals(fields(playlist.items.get(1)), fields(read.items.get(1)));
    }

    @Test
    public void loaderAndBuilderKeepACancel() throws Exception {
        new Playlist.PlaylistLoader(PlaylistManagerTest.playlist("p", "a")).save(app, "p");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Cancelled is set before open; open must keep it, so getPlaylist then gives null.
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        loader.open(app, "p");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(app));

        String[] one = {"x"};
        Playlist.PlaylistBuilder early = new Playlist.PlaylistBuilder("id", "Title");
        early.cancel();
        // Four one-element arrays; since cancel came first, build must hold no tracks.
        Playlist built = early.addTracks(one, one, one, one).build();
        assertTrue(early.isCancelled());
        assertTrue(built.items.isEmpty());

        // Here tracks are added before cancel; only the kept cancelled flag is checked after
        // build.
        Playlist.PlaylistBuilder late = new Playlist.PlaylistBuilder("id", "Title").addTracks(one, one, one, one);
        late.cancel();
        late.build();
        assertTrue(late.isCancelled());
    }

    private static List<String> fields(AudioItem item) {
        return Arrays.asList(item.path, item.title, item.description, item.type);
    }
}
