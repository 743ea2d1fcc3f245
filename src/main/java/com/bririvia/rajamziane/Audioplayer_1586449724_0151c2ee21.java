/*
 * A screen for one fixed playlist. On create it registers for the playlist manager's broadcasts,
 * then either shows the manager's current playlist or asks the manager to load it from FILENAME.
 * If the load reports no playlist, the screen makes an empty one and asks the manager to expand it
 * from string-array resources and save it; the other broadcasts just redraw the list. A long tap
 * on a track shows progress dialog 3, arms a ten-second timeout and starts a TrackDataLoader. Its
 * result reaches the nested callbacks, which replace dialog 3 with info dialog 2, while the
 * timeout shows a toast instead.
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

public class Audioplayer_1586449724_0151c2ee21 extends Activity {
    private static final String ID = "1586449724_0151c2ee21";
    private static final String FILENAME = ID + ".playlist";
    private static final String EXTRA_PREFIX = "com.bririvia.rajamziane.PlaylistManager.extra.";
    /**
     * After this delay TrackInfoTimeout closes the progress dialog if no result has removed it
     * first.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    // Set by TrackDataCallback on the loader's thread, read by onTrackDataLoaded on the same thread.
    String trackErrorMessage;
    /**
     * onCreateDialog reads these for dialog 2, and both callbacks that show it set each of them
     * first.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean infoAvailable;

    /**
     * Bound to the main looper, so runnables posted from the loader's thread touch dialogs on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending timeout, kept so that a result arriving first, or a new tap, can remove it.
     */
    private Runnable timeout;
    /**
     * The running lookup, kept so that a new tap or onDestroy can cancel it.
     */
    private TrackDataLoader trackDataLoader;
    private RecyclerView trackList;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only PLAYLIST_NOT_LOADED leads to expansion; LOADED and EXPANDED both redraw the
            // list from the manager's current playlist.
            if ((Audioplayer_1586449724_0151c2ee21_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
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
        setTitle(R.string.Audioplayer_1586449724_0151c2ee21_title);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));

        String prefix = Audioplayer_1586449724_0151c2ee21_PlaylistManager.getPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // The managers send their broadcasts in this category, which a filter must list to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below starts, so its result broadcast cannot arrive
        // while nothing is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        if (Audioplayer_1586449724_0151c2ee21_PlaylistManager.getCurrentPlaylist() != null) {
            showPlaylist();
        } else {
            startService(Audioplayer_1586449724_0151c2ee21_PlaylistManager.createLoadIntent(this, FILENAME));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Passing null removes every pending runnable, so no queued timeout or fallback runs after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (trackDataLoader != null) {
            trackDataLoader.cancel();
        }
        super.onDestroy();
    }

    private void showPlaylist() {
        // A new adapter is made each time, so the list shows whichever Playlist object the manager
        // holds now. Long taps go to loadTrackInfo.
        trackList.setAdapter(new AudioItemAdapter(
                Audioplayer_1586449724_0151c2ee21_PlaylistManager.getCurrentPlaylist(), this::loadTrackInfo));
    }

    private void expandPlaylist() {
        // An empty playlist carrying this screen's ID becomes current first. The expand request
        // then names the file, title, description and track-type arrays, plus FILENAME, with
        // SAVE_AFTER_EXPANDING set.
        Audioplayer_1586449724_0151c2ee21_PlaylistManager.setCurrentPlaylist(
                new Playlist(ID, getString(R.string.Audioplayer_1586449724_0151c2ee21_title)));
        Intent intent = new Intent(Audioplayer_1586449724_0151c2ee21_PlaylistManager.getPrefix() + "action.EXPAND",
                null, this, Audioplayer_1586449724_0151c2ee21_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audioplayer_1586449724_0151c2ee21_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audioplayer_1586449724_0151c2ee21_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586449724_0151c2ee21_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1586449724_0151c2ee21_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void loadTrackInfo(AudioItem item) {
        if (trackDataLoader != null) {
            trackDataLoader.cancel();
        }
        showDialog(3);
        // The old timeout is removed before a new one is armed, so a quick second tap cannot have
        // the first tap's ten seconds close the new progress dialog.
        handler.removeCallbacks(timeout);
        timeout = new TrackInfoTimeout(this);
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
        // Cleared so an error message from an earlier track cannot send this lookup down the
        // timeout path.
        trackErrorMessage = null;
        trackDataLoader = new TrackDataLoader(item.path, new TrackDataCallback(this, item));
        trackDataLoader.start();
    }

    // Called on the loader's thread.
    static void onTrackDataLoaded(Audioplayer_1586449724_0151c2ee21 screen, AudioItem item, TrackData data) {
        // There are three outcomes. With no data and a stored error message, the timeout runs at
        // once and shows the toast. With no data and no message, the item's own title and
        // description are shown. With data, the info goes through postTrackInfo to
        // TrackInfoCallback.
        if (data == null && screen.trackErrorMessage != null) {
            // The delayed copy is removed before an immediate one is posted, so the toast appears
            // only once.
            screen.handler.removeCallbacks(screen.timeout);
            screen.handler.post(screen.timeout);
        } else if (data == null) {
            screen.handler.post(new NoTrackDataFallback(screen, item));
        } else {
            data.postTrackInfo(new TrackInfoCallback(screen, item));
        }
    }

    static void removeInfoDialog(Audioplayer_1586449724_0151c2ee21 screen) {
        // Removing dialog 2 makes the next showDialog(2) call onCreateDialog again, so it reads
        // the new info fields instead of reusing a dialog built earlier.
        screen.removeDialog(2);
    }

    static void cancelTrackInfoTimeout(Audioplayer_1586449724_0151c2ee21 screen) {
        screen.handler.removeCallbacks(screen.timeout);
    }

    static void forgetTrackDataLoader(Audioplayer_1586449724_0151c2ee21 screen) {
        screen.trackDataLoader = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Artist, album and genre lines are added only when non-empty, each formatted with its
        // string resource. The description is added as it is, and the item title becomes the
        // dialog title.
        if (id == 2 && infoAvailable) {
            List<String> lines = new ArrayList<>();
            addInfoLine(lines, R.string.track_artist, infoArtist);
            addInfoLine(lines, R.string.track_album, infoAlbum);
            addInfoLine(lines, R.string.track_genre, infoGenre);
            if (!TextUtils.isEmpty(infoDescription)) {
                lines.add(infoDescription);
            }
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(TextUtils.join("\n", lines))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            // Dialog 3 is the loading indicator that stays up until a callback or the timeout
            // removes it.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private void addInfoLine(List<String> lines, int format, String value) {
        // Null or empty values are skipped, so cleared fields add no blank lines.
        if (!TextUtils.isEmpty(value)) {
            lines.add(getString(format, value));
        }
    }

    /**
     * Receives the track data loaded for an item.
     */
    private static final class TrackDataCallback implements TrackDataLoader.LoadCallback {
        final Audioplayer_1586449724_0151c2ee21 activity;
        final AudioItem item;

        TrackDataCallback(final Audioplayer_1586449724_0151c2ee21 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onError(final String message, final int code) {
            // Only codes -1 and -3 store the message in trackErrorMessage. All other codes are
            // ignored.
            if (code == -1 || code == -3) {
                // The message is only recorded here; onTrackDataLoaded acts on it if the data then
                // arrives as null.
                this.activity.trackErrorMessage = message;
            }
        }

        @Override
        public void onLoaded(final TrackData trackData) {
            onTrackDataLoaded(this.activity, this.item, trackData);
        }
    }

    /**
     * Fills the info fields for the item and shows dialog 2, replacing dialog 3.
     */
    private static final class TrackInfoCallback implements ResultCallback {
        final Audioplayer_1586449724_0151c2ee21 activity;
        final AudioItem item;

        TrackInfoCallback(final Audioplayer_1586449724_0151c2ee21 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(final TrackInfo trackInfo) {
            // The progress dialog goes and the timeout is cancelled first, so no toast follows a
            // successful lookup.
            this.activity.removeDialog(3);
            cancelTrackInfoTimeout(this.activity);
            // Title and description always come from the item, never from trackInfo.
            this.activity.infoTitle = this.item.title;
            if (trackInfo != null) {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            }
            else {
                // With no trackInfo, these fields are cleared so values from an earlier track do not
                // show.
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            removeInfoDialog(this.activity);
            // Set before showDialog so the dialog finds the info ready.
            this.activity.infoAvailable = true;
            // Dropping the reference means that onDestroy and the next tap no longer cancel this
            // finished loader.
            forgetTrackDataLoader(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description. Artist, album, genre and comment are
     * cleared.
     */
    private static final class NoTrackDataFallback implements Runnable {
        final Audioplayer_1586449724_0151c2ee21 activity;
        final AudioItem item;

        NoTrackDataFallback(final Audioplayer_1586449724_0151c2ee21 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Same teardown as TrackInfoCallback, so that only the info dialog follows.
            this.activity.removeDialog(3);
            cancelTrackInfoTimeout(this.activity);
            forgetTrackDataLoader(this.activity);
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            removeInfoDialog(this.activity);
            // Set before showDialog so the dialog finds the info ready.
            this.activity.infoAvailable = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and reports that no track info could be obtained.
     */
    private static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1586449724_0151c2ee21 activity;

        TrackInfoTimeout(final Audioplayer_1586449724_0151c2ee21 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Runs after the delay, or at once when the loader reported an error and no data.
            // Either way the result is a toast and no info dialog.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
