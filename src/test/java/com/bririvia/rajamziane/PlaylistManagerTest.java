/*
 * Robolectric tests of the per-screen playlist manager services named
 * Audioplayer_<id>_PlaylistManager, which load, expand and save playlists and report each outcome
 * by local broadcast. Most tests use the ID instance through its static methods. The tests that
 * cover every instance reach each class by name through reflection, because some name their static
 * accessors "loaded" instead of "current". The receiver collects every instance's broadcasts into
 * received, run clears it before each intent, and extra() reads a string extra from the first
 * match. Current playlists are static, so setUp clears them for every instance, and
 * AudioServiceTest reuses the static helpers playlist, setCurrent and expand.
 */
package com.bririvia.rajamziane;

import static com.bririvia.rajamziane.Audioplayer_1586449724_0151c2ee21_PlaylistManager.createLoadIntent;
import static com.bririvia.rajamziane.Audioplayer_1586449724_0151c2ee21_PlaylistManager.getCurrentPlaylist;
import static com.bririvia.rajamziane.Audioplayer_1586449724_0151c2ee21_PlaylistManager.getStatus;
import static com.bririvia.rajamziane.Audioplayer_1586449724_0151c2ee21_PlaylistManager.isExpanding;
import static com.bririvia.rajamziane.Audioplayer_1586449724_0151c2ee21_PlaylistManager.isLoadingOrExpanding;
import static com.bririvia.rajamziane.Audioplayer_1586449724_0151c2ee21_PlaylistManager.isSavingOrExpanding;
import static com.bririvia.rajamziane.Audioplayer_1586449724_0151c2ee21_PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every manager class the tests cover; manager() turns each into a class by name.
     */
    private static final String[] IDS = {"1586449665_94a79461f2", "1586449724_0151c2ee21", "1586449783_36c9787b1d",
            "1586449910_7af91b72bf", "1586449969_15a254131c", "1586450014_62a3b949ff"};
    // The managers that name their static playlist "loaded" rather than "current".
    private static final Set<String> LOADED_NAMING = Set.of("1586449665_94a79461f2", "1586449910_7af91b72bf");
    private static final String ID = "1586449724_0151c2ee21";
    /**
     * Extras carry one prefix shared by all instances, while actions carry a prefix with the
     * instance's id.
     */
    private static final String EXTRA = "com.bririvia.rajamziane.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Kept in a field so tearDown can unregister this same receiver.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String id : IDS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                // Registers all five outcomes of every instance, so a broadcast from the wrong
                // instance is still seen and extra() must filter by id.
                filter.addAction(prefix(id) + "broadcast." + name);
            }
            setCurrent(id, null);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        device.stopAll();
        // Unregistering keeps this test's list from collecting later broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws Exception {
        Playlist saved = playlist("p", "one", "two");
        new Playlist.PlaylistLoader(saved).save(app, "p.playlist");

        run(createLoadIntent(app, "p.playlist"));

        assertEquals("p.playlist", extra(ID, "PLAYLIST_LOADED", "FILENAME"));
        assertEquals("p", extra(ID, "PLAYLIST_LOADED", "PLAYLIST_ID"));
        // A successful load leaves the stored status FRESH.
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
        assertEquals(each(saved, item -> item.path), each(getCurrentPlaylist(), item -> item.path));
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        run(createLoadIntent(app, "missing.playlist"));
        assertEquals("NOT_FOUND", extra(ID, "PLAYLIST_NOT_LOADED", "STATUS"));

        new Playlist.PlaylistLoader(playlist("old", "one")).save(app, "old.playlist");
        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE below, so the load reports
        // STALE.
        Thread.sleep(5);
        run(createLoadIntent(app, "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", extra(ID, "PLAYLIST_NOT_LOADED", "STATUS"));

        try (FileOutputStream out = app.openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
            // A truncated JSON file is found but cannot be parsed.
            out.write("{\"id\": ".getBytes());
        }
        run(createLoadIntent(app, "bad.playlist"));
        assertEquals("ERROR_LOADING", extra(ID, "PLAYLIST_NOT_LOADED", "STATUS"));

        run(createLoadIntent(app, ""));
        // An empty filename comes back as an ERROR broadcast rather than PLAYLIST_NOT_LOADED, and
        // nothing becomes current.
        assertEquals("ERROR_LOADING", extra(ID, "ERROR", "STATUS"));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandRebuildsTheCurrentPlaylistFromTheArraysAndSavesIt() throws Exception {
        // setUp left no current playlist, so there is nothing to expand.
        run(expand(ID, "x.playlist"));
        assertEquals("ERROR_EXPANDING", extra(ID, "ERROR", "STATUS"));

        Playlist base = playlist("x", "replaced");
        // These fields must survive the expand, while the single item "replaced" must not.
        base.description = "Description";
        base.artwork = "art.png";
        base.artist = "Artist";
        base.genre = "Genre";
        setCurrentPlaylist(base);

        run(expand(ID, "x.playlist"));

        assertEquals("x", extra(ID, "PLAYLIST_EXPANDED", "PLAYLIST_ID"));
        assertEquals("x.playlist", extra(ID, "PLAYLIST_SAVED", "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
        Playlist expanded = getCurrentPlaylist();
        // "Title" is the title playlist() gives every playlist.
        assertEquals(Arrays.asList("x", "Title", "Description", "art.png", "Artist", "Genre"), Arrays.asList(
                expanded.id, expanded.title, expanded.description, expanded.artwork, expanded.artist, expanded.genre));
        // The items are rebuilt in order from the instance's four string arrays, one field per
        // array.
        assertEquals(strings(ID, "files"), each(expanded, item -> item.path));
        assertEquals(strings(ID, "titles"), each(expanded, item -> item.title));
        assertEquals(strings(ID, "descriptions"), each(expanded, item -> item.description));
        assertEquals(strings(ID, "track_types"), each(expanded, item -> item.type));
        // Reading the saved file back proves SAVE_AFTER_EXPANDING wrote the expanded list.
        assertEquals(strings(ID, "files"), each(open("x.playlist"), item -> item.path));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist current = playlist("s", "one", "two");
        setCurrentPlaylist(current);

        run(action("SAVE").putExtra(EXTRA + "FILENAME", "s.playlist"));

        assertEquals("s.playlist", extra(ID, "PLAYLIST_SAVED", "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
        assertEquals(each(current, item -> item.path), each(open("s.playlist"), item -> item.path));

        // With no current playlist, saving reports ERROR_SAVING.
        setCurrentPlaylist(null);
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "s.playlist"));
        assertEquals("ERROR_SAVING", extra(ID, "ERROR", "STATUS"));
    }

    @Test
    public void cancelStopsTheLoadAndExpandOfItsInstance() throws Exception {
        // A valid saved file, so any LOAD that does not report a cancel would have loaded it.
        new Playlist.PlaylistLoader(playlist("c", "one")).save(app, "c.playlist");
        for (String id : IDS) {
            received.clear();
            Playlist base = playlist("c");
            setCurrent(id, base);
            // Device runs each intent to its end before the next start, so the worker is held here
            // to let CANCEL reach the instance while LOAD waits in its queue.
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(manager(id).asSubclass(Service.class)).create();
            Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            // Pausing the worker holds all three commands in its queue until it is resumed.
            shadowOf(worker).pause();
            controller.withIntent(loadIntent(id, "c.playlist")).startCommand(0, 1);
            controller.withIntent(new Intent(prefix(id) + "action.CANCEL", null, app, manager(id))).startCommand(0, 2);
            // The order is LOAD, CANCEL, EXPAND, and both the load and the expand must report
            // their cancel.
            controller.withIntent(expand(id, "")).startCommand(0, 3);
            shadowOf(worker).unPause();
            shadowOf(worker).idle();
            // Runs the worker's queue, then the main looper so its broadcasts are delivered.
            shadowOf(Looper.getMainLooper()).idle();

            List<String> statuses = new ArrayList<>();
            received.forEach(intent -> statuses.add(intent.getStringExtra(EXTRA + "STATUS")));
            // The cancelled EXPAND reports its cancel and nothing more.
            assertEquals(id, Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), statuses);
            assertEquals(id, "c", received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // Neither the load nor the expand replaced the current playlist object.
            assertSame(id, base, current(id));
            // This controller is not in Device's map, so stopAll would not destroy it.
            controller.destroy();
        }
    }

    @Test
    public void statusReadersAnswerFromTheStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, getStatus(app));
        // The preferences file name is the action prefix without its final dot.
        SharedPreferences prefs = app.getSharedPreferences(
                "com.bririvia.rajamziane.Audioplayer_" + ID + ".PlaylistManager", Context.MODE_PRIVATE);
        for (String stored : new String[] {"EXPANDING", "LOADING", "SAVING", "SAVED"}) {
            // commit writes synchronously, so the reads below see the new value.
            prefs.edit().putString("STATUS", stored).commit();
            assertEquals(PlaylistStatus.valueOf(stored), getStatus(app));
            // Only EXPANDING makes isExpanding true, and EXPANDING also counts as loading and as
            // saving for the two combined readers.
            assertEquals(stored, stored.equals("EXPANDING"), isExpanding(app));
            assertEquals(stored, stored.matches("LOADING|EXPANDING"), isLoadingOrExpanding(app));
            assertEquals(stored, stored.matches("SAVING|EXPANDING"), isSavingOrExpanding(app));
        }
    }

    /**
     * Each manager as its screen runs it: nothing saved, so the screen expands an empty playlist
     * (saving it), and the next start loads what was saved.
     */
    @Test
    public void everyManagerExpandsSavesAndLoadsItsPlaylist() {
        for (String id : IDS) {
            String file = id + ".playlist";
            run(loadIntent(id, file));
            assertEquals(id, "NOT_FOUND", extra(id, "PLAYLIST_NOT_LOADED", "STATUS"));

            Playlist empty = playlist(id);
            // A field only this run sets, checked after reloading to prove the file was written
            // from this playlist.
            empty.artist = "Artist " + id;
            setCurrent(id, empty);
            run(expand(id, file));
            assertEquals(id, id, extra(id, "PLAYLIST_EXPANDED", "PLAYLIST_ID"));
            assertEquals(id, file, extra(id, "PLAYLIST_SAVED", "FILENAME"));

            // Clearing first means the loaded playlist can only come from the file.
            setCurrent(id, null);
            run(loadIntent(id, file));
            assertEquals(id, id, extra(id, "PLAYLIST_LOADED", "PLAYLIST_ID"));
            Playlist loaded = current(id);
            assertEquals(id, strings(id, "titles"), each(loaded, item -> item.title));
            assertEquals(id, "Artist " + id, loaded.artist);
        }
    }

    static Playlist playlist(String id, String... paths) {
        // Every item gets "Title ", "About " and the path, with type audio/mpeg, so paths alone
        // tell the items apart.
        Playlist playlist = new Playlist(id, "Title");
        for (String path : paths) {
            playlist.items.add(new AudioItem(path, "Title " + path, "About " + path, "audio/mpeg"));
        }
        return playlist;
    }

    static Playlist current(String id) {
        // The getter's name depends on the class, so it is chosen from LOADED_NAMING and called by
        // reflection.
        return ReflectionHelpers.callStaticMethod(manager(id),
                LOADED_NAMING.contains(id) ? "getLoadedPlaylist" : "getCurrentPlaylist");
    }

    static void setCurrent(String id, Playlist playlist) {
        ReflectionHelpers.callStaticMethod(manager(id),
                LOADED_NAMING.contains(id) ? "setLoadedPlaylist" : "setCurrentPlaylist",
                ClassParameter.from(Playlist.class, playlist));
    }

    static Intent expand(String id, String filename) {
        // The action prefix carries the instance id, and SAVE_AFTER_EXPANDING makes a successful
        // expand also save to the given filename.
        return new Intent(prefix(id) + "action.EXPAND", null, RuntimeEnvironment.getApplication(), manager(id))
                .putExtra(EXTRA + "FILES_RES_ID", array(id, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(id, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(id, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(id, "track_types"))
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(String id, String filename) {
        // Each class has its own static createLoadIntent, so it is called by reflection for
        // instances other than ID.
        return ReflectionHelpers.callStaticMethod(manager(id), "createLoadIntent",
                ClassParameter.from(Context.class, app), ClassParameter.from(String.class, filename));
    }

    private Intent action(String name) {
        return new Intent(prefix(ID) + "action." + name, null, app, manager(ID));
    }

    private static List<String> each(Playlist playlist, Function<AudioItem, String> field) {
        List<String> values = new ArrayList<>();
        playlist.items.forEach(item -> values.add(field.apply(item)));
        return values;
    }

    private Playlist open(String filename) throws Exception {
        // Reads a saved file directly, without going through a service.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, filename);
        return loader.getPlaylist(app);
    }

    private void run(Intent intent) {
        // Clearing first keeps extra() from finding a broadcast left by an earlier intent.
        received.clear();
        app.startService(intent);
        device.settle();
    }

    private String extra(String id, String broadcast, String extra) {
        for (Intent intent : received) {
            if ((prefix(id) + "broadcast." + broadcast).equals(intent.getAction())) {
                return intent.getStringExtra(EXTRA + extra);
            }
        }
        // fail throws, so the null return is only there to compile.
        fail(id + ": no " + broadcast + " in " + received);
        return null;
    }

    private static String prefix(String id) {
        return "com.bririvia.rajamziane.Audioplayer_" + id + ".PlaylistManager.";
    }

    private static Class<?> manager(String id) {
        try {
            return Class.forName("com.bririvia.rajamziane.Audioplayer_" + id + "_PlaylistManager");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> strings(String id, String array) {
        return Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(array(id, array)));
    }

    // The manager without a screen has no arrays of its own and borrows ID's.
    private static int array(String id, String array) {
        Application app = RuntimeEnvironment.getApplication();
        String name = "Audioplayer_" + (id.endsWith("94a79461f2") ? ID : id) + "_" + array;
        int resId = app.getResources().getIdentifier(name, "array", app.getPackageName());
        // getIdentifier returns 0 when no array has that name, and the message names the missing
        // one.
        assertTrue(name, resId != 0);
        return resId;
    }
}
