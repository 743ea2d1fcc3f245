/*
 * Shows one playlist in a list and, when a track is picked, that track's metadata in a dialog. On
 * create it registers a local broadcast receiver. If the playlist manager already holds a
 * playlist, it shows it; otherwise it starts the manager service to load one from FILENAME. A
 * not-loaded broadcast makes it ask the service to build the playlist from string-array resources
 * and save it, while the loaded and expanded broadcasts show it. Picking a track shows progress
 * dialog 3, arms a ten-second timeout and starts a TrackDataLoader thread. The result reaches the
 * main thread through the handler or TrackData and ends in info dialog 2, or in a toast after an
 * open or read error or the timeout.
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

public class Audioplayer_1586450014_62a3b949ff extends Activity {
    /**
     * Serves both as the playlist's id in expandPlaylist and as the stem of its file name, giving
     * 1586450014_62a3b949ff.playlist.
     */
    private static final String ID = "1586450014_62a3b949ff";
    private static final String FILENAME = ID + ".playlist";
    /**
     * Each extra sent with the expand intent is keyed by this prefix plus a name, such as
     * FILES_RES_ID.
     */
    private static final String EXTRA_PREFIX = "com.bririvia.rajamziane.PlaylistManager.extra.";
    /**
     * Ten seconds from showing dialog 3 until the timeout toast, unless a result cancels the
     * timeout first.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    // Set by TrackDataCallback on the loader's thread, read by onTrackDataLoaded on the same thread.
    String errorMessage;
    /**
     * The info fields are written on the main thread by TrackInfoCallback or NoTrackDataFallback
     * and read by onCreateDialog when it builds dialog 2.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Set to true by each result path just before showDialog(2); nothing in this class sets it
     * back to false.
     */
    boolean infoDialogRequested;

    /**
     * Bound to the main looper, so runnables posted from the loader thread run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending TrackInfoTimeout of the latest request, replaced on each new request.
     */
    private Runnable timeout;
    /**
     * The loader of the latest request; the result paths null it once they have shown dialog 2.
     */
    private TrackDataLoader trackDataLoader;
    private RecyclerView trackList;

    /**
     * Under the filter below, any action other than PLAYLIST_NOT_LOADED is LOADED or EXPANDED, and
     * both show the manager's current playlist.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((Audioplayer_1586450014_62a3b949ff_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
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
        setTitle(R.string.Audioplayer_1586450014_62a3b949ff_title);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));

        String prefix = Audioplayer_1586450014_62a3b949ff_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // The managers send their broadcasts in this category, which a filter must list to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The outcome of the load request arrives later as one of the three broadcasts registered
        // above.
        if (Audioplayer_1586450014_62a3b949ff_PlaylistManager.getCurrentPlaylist() != null) {
            showPlaylist();
        } else {
            startService(Audioplayer_1586450014_62a3b949ff_PlaylistManager.createLoadIntent(this, FILENAME));
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first means no broadcast reaches a destroyed screen; the null token drops
        // every pending timeout and fallback runnable.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
        if (trackDataLoader != null) {
            // Cancelling keeps the loader thread and TrackData from handing a late result to this
            // destroyed activity.
            trackDataLoader.cancel();
        }
        super.onDestroy();
    }

    private void showPlaylist() {
        // A new adapter is built on each call, and it gets loadTrackInfo as its item callback.
        trackList.setAdapter(new AudioItemAdapter(
                Audioplayer_1586450014_62a3b949ff_PlaylistManager.getCurrentPlaylist(), this::loadTrackInfo));
    }

    private void expandPlaylist() {
        // The empty playlist with this screen's id and title becomes current before the expand
        // request goes out.
        Audioplayer_1586450014_62a3b949ff_PlaylistManager.setCurrentPlaylist(
                new Playlist(ID, getString(R.string.Audioplayer_1586450014_62a3b949ff_title)));
        Intent intent = new Intent(Audioplayer_1586450014_62a3b949ff_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1586450014_62a3b949ff_PlaylistManager.class);
        // Only resource ids travel in the intent, not the array contents.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audioplayer_1586450014_62a3b949ff_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audioplayer_1586450014_62a3b949ff_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586450014_62a3b949ff_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1586450014_62a3b949ff_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", FILENAME);
        // Together with FILENAME, this asks for the expanded playlist to be saved to the same file
        // that onCreate loads from.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void loadTrackInfo(AudioItem item) {
        // Cancelling the earlier request first keeps its late result from replacing this track's
        // dialog.
        if (trackDataLoader != null) {
            trackDataLoader.cancel();
        }
        showDialog(3);
        // Dropping the earlier request's timeout leaves only one toast timer pending at a time.
        handler.removeCallbacks(timeout);
        timeout = new TrackInfoTimeout(this);
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
        // Cleared so that an error recorded for a previous track does not send this request down
        // the toast path.
        errorMessage = null;
        trackDataLoader = new TrackDataLoader(item.path, new TrackDataCallback(this, item));
        // Runs on its own thread; results come back through TrackDataCallback on that thread.
        trackDataLoader.start();
    }

    // Called on the loader's thread.
    static void onTrackDataLoaded(Audioplayer_1586450014_62a3b949ff screen, AudioItem item, TrackData data) {
        // There are three outcomes. An open or read error (codes -1 and -3) runs the timeout at
        // once, after removing the delayed copy so the toast shows only once. No data without an
        // error, as with code -2, shows the fallback dialog. Data goes to the main thread through
        // TrackData. Example: a path that setDataSource rejects gives -1, so the toast appears
        // right away instead of after ten seconds.
        if (data == null && screen.errorMessage != null) {
            screen.handler.removeCallbacks(screen.timeout);
            screen.handler.post(screen.timeout);
        } else if (data == null) {
            screen.handler.post(new NoTrackDataFallback(screen, item));
        } else {
            data.postTrackInfo(new TrackInfoCallback(screen, item));
        }
    }

    static void removeInfoDialog(Audioplayer_1586450014_62a3b949ff screen) {
        // removeDialog discards the cached dialog, so the next showDialog(2) calls onCreateDialog
        // again with the current info fields.
        screen.removeDialog(2);
    }

    static void cancelTrackInfoTimeout(Audioplayer_1586450014_62a3b949ff screen) {
        screen.handler.removeCallbacks(screen.timeout);
    }

    static void forgetTrackDataLoader(Audioplayer_1586450014_62a3b949ff screen) {
        // Keeps onDestroy and the next loadTrackInfo from cancelling a loader that has already
        // delivered.
        screen.trackDataLoader = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Without the flag, as in a new instance whose info fields are still null, id 2 falls
        // through to super.
        if (id == 2 && infoDialogRequested) {
            // Example: artist "A", an empty album, a null genre and description "D" give two
            // lines, the formatted artist line for A and then D; the dialog title is the item's
            // title.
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
        // The progress dialog shown while the loader runs; the result paths and the timeout remove
        // it.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * An empty or null value adds no line; format is a string resource that takes the value as its
     * argument.
     */
    private void addInfoLine(List<String> lines, int format, String value) {
        if (!TextUtils.isEmpty(value)) {
            lines.add(getString(format, value));
        }
    }

    /**
     * Forwards the loaded track data, together with the item it was requested for, to the activity.
     */
    private static final class TrackDataCallback implements TrackDataLoader.LoadCallback {
        final AudioItem audioItem;
        final Audioplayer_1586450014_62a3b949ff activity;

        TrackDataCallback(final Audioplayer_1586450014_62a3b949ff activity, final AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onLoaded(final TrackData trackData) {
            onTrackDataLoaded(this.activity, this.audioItem, trackData);
        }

        @Override
        public final void onError(final String message, final int code) {
            // Only codes -3 and -1 store the message as the activity's error; any other status is
            // ignored.
            if (code == -3 || code == -1) {
                // Stored for onTrackDataLoaded, which onLoaded calls right afterwards on the same
                // thread.
                this.activity.errorMessage = message;
            }
        }
    }

    /**
     * Fills the activity's info fields from the fetched track info, then shows dialog 2 in place of
     * dialog 3.
     */
    private static final class TrackInfoCallback implements ResultCallback {
        final AudioItem audioItem;
        final Audioplayer_1586450014_62a3b949ff activity;

        TrackInfoCallback(final Audioplayer_1586450014_62a3b949ff activity, final AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResult(final TrackInfo trackInfo) {
            // Removing dialog 3 and cancelling the timeout first keeps a later toast from
            // appearing over the info dialog.
            this.activity.removeDialog(3);
            cancelTrackInfoTimeout(this.activity);
            // The title and description come from the playlist item, not from the track's
            // metadata.
            this.activity.infoTitle = this.audioItem.title;
            // A null result blanks artist, album and genre, so values from a previously shown track
            // are not displayed.
            if (trackInfo != null) {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            }
            else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            this.activity.infoComment = "";
            this.activity.infoDescription = this.audioItem.description;
            removeInfoDialog(this.activity);
            // The flag is set before showDialog(2) is called.
            this.activity.infoDialogRequested = true;
            forgetTrackDataLoader(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Fallback with no track info: dismisses dialog 3 and shows dialog 2 with only the item's title
     * and description, other fields blank.
     */
    private static final class NoTrackDataFallback implements Runnable {
        final AudioItem audioItem;
        final Audioplayer_1586450014_62a3b949ff activity;

        NoTrackDataFallback(final Audioplayer_1586450014_62a3b949ff activity, final AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // Follows the same order as TrackInfoCallback: dismiss the progress dialog, cancel the
            // timeout, then refill the fields and rebuild dialog 2.
            this.activity.removeDialog(3);
            cancelTrackInfoTimeout(this.activity);
            forgetTrackDataLoader(this.activity);
            this.activity.infoTitle = this.audioItem.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoDescription = this.audioItem.description;
            removeInfoDialog(this.activity);
            this.activity.infoDialogRequested = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Shows only a toast. It runs after TRACK_INFO_TIMEOUT_MILLIS, or at once when
     * onTrackDataLoaded sees a stored error.
     */
    private static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1586450014_62a3b949ff activity;

        TrackInfoTimeout(final Audioplayer_1586450014_62a3b949ff activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // Dialog 3 is removed first so the message is not hidden behind it.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
