/*
 * Opens the Audioplayer screens under Robolectric and checks their track lists, playback on tap,
 * and the track info flow on long tap. That flow shows a progress dialog, then ends in an info
 * dialog, the item alone or an "Unable to get track info" toast. Before each test the five
 * playlist managers are cleared, so each screen expands or loads its own playlist; after each test
 * every screen opened through open is destroyed. Shadow media players and metadata retrievers
 * supply durations, metadata and failures. HangingSource holds a loader thread, so a test can end
 * a screen or start another load while that load waits.
 */
package com.bririvia.rajamziane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerScreenTest {
    /**
     * Track N of the first screen's playlist has the path TRACKS + N + ".mp3".
     */
    private static final String TRACKS = "https://example.com/audio/player1/track";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device();
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void forgetPlaylists() {
        // Without this, a screen would reuse the playlist that an earlier test left in its
        // manager.
        Audioplayer_1586449724_0151c2ee21_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1586449783_36c9787b1d_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1586449910_7af91b72bf_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1586449969_15a254131c_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1586450014_62a3b949ff_PlaylistManager.setCurrentPlaylist(null);
    }

    // A screen left open would go on hearing its manager's broadcasts in later tests.
    @After
    public void leave() {
        for (ActivityController<? extends Activity> screen : opened) {
            // Screens that a test already destroyed are skipped.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        device.stopAll();
    }

    @Test
    public void openListsThePlaylistExpandedFromTheArraysInOneColumn() {
        RecyclerView list = list(open(Audioplayer_1586449724_0151c2ee21.class));

        assertTrue(list instanceof DetachingRecyclerView);
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // One row per track; text1 holds the title and text2 the second line.
        assertEquals(3, list.getChildCount());
        assertEquals("Track 2", text(list, 1, android.R.id.text1));
        assertEquals("Audio player 1, track 2", text(list, 1, android.R.id.text2));
        // The expanded playlist is saved under the screen's id plus ".playlist".
        assertTrue(app.getFileStreamPath("1586449724_0151c2ee21.playlist").exists());
    }

    @Test
    public void tapPlaysTheTrack() {
        // A 60 s media info lets the shadow player prepare this source; the create listener keeps
        // the shadow so the test can wait for STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACKS + "2.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        RecyclerView list = list(open(Audioplayer_1586449724_0151c2ee21.class));

        list.getChildAt(1).performClick();
        device.until(() -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED);

        assertEquals(DataSource.toDataSource(TRACKS + "2.mp3"), player[0].getDataSource());
    }

    @Test
    public void longTapShowsProgressThenTheTrackInfo() {
        addMetadata(TRACKS + "1.mp3", "Artist 1", "Album 1", "Genre 1", "1999");
        RecyclerView list = list(open(Audioplayer_1586449724_0151c2ee21.class));

        list.getChildAt(0).performLongClick();
        // The progress dialog shows at once, before the loader answers.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        AlertDialog info = nextInfoDialog(null);

        assertEquals("Track 1", shadowOf(info).getTitle().toString());
        assertEquals("Artist: Artist 1\nAlbum: Album 1\nGenre: Genre 1\nAudio player 1, track 1",
                shadowOf(info).getMessage().toString());
    }

    @Test
    public void infoFlowEndsInTheTrackInfoTheItemAloneOrTheUnableToast() {
        addMetadata(TRACKS + "1.mp3", "Artist 1", "Album 1", "Genre 1", null);
        // Opening track 3 throws, so its long tap ends in the toast and the progress dialog stays
        // the latest dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACKS + "3.mp3"), new IllegalArgumentException());
        RecyclerView list = list(open(Audioplayer_1586449724_0151c2ee21.class));
        list.getChildAt(0).performLongClick();
        Dialog firstProgress = ShadowDialog.getLatestDialog();
        AlertDialog info = nextInfoDialog(null);

        list.getChildAt(2).performLongClick();
        Dialog secondProgress = ShadowDialog.getLatestDialog();
        device.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertSame(secondProgress, ShadowDialog.getLatestDialog());

        // A progress dialog the screen removed is built anew for the next long tap.
        list.getChildAt(1).performLongClick();
        assertNotSame(firstProgress, secondProgress);
        assertNotSame(secondProgress, ShadowDialog.getLatestDialog());
        // No metadata was added for track 2, so the dialog holds only the item's title and second
        // line.
        AlertDialog itemOnly = nextInfoDialog(info);
        assertEquals("Track 2", shadowOf(itemOnly).getTitle().toString());
        assertEquals("Audio player 1, track 2", shadowOf(itemOnly).getMessage().toString());
    }

    @Test
    public void leavingDropsTheAdapterAndCancelsTheRunningInfoLoad() throws Exception {
        HangingSource hanging = new HangingSource();
        // Opening track 1 now blocks the loader thread until released.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACKS + "1.mp3"), hanging);
        ActivityController<? extends Activity> screen = open(Audioplayer_1586449724_0151c2ee21.class);
        RecyclerView list = list(screen);
        list.getChildAt(0).performLongClick();
        assertTrue(hanging.opening.await(10, TimeUnit.SECONDS));

        // The screen goes while the load waits; after the release and 20 s of main looper time
        // there must be no adapter and no failure toast.
        screen.pause().stop().destroy();
        hanging.release();
        device.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        assertNull(list.getAdapter());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOnItsWayWhenTheScreenGoesIsNotShown() throws Exception {
        addMetadata(TRACKS + "1.mp3", "Artist 1", null, null, null);
        ActivityController<? extends Activity> screen = open(Audioplayer_1586449724_0151c2ee21.class);
        list(screen).getChildAt(0).performLongClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The loader's result is posted but not yet run when the screen is destroyed, so no info
        // dialog may follow.
        joinLoaders();

        screen.pause().stop().destroy();
        device.settle();

        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aLoadLeftHangingDoesNotReportFailureAfterTheNextTrackInfoShows() throws Exception {
        HangingSource hanging = new HangingSource();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACKS + "1.mp3"), hanging);
        RecyclerView list = list(open(Audioplayer_1586449724_0151c2ee21.class));
        list.getChildAt(0).performLongClick();
        assertTrue(hanging.opening.await(10, TimeUnit.SECONDS));
        // Cancelling the hanging load's progress and showing track 2's info first; the later
        // failure must stay silent.
        ShadowDialog.getLatestDialog().cancel();

        list.getChildAt(1).performLongClick();
        nextInfoDialog(null);
        hanging.release();
        device.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyScreenExpandsItsArraysThenLoadsWhatItSavedAndShowsTrackInfo() throws Exception {
        Class<?>[] screens = {Audioplayer_1586449724_0151c2ee21.class, Audioplayer_1586449783_36c9787b1d.class,
                Audioplayer_1586449910_7af91b72bf.class, Audioplayer_1586449969_15a254131c.class,
                Audioplayer_1586450014_62a3b949ff.class};
        // Expected rows per screen, in the order of screens.
        int[] trackCounts = {3, 2, 3, 2, 3};
        AlertDialog info = null;
        for (int i = 0; i < screens.length; i++) {
            Class<? extends Activity> screen = screens[i].asSubclass(Activity.class);
            // The screen's name without "Audioplayer_", which is also the stem of its playlist
            // file.
            String id = screen.getSimpleName().substring("Audioplayer_".length());
            ActivityController<? extends Activity> first = open(screen);
            assertEquals(trackCounts[i], list(first).getChildCount());
            first.pause().stop().destroy();

            // The saved file's first title is changed and the managers cleared, so reopening must
            // load from the file, shown by "Saved".
            Playlist.PlaylistLoader file = new Playlist.PlaylistLoader();
            file.open(app, id + ".playlist");
            Playlist saved = file.getPlaylist(app);
            saved.items.get(0).title = "Saved";
            new Playlist.PlaylistLoader(saved).save(app, id + ".playlist");
            forgetPlaylists();
            addMetadata(saved.items.get(0).path, "Artist", "Album", "Genre", "1999");

            RecyclerView list = list(open(screen));
            assertEquals(trackCounts[i], list.getChildCount());
            assertEquals("Saved", text(list, 0, android.R.id.text1));
            list.getChildAt(0).performLongClick();
            info = nextInfoDialog(info);
            assertEquals("Saved", shadowOf(info).getTitle().toString());
            // One screen shows the year as its third line where the others show the genre.
            String line = id.equals("1586449910_7af91b72bf") ? "Year: 1999" : "Genre: Genre";
            assertTrue(id + ": " + shadowOf(info).getMessage(), shadowOf(info).getMessage().toString()
                    .startsWith("Artist: Artist\nAlbum: Album\n" + line + "\n"));
        }
    }

    private ActivityController<? extends Activity> open(Class<? extends Activity> screen) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        opened.add(controller);
        RecyclerView list = list(controller);
        // The adapter may be set after setup returns, so open waits for it and its rows.
        device.until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return controller;
    }

    private static RecyclerView list(ActivityController<? extends Activity> screen) {
        return screen.get().findViewById(R.id.track_list);
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    // The loaders post their results to the main thread, which runs them only when idled.
    private static void joinLoaders() throws InterruptedException {
        // Every live thread is scanned, and each TrackDataLoader gets up to 10 s to end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof TrackDataLoader) {
                thread.join(10000);
            }
        }
    }

    // A ProgressDialog is an AlertDialog too.
    private AlertDialog nextInfoDialog(Dialog previous) {
        // Waits for a dialog newer than previous that is not a progress dialog.
        device.until(() -> ShadowDialog.getLatestDialog() != previous && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void addMetadata(String path, String artist, String album, String genre, String year) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /**
     * A source whose opening hangs until released and then fails: the shadow retriever fills in
     * the stack trace of the exception it throws on the loader's thread.
     */
    private static final class HangingSource extends IllegalArgumentException {
        final CountDownLatch opening = new CountDownLatch(1);
        private final CountDownLatch released = new CountDownLatch(1);

        @Override
        public synchronized Throwable fillInStackTrace() {
            // Throwable's constructor calls fillInStackTrace before the subclass fields are set,
            // so opening is null then and the call must not block.
            if (opening != null) {
                opening.countDown();
                try {
                    // The wait ends after 10 s, so a test that never releases does not hang.
                    released.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return this;
        }

        /**
         * After the release, each loader thread is joined, so the failure has been posted before
         * the test settles the device.
         */
        void release() throws InterruptedException {
            released.countDown();
            joinLoaders();
        }
    }
}
