/*
 * Plays one playlist at a time in a started service. play stores the playlist and start index in
 * static fields and starts the service. Each start command releases any player and prepares the
 * track at that index asynchronously, and playback begins once it is prepared. When a track ends,
 * the index moves on and the next track is prepared. The service stops itself when the index runs
 * past the list, on an error, or after the current track when stopAfterTrack is set.
 */
package com.bririvia.rajamziane;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer, going on to the next track at the end of
 * each. The PlaylistManagers call the two static hooks from their worker threads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Volatile because the static hooks write these from other threads while the main thread reads
     * them.
     */
    private static volatile Playlist playlist;
    private static volatile int index;
    private static volatile boolean stopAfterTrack;

    private MediaPlayer player;

    public static void play(Context context, Playlist playlist, int index) {
        AudioService.playlist = playlist;
        AudioService.index = index;
        stopAfterTrack = false;
        context.startService(new Intent(context, AudioService.class));
    }

    /**
     * A newly loaded copy of the playlist being played takes its place.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        Playlist playing = playlist;
        // Only a playlist with the same non-null id replaces the one playing. The index is kept,
        // so playback continues at the same position in the new copy.
        if (loaded != null && playing != null && loaded.id != null && loaded.id.equals(playing.id)) {
            playlist = loaded;
        }
    }

    /**
     * The playlist being played is about to be replaced, so playback stops after this track.
     */
    static void onPlaylistExpanded(Playlist original) {
        // Compares identity, not id, so only the exact object being played sets the stop.
        if (original != null && original == playlist) {
            stopAfterTrack = true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        playCurrentTrack();
        return Service.START_NOT_STICKY;
    }

    private void playCurrentTrack() {
        releasePlayer();
        Playlist current = playlist;
        // Running past the last track lands here, which is how playback ends after the final
        // track.
        if (current == null || index < 0 || index >= current.items.size()) {
            stopSelf();
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(current.items.get(index).path);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releasePlayer();
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (stopAfterTrack) {
            releasePlayer();
            stopSelf();
            return;
        }
        index++;
        playCurrentTrack();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releasePlayer();
        stopSelf();
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
