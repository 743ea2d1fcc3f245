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

import java.util.ArrayList;
import java.util.List;

public class Audioplayer_1586450014_62a3b949ff extends Activity {
    private static final String ID = "1586450014_62a3b949ff";
    private static final String FILENAME = ID + ".playlist";
    private static final String EXTRA_PREFIX = "com.bririvia.rajamziane.PlaylistManager.extra.";
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    // Set by $16 on the loader's thread, read by access$3300 on the same thread.
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean infoDialogRequested;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable timeout;
    private TrackDataLoader trackDataLoader;
    private RecyclerView trackList;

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

        if (Audioplayer_1586450014_62a3b949ff_PlaylistManager.getCurrentPlaylist() != null) {
            showPlaylist();
        } else {
            startService(Audioplayer_1586450014_62a3b949ff_PlaylistManager.createLoadIntent(this, FILENAME));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
        if (trackDataLoader != null) {
            trackDataLoader.cancel();
        }
        super.onDestroy();
    }

    private void showPlaylist() {
        trackList.setAdapter(new AudioItemAdapter(
                Audioplayer_1586450014_62a3b949ff_PlaylistManager.getCurrentPlaylist(), this::loadTrackInfo));
    }

    private void expandPlaylist() {
        Audioplayer_1586450014_62a3b949ff_PlaylistManager.setCurrentPlaylist(
                new Playlist(ID, getString(R.string.Audioplayer_1586450014_62a3b949ff_title)));
        Intent intent = new Intent(Audioplayer_1586450014_62a3b949ff_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1586450014_62a3b949ff_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audioplayer_1586450014_62a3b949ff_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audioplayer_1586450014_62a3b949ff_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586450014_62a3b949ff_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1586450014_62a3b949ff_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void loadTrackInfo(AudioItem item) {
        if (trackDataLoader != null) {
            trackDataLoader.cancel();
        }
        showDialog(3);
        handler.removeCallbacks(timeout);
        timeout = new Audioplayer_1586450014_62a3b949ff$19(this);
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
        errorMessage = null;
        trackDataLoader = new TrackDataLoader(item.path, new Audioplayer_1586450014_62a3b949ff$16(this, item));
        trackDataLoader.start();
    }

    // Called on the loader's thread.
    static void access$3300(Audioplayer_1586450014_62a3b949ff screen, AudioItem item, TrackData data) {
        if (data == null && screen.errorMessage != null) {
            screen.handler.removeCallbacks(screen.timeout);
            screen.handler.post(screen.timeout);
        } else if (data == null) {
            screen.handler.post(new Audioplayer_1586450014_62a3b949ff$18(screen, item));
        } else {
            data.postTrackInfo(new Audioplayer_1586450014_62a3b949ff$17(screen, item));
        }
    }

    static void access$5100(Audioplayer_1586450014_62a3b949ff screen) {
        screen.removeDialog(2);
    }

    static void access$5300(Audioplayer_1586450014_62a3b949ff screen) {
        screen.handler.removeCallbacks(screen.timeout);
    }

    static void access$5500(Audioplayer_1586450014_62a3b949ff screen) {
        screen.trackDataLoader = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2 && infoDialogRequested) {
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
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private void addInfoLine(List<String> lines, int format, String value) {
        if (!TextUtils.isEmpty(value)) {
            lines.add(getString(format, value));
        }
    }
}
