/*
 * Shows one fixed playlist in a list and opens a details dialog for a tapped track. On creation it
 * shows the playlist the manager service already holds, or asks that service to load the playlist
 * file. A local broadcast receiver handles the reply: "not loaded" makes the screen install a new
 * Playlist and ask the service to expand it from array resources, while any other reply fills the
 * list. A tap shows progress dialog 3, arms a 10 second timeout and starts a TrackDataLoader. Its
 * callback then leads to details dialog 2, a fallback dialog 2 or the timeout toast. Package
 * fields carry the dialog text from those callbacks to onCreateDialog.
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

public class Audioplayer_1586449783_36c9787b1d extends Activity {
    /**
     * ID keys the playlist and names its file, so FILENAME is "1586449783_36c9787b1d.playlist".
     */
    private static final String ID = "1586449783_36c9787b1d";
    private static final String FILENAME = ID + ".playlist";
    private static final String EXTRA_PREFIX = "com.bririvia.rajamziane.PlaylistManager.extra.";
    /**
     * After 10000 ms, that is 10 seconds, TrackInfoTimeout removes the progress dialog and shows a
     * failure toast.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    // Set by TrackDataCallback on the loader's thread, read by onTrackDataLoaded on the same thread.
    String trackInfoError;
    /**
     * These fields are written by TrackInfoCallback or NoTrackDataFallback just before dialog 2 is
     * rebuilt, and onCreateDialog reads them.
     */
    String dialogTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogGenre;
    String dialogComment;
    String dialogDescription;
    /**
     * Until a result or fallback sets this, onCreateDialog(2) falls through to the superclass.
     */
    boolean showingTrackInfo;

    /**
     * The handler is bound to the main looper, so runnables posted from any thread run on the UI
     * thread, where dialogs and toasts may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The timeout is kept so that the same instance can later be removed from the handler or run
     * early.
     */
    private Runnable timeout;
    /**
     * Holds the loader for the latest tap, or null once a result or fallback has run.
     */
    private TrackDataLoader trackDataLoader;
    private RecyclerView trackList;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((Audioplayer_1586449783_36c9787b1d_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                    .equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // This branch handles PLAYLIST_LOADED and PLAYLIST_EXPANDED, the two other actions
                // in the filter.
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        setTitle(R.string.Audioplayer_1586449783_36c9787b1d_title);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));

        String prefix = Audioplayer_1586449783_36c9787b1d_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // The managers send their broadcasts in this category, which a filter must list to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before any load request is sent, so it is in place when the
        // reply arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        if (Audioplayer_1586449783_36c9787b1d_PlaylistManager.getCurrentPlaylist() != null) {
            showPlaylist();
        } else {
            startService(Audioplayer_1586449783_36c9787b1d_PlaylistManager.createLoadIntent(this, FILENAME));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // A null token removes every pending runnable, so a timeout or fallback cannot touch
        // dialogs after destruction.
        handler.removeCallbacksAndMessages(null);
        if (trackDataLoader != null) {
            trackDataLoader.cancel();
        }
        super.onDestroy();
    }

    private void showPlaylist() {
        // A new adapter is built from the playlist the manager holds now, and each tapped item is
        // passed to loadTrackInfo.
        trackList.setAdapter(new AudioItemAdapter(
                Audioplayer_1586449783_36c9787b1d_PlaylistManager.getCurrentPlaylist(), this::loadTrackInfo));
    }

    private void expandPlaylist() {
        Audioplayer_1586449783_36c9787b1d_PlaylistManager.setCurrentPlaylist(
                new Playlist(ID, getString(R.string.Audioplayer_1586449783_36c9787b1d_title)));
        // This is an explicit intent to the manager service class, with no data URI.
        Intent intent = new Intent(Audioplayer_1586449783_36c9787b1d_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1586449783_36c9787b1d_PlaylistManager.class);
        // Array resource IDs are sent rather than their contents.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audioplayer_1586449783_36c9787b1d_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audioplayer_1586449783_36c9787b1d_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586449783_36c9787b1d_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1586449783_36c9787b1d_track_types);
        // This is the same FILENAME that the load request in onCreate uses.
        intent.putExtra(EXTRA_PREFIX + "FILENAME", FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void loadTrackInfo(AudioItem item) {
        if (trackDataLoader != null) {
            trackDataLoader.cancel();
        }
        showDialog(3);
        // The earlier timer is removed before a new one is armed. A tap at 0 s followed by one at
        // 4 s gives a single deadline at 14 s, not 10 s.
        handler.removeCallbacks(timeout);
        timeout = new TrackInfoTimeout(this);
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
        // This is cleared before start(), so an error recorded for an earlier track cannot send
        // this load down the timeout path.
        trackInfoError = null;
        trackDataLoader = new TrackDataLoader(item.path, new TrackDataCallback(this, item));
        trackDataLoader.start();
    }

    // Called on the loader's thread.
    static void onTrackDataLoaded(Audioplayer_1586449783_36c9787b1d screen, AudioItem item, TrackData data) {
        if (data == null && screen.trackInfoError != null) {
            // The delayed copy is removed first, so the timeout runs once, at once, and not again
            // after 10 s.
            screen.handler.removeCallbacks(screen.timeout);
            screen.handler.post(screen.timeout);
        } else if (data == null) {
            screen.handler.post(new NoTrackDataFallback(screen, item));
        } else {
            // Only artist, album and genre come from TrackInfo. The title and description come
            // from the item.
            data.postTrackInfo(new TrackInfoCallback(screen, item));
        }
    }

    static void removeInfoDialog(Audioplayer_1586449783_36c9787b1d screen) {
        // The cached dialog 2 is discarded so that the next showDialog(2) calls onCreateDialog
        // again and shows the new fields, not an earlier track's.
        screen.removeDialog(2);
    }

    static void cancelTrackInfoTimeout(Audioplayer_1586449783_36c9787b1d screen) {
        screen.handler.removeCallbacks(screen.timeout);
    }

    static void forgetTrackDataLoader(Audioplayer_1586449783_36c9787b1d screen) {
        screen.trackDataLoader = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2 && showingTrackInfo) {
            List<String> lines = new ArrayList<>();
            // Each empty value is skipped. Artist "A", an empty album, genre "G" and description
            // "D" give three lines: A's line, G's line, then "D".
            addInfoLine(lines, R.string.track_artist, dialogArtist);
            addInfoLine(lines, R.string.track_album, dialogAlbum);
            addInfoLine(lines, R.string.track_genre, dialogGenre);
            if (!TextUtils.isEmpty(dialogDescription)) {
                lines.add(dialogDescription);
            }
            return new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setMessage(TextUtils.join("\n", lines))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // The progress dialog is removed by the result, the fallback or the timeout.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private void addInfoLine(List<String> lines, int format, String value) {
        if (!TextUtils.isEmpty(value)) {
            // The value is substituted into the format string resource.
            lines.add(getString(format, value));
        }
    }

    private static final class TrackDataCallback implements TrackDataLoader.LoadCallback {
        final Audioplayer_1586449783_36c9787b1d activity;
        final AudioItem item;

        TrackDataCallback(Audioplayer_1586449783_36c9787b1d activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackData trackData) {
            // The item travels with the callback because the loader reports only track data.
            onTrackDataLoaded(activity, item, trackData);
        }

        /**
         * An error does not end the wait on its own. It only sends a later null result to the
         * timeout path.
         */
        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 record the message. Other error codes are ignored.
            if (code == -3 || code == -1)
                activity.trackInfoError = message;
        }
    }

    private static final class TrackInfoCallback implements ResultCallback {
        final Audioplayer_1586449783_36c9787b1d activity;

        final AudioItem item;

        TrackInfoCallback(Audioplayer_1586449783_36c9787b1d activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            activity.removeDialog(3);
            // Stopping the timer keeps a failure toast from following the details.
            cancelTrackInfoTimeout(activity);
            activity.dialogTitle = item.title;
            // With no track info, artist, album and genre are blanked so that values from an earlier
            // dialog do not show.
            if (trackInfo != null) {
                activity.dialogArtist = trackInfo.artist;
                activity.dialogAlbum = trackInfo.album;
                activity.dialogGenre = trackInfo.genre;
            } else {
                activity.dialogArtist = "";
                activity.dialogAlbum = "";
                activity.dialogGenre = "";
            }
            activity.dialogComment = "";
            activity.dialogDescription = item.description;
            removeInfoDialog(activity);
            // Set before showDialog(2) is called.
            activity.showingTrackInfo = true;
            // Dropping the finished loader stops the next tap and onDestroy from cancelling it.
            forgetTrackDataLoader(activity);
            activity.showDialog(2);
        }
    }

    /**
     * This runs when the loader returns no data and no error was recorded, and it shows only the
     * item's title and description.
     */
    private static final class NoTrackDataFallback implements Runnable {
        final Audioplayer_1586449783_36c9787b1d activity;

        final AudioItem item;

        NoTrackDataFallback(Audioplayer_1586449783_36c9787b1d activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            cancelTrackInfoTimeout(activity);
            forgetTrackDataLoader(activity);

            activity.dialogTitle = item.title;
            activity.dialogArtist = "";
            activity.dialogAlbum = "";
            activity.dialogGenre = "";
            activity.dialogComment = "";
            activity.dialogDescription = item.description;
            // Dialog 2 is removed before the flag is set and the dialog shown, which forces a
            // rebuild from these blanked fields.
            removeInfoDialog(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * This ends the wait as failed. It runs after 10 s, or at once from onTrackDataLoaded when an
     * error was recorded.
     */
    private static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1586449783_36c9787b1d activity;

        TrackInfoTimeout(Audioplayer_1586449783_36c9787b1d activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only the progress dialog is removed here. The loader field stays set, so the next
            // tap or onDestroy still cancels it.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
