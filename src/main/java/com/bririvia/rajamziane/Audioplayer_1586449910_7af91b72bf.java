/*
 * Lists one fixed playlist and shows a tapped track's artist, album, year and file path in a
 * dialog. When the manager service holds no playlist, the screen sends it a load request for this
 * screen's file. A local broadcast reply either fills the list or, when the file was not loaded,
 * leads to an expand request built from array resources. Each tap cancels any earlier loader,
 * shows progress dialog 3, arms a 10 second timer and starts a TrackDataLoader. Its outcome is
 * posted back through the main-looper handler as details dialog 2, a path-only fallback or a
 * failure toast. Package fields carry the text between these steps.
 */
package com.bririvia.rajamziane;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Audioplayer_1586449910_7af91b72bf extends Activity {
    /**
     * FILENAME is derived from ID, giving "1586449910_7af91b72bf.playlist".
     */
    private static final String ID = "1586449910_7af91b72bf";
    private static final String FILENAME = ID + ".playlist";
    private static final String EXTRA_PREFIX = "com.bririvia.rajamziane.PlaylistManager.extra.";
    /**
     * This is the 10 second limit on the progress dialog before TrackInfoTimeout reports failure.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    // Set by TrackDataCallback on the loader's thread, read by onTrackDataLoaded on the same thread.
    String errorMessage;
    /**
     * These are filled just before dialog 2 is rebuilt. infoPath becomes the dialog's last line.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * While this is false, onCreateDialog(2) returns the superclass result.
     */
    boolean trackInfoLoaded;

    /**
     * The main looper lets runnables posted from the loader's thread change dialogs safely on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The instance is kept so it can be removed or posted early by identity.
     */
    private Runnable timeout;
    /**
     * Holds the current tap's loader. It is set to null once a result or fallback has run.
     */
    private TrackDataLoader trackDataLoader;
    private RecyclerView trackList;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than PLAYLIST_NOT_LOADED, meaning loaded or expanded, rebuilds the
            // list.
            if ((Audioplayer_1586449910_7af91b72bf_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                    .equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        setTitle(R.string.Audioplayer_1586449910_7af91b72bf_title);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));

        String prefix = Audioplayer_1586449910_7af91b72bf_PlaylistManager.getPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // The managers send their broadcasts in this category, which a filter must list to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registration comes before the load request below, so the reply always finds the
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // A playlist the manager already holds is shown directly, without a service request.
        if (Audioplayer_1586449910_7af91b72bf_PlaylistManager.getLoadedPlaylist() != null) {
            showPlaylist();
        } else {
            startService(Audioplayer_1586449910_7af91b72bf_PlaylistManager.createLoadIntent(this, FILENAME));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Passing null removes every queued runnable, including a pending timeout or fallback,
        // before teardown.
        handler.removeCallbacksAndMessages(null);
        if (trackDataLoader != null) {
            trackDataLoader.cancel();
        }
        super.onDestroy();
    }

    private void showPlaylist() {
        // Each broadcast replaces the adapter, so the list always shows the manager's current
        // playlist. A tap calls loadTrackInfo.
        trackList.setAdapter(new AudioItemAdapter(
                Audioplayer_1586449910_7af91b72bf_PlaylistManager.getLoadedPlaylist(), this::loadTrackInfo));
    }

    private void expandPlaylist() {
        // A new Playlist with this screen's ID and title is installed before the expansion is
        // requested.
        Audioplayer_1586449910_7af91b72bf_PlaylistManager.setLoadedPlaylist(
                new Playlist(ID, getString(R.string.Audioplayer_1586449910_7af91b72bf_title)));
        Intent intent = new Intent(Audioplayer_1586449910_7af91b72bf_PlaylistManager.getPrefix() + "action.EXPAND",
                null, this, Audioplayer_1586449910_7af91b72bf_PlaylistManager.class);
        // The service receives resource IDs of the arrays, not their values.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audioplayer_1586449910_7af91b72bf_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audioplayer_1586449910_7af91b72bf_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586449910_7af91b72bf_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1586449910_7af91b72bf_track_types);
        // This is the file name also passed to createLoadIntent in onCreate.
        intent.putExtra(EXTRA_PREFIX + "FILENAME", FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void loadTrackInfo(AudioItem item) {
        if (trackDataLoader != null) {
            trackDataLoader.cancel();
        }
        showDialog(3);
        // The old timer is removed before a new one is set. Taps at 0 s and 3 s give one deadline
        // at 13 s.
        handler.removeCallbacks(timeout);
        timeout = new TrackInfoTimeout(this);
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
        // Reset before start(), so an error left from an earlier track cannot divert this load to
        // the timeout.
        errorMessage = null;
        trackDataLoader = new TrackDataLoader(item.path, new TrackDataCallback(this, item));
        trackDataLoader.start();
    }

    // Called on the loader's thread.
    static void onTrackDataLoaded(Audioplayer_1586449910_7af91b72bf screen, AudioItem item, TrackData data) {
        // No data with a recorded error means failure now. No data without an error means the
        // fallback. Otherwise the details follow.
        if (data == null && screen.errorMessage != null) {
            // Removing the delayed timeout before posting it makes it run once, immediately,
            // instead of a second time at 10 s.
            screen.handler.removeCallbacks(screen.timeout);
            screen.handler.post(screen.timeout);
        } else if (data == null) {
            screen.handler.post(new NoTrackDataFallback(screen, item));
        } else {
            // TrackInfoCallback uses artist, album and year from TrackInfo, and the title and path
            // from the item.
            data.postTrackInfo(new TrackInfoCallback(screen, item));
        }
    }

    static void removeInfoDialog(Audioplayer_1586449910_7af91b72bf screen) {
        // Activity caches a managed dialog after its first creation, so removing it makes the next
        // showDialog(2) rebuild from the current fields.
        screen.removeDialog(2);
    }

    static void cancelTrackInfoTimeout(Audioplayer_1586449910_7af91b72bf screen) {
        screen.handler.removeCallbacks(screen.timeout);
    }

    static void forgetTrackDataLoader(Audioplayer_1586449910_7af91b72bf screen) {
        screen.trackDataLoader = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The alert is built fresh from the fields each time dialog 2 is recreated.
        if (id == 2 && trackInfoLoaded) {
            List<String> lines = new ArrayList<>();
            // Empty values add no line. Artist "A", album "B", an empty year and path "p" give
            // three lines, with "p" last.
            addInfoLine(lines, R.string.track_artist, infoArtist);
            addInfoLine(lines, R.string.track_album, infoAlbum);
            addInfoLine(lines, R.string.track_year, infoYear);
            if (!TextUtils.isEmpty(infoPath)) {
                lines.add(infoPath);
            }
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(TextUtils.join("\n", lines))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Shown while the loader runs, and removed by the result, the fallback or the timeout.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private void addInfoLine(List<String> lines, int format, String value) {
        if (!TextUtils.isEmpty(value)) {
            // getString substitutes the value into the format resource.
            lines.add(getString(format, value));
        }
    }

    /**
     * Track-info callback that forwards the result together with the item captured at creation.
     */
    private static final class TrackDataCallback implements TrackDataLoader.LoadCallback {
        /**
         * The item is held here because the loader passes back only track data.
         */
        final Audioplayer_1586449910_7af91b72bf activity;

        final AudioItem item;

        TrackDataCallback(final Audioplayer_1586449910_7af91b72bf activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackData trackData) {
            onTrackDataLoaded(activity, item, trackData);
        }

        @Override
        public final void onError(String message, int code) {
            // Only status codes -3 and -1 store the message; other codes are dropped.
            if (code == -3 || code == -1) {
                // A stored message does not end the wait. It only turns a later null result into
                // an immediate timeout.
                activity.errorMessage = message;
            }
        }
    }

    /**
     * Details callback for one item. Title and path always come from the item.
     */
    private static final class TrackInfoCallback implements ResultCallback {
        final Audioplayer_1586449910_7af91b72bf activity;

        final AudioItem item;

        TrackInfoCallback(final Audioplayer_1586449910_7af91b72bf activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(final TrackInfo trackInfo) {
            activity.removeDialog(3);
            // Cancelling the timer prevents a failure toast from appearing over the details.
            cancelTrackInfoTimeout(activity);
            activity.infoTitle = item.title;
            // Null details leave artist, album and year empty rather than keeping values from an
            // earlier track.
            if (trackInfo != null) {
                activity.infoArtist = trackInfo.artist;
                activity.infoAlbum = trackInfo.album;
                activity.infoYear = trackInfo.year;
            }
            else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            activity.infoComment = "";
            activity.infoPath = item.path;
            // Dialog 2 is removed so it is recreated with this track's fields.
            removeInfoDialog(activity);
            activity.trackInfoLoaded = true;
            // The loader is cleared so a later tap or onDestroy will not cancel one that already
            // finished.
            forgetTrackDataLoader(activity);
            activity.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and path; every other info field is emptied.
     */
    private static final class NoTrackDataFallback implements Runnable {
        /**
         * This is posted on the handler when the loader returned null with no recorded error.
         */
        final Audioplayer_1586449910_7af91b72bf activity;

        final AudioItem item;

        NoTrackDataFallback(final Audioplayer_1586449910_7af91b72bf activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            cancelTrackInfoTimeout(activity);
            forgetTrackDataLoader(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoComment = "";
            activity.infoPath = item.path;
            // Removing the cached dialog before showing it forces a rebuild with the blanked
            // fields.
            removeInfoDialog(activity);
            activity.trackInfoLoaded = true;
            activity.showDialog(2);
        }
    }

    /**
     * On failure, removes dialog 3 and shows a long toast.
     */
    private static final class TrackInfoTimeout implements Runnable {
        /**
         * Runs 10 s after a tap, or at once from onTrackDataLoaded when an error was stored.
         */
        final Audioplayer_1586449910_7af91b72bf activity;

        TrackInfoTimeout(final Audioplayer_1586449910_7af91b72bf activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only the progress dialog is removed. trackDataLoader stays set, so the next tap or
            // onDestroy still cancels it.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
