/*
 * Robolectric tests of how AudioService plays a playlist and reacts when the playlist manager for
 * ID loads or expands a playlist. Each test registers a fake duration for the paths it plays and
 * starts playback through AudioService.play. Device.settle runs the started services, and endTrack
 * moves the main looper clock forward by one track's length so the fake player completes. The
 * assertions read the service's private player field by reflection. A null player together with
 * the service having stopped itself counts as stopped.
 */
package com.bririvia.rajamziane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * One track's length in the fake player. endTrack advances the clock by exactly this, so each
     * call ends exactly one track.
     */
    private static final int TRACK_MILLIS = 1000;
    /**
     * The playlist manager instance whose loads and expands the tests send. Its current playlist
     * is static, so setUp clears it before each test.
     */
    private static final String ID = "1586449724_0151c2ee21";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device();

    @Before
    public void setUp() {
        for (String path : new String[] {"a", "b", "c", "d", "e", "f"}) {
            // Without media info for a path, ShadowMediaPlayer cannot prepare it. The zero
            // preparation delay lets a track start as soon as it is set.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                    new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        }
        PlaylistManagerTest.setCurrent(ID, null);
    }

    @After
    public void tearDown() {
        // Destroys every service Device created, so no player outlives the test.
        device.stopAll();
    }

    @Test
    public void playsTheTrackAndGoesOnToTheNext() {
        // From index 0 of a two-track list, one ended track moves on to b, and a second ends the
        // list and stops the service.
        play(PlaylistManagerTest.playlist("p", "a", "b"), 0);
        assertPlaying("a");

        endTrack();
        assertPlaying("b");

        endTrack();
        assertStopped();
    }

    @Test
    public void aLoadedCopyOfThePlaylistBeingPlayedTakesItsPlace() throws Exception {
        new Playlist.PlaylistLoader(PlaylistManagerTest.playlist("other", "d", "d", "d")).save(app, "other.playlist");
        new Playlist.PlaylistLoader(PlaylistManagerTest.playlist("p", "d", "e", "f")).save(app, "p.playlist");
        // "p" is playing a, b, c, while the saved files hold a different playlist, "other", and a
        // new copy of "p".
        play(PlaylistManagerTest.playlist("p", "a", "b", "c"), 0);

        app.startService(Audioplayer_1586449724_0151c2ee21_PlaylistManager.createLoadIntent(app, "other.playlist"));
        device.settle();
        endTrack();
        // Loading a playlist with another id leaves the playing list in place, so a is followed by
        // its own b.
        assertPlaying("b");

        app.startService(Audioplayer_1586449724_0151c2ee21_PlaylistManager.createLoadIntent(app, "p.playlist"));
        device.settle();
        endTrack();
        // Loading the copy with the same id "p" swaps it in at the current position: b was index
        // 1, so the next track is index 2 of d, e, f, which is f.
        assertPlaying("f");
    }

    @Test
    public void expandingThePlaylistBeingPlayedStopsItAfterThisTrack() {
        Playlist playing = PlaylistManagerTest.playlist("p", "a", "b", "c");
        play(playing, 0);

        // Expanding while the current playlist is "o", a different id, does not touch what plays.
        PlaylistManagerTest.setCurrent(ID, PlaylistManagerTest.playlist("o"));
        expand();
        endTrack();
        assertPlaying("b");

        PlaylistManagerTest.setCurrent(ID, playing);
        expand();
        endTrack();
        // Expanding the very playlist being played lets b finish and then stops the service
        // instead of going on to c.
        assertStopped();

        play(playing, 0);
        endTrack();
        // Playing again after that stop goes on normally, so the stop holds only for that run.
        assertPlaying("b");
    }

    private void play(Playlist playlist, int index) {
        AudioService.play(app, playlist, index);
        // Settling runs the service's start command before the caller asserts anything.
        device.settle();
    }

    private void expand() {
        app.startService(PlaylistManagerTest.expand(ID, ""));
        device.settle();
    }

    private void endTrack() {
        // ShadowMediaPlayer schedules completion at the track's duration on this looper, so idling
        // this long fires it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS));
    }

    private MediaPlayer player() {
        // The service comes from Device's map of the services it has started.
        return ReflectionHelpers.getField(device.service(AudioService.class), "player");
    }

    private void assertPlaying(String path) {
        assertNotNull("nothing plays", player());
        ShadowMediaPlayer player = shadowOf(player());
        assertTrue("not playing " + path, DataSource.toDataSource(path).equals(player.getDataSource()));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    private void assertStopped() {
        assertNull(player());
        assertTrue(shadowOf(device.service(AudioService.class)).isStoppedBySelf());
    }
}
