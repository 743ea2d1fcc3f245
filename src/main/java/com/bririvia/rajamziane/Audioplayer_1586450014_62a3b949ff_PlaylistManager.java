/*
 * Loads, expands and saves a Playlist in a background IntentService, which handles queued requests
 * one at a time on a worker thread. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so other components can poll progress through the static readStatus helpers
 * without a reference to the service. Outcomes go out as local broadcasts. LOAD stores its result
 * in a static current playlist. EXPAND reads that playlist as its base and replaces it, and SAVE
 * writes it out, so both need a prior load or setCurrentPlaylist. CANCEL is caught in
 * onStartCommand on the main thread, which raises a flag and cancels the active loader or builder;
 * onHandleIntent checks these after its work.
 */
package com.bririvia.rajamziane;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586450014_62a3b949ff_PlaylistManager extends IntentService {

    /**
     * Request actions that onHandleIntent dispatches on; an intent with any other action is
     * ignored there.
     */
    private static final String ACTION_LOAD = "com.bririvia.rajamziane.Audioplayer_1586450014_62a3b949ff.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.bririvia.rajamziane.Audioplayer_1586450014_62a3b949ff.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.bririvia.rajamziane.Audioplayer_1586450014_62a3b949ff.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.bririvia.rajamziane.Audioplayer_1586450014_62a3b949ff.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.bririvia.rajamziane.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.bririvia.rajamziane.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.bririvia.rajamziane.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.bririvia.rajamziane.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.bririvia.rajamziane.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.bririvia.rajamziane.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.bririvia.rajamziane.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Result actions are sent through LocalBroadcastManager, so receivers must register with the
     * local manager of this app process to get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.bririvia.rajamziane.Audioplayer_1586450014_62a3b949ff.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.bririvia.rajamziane.Audioplayer_1586450014_62a3b949ff.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.bririvia.rajamziane.Audioplayer_1586450014_62a3b949ff.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.bririvia.rajamziane.Audioplayer_1586450014_62a3b949ff.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.bririvia.rajamziane.Audioplayer_1586450014_62a3b949ff.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID =
            "com.bririvia.rajamziane.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.bririvia.rajamziane.PlaylistManager.extra.STATUS";

    /**
     * The only key written to this preferences file is "STATUS", holding a PlaylistStatus constant
     * name.
     */
    private static final String PREFS_NAME =
            "com.bririvia.rajamziane.Audioplayer_1586450014_62a3b949ff.PlaylistManager";

    /**
     * Static, so the playlist outlives each service instance. LOAD and EXPAND write it on the
     * worker thread; getCurrentPlaylist and setCurrentPlaylist read and write it from other code.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a CANCEL intent and never reset, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any stored copy is
     * accepted. The one-day default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1586450014_62a3b949ff_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable or cancelled, and sets FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING to match. If open reports cancelled or failed without
     * throwing, no status is set here and LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
        Playlist playlist = null;
        // Stored in the shared field before open, so onStartCommand or onDestroy can mark it
        // CANCELLED while it reads.
        playlistStorage = new Playlist.PlaylistLoader();
        if(playlistStorage != null){
            PlaylistStatus finalStatus;
            try {
                long nowMillisecs = System.currentTimeMillis();
                playlistStorage.open(this, filename);
                if(!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long ageMillisecs = nowMillisecs - playlistStorage.timestamp;
                    // Accepted when staleness checks are off, or when the file's age lies in
                    // 0..max. Example: max 86400000 with a timestamp 3600000 ms old gives age
                    // 3600000, which is accepted as FRESH. A timestamp in the future gives a
                    // negative age, which counts as STALE.
                    if ((maxAgeMillisecs <= 0) || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        finalStatus = PlaylistStatus.STALE;
                        setStatus(finalStatus);
                    }
                }
            } catch (FileNotFoundException e) {
                finalStatus = PlaylistStatus.NOT_FOUND;
                setStatus(finalStatus);
            } catch (IOException e) {
                e.printStackTrace();
                finalStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(finalStatus);
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when no status was ever saved. valueOf throws IllegalArgumentException if the
     * stored text is not a constant name; saveStatus writes only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")){
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Each action and broadcast action string above starts with this text; the extra keys do not.
     */
    public static String getActionPrefix() {
        return "com.bririvia.rajamziane.Audioplayer_1586450014_62a3b949ff.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING without passing
     * through SAVING. On success the status moves SAVING then SAVED and the saved broadcast is
     * sent. An IOException ends in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename){
        boolean savingError = false;

        if((playlist == null) || (filename == null) || ("".equals(filename))){
            savingError = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Held in the shared field; onDestroy does not cancel the loader while status is
            // SAVING.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if(playlistStorage == null){
                return;
            } else {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    savingError = true;
                }
            }
        }

        if(savingError){
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each status change in this class goes through here, which keeps the field and the persisted
     * value in step.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Sent only after save returns without an exception and the status is SAVED.
     */
    private void sendSavedBroadcast(String filename){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reflects the last persisted status, not whether the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Like isLoadingOrExpanding, this counts EXPANDING as busy because an expand may be followed
     * by a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void saveStatus(String key, PlaylistStatus status){
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the status is on disk
                // before the matching broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell ERROR_LOADING, CANCELLED_LOADING,
     * ERROR_EXPANDING, CANCELLED_EXPANDING and ERROR_SAVING apart. Filename and playlist id are
     * added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null){
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null){
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * IntentService needs a no-argument constructor; the name labels its worker thread.
     */
    public Audioplayer_1586450014_62a3b949ff_PlaylistManager() {
        super("Audioplayer_1586450014_62a3b949ff_PlaylistManager");
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Each broadcast send uses this manager, which is ready because Android runs onCreate
        // before onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // The loader is left alone while saving; otherwise a pending or running load is marked
        // CANCELLED. A pending or running builder is cancelled in every case.
        if(status != PlaylistStatus.SAVING) {
            if (playlistStorage != null) {
                if (playlistStorage.isPending() || playlistStorage.isRunning()) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if(playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if(intent != null){
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOAD
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns off the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                if((filename == null) || ("".equals(filename))){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading, so a cancel that arrives during open ends as
                // CANCELLED_LOADING even if a playlist was read, replacing FRESH.
                if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // EXTRA_STATUS says why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if open
                // stopped without throwing.
                if(playlist==null){
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so a receiver that calls getCurrentPlaylist
                        // gets the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistBase = currentPlaylist;
                // With no current playlist there is nothing to expand; the error broadcast carries
                // neither filename nor id.
                if(playlistBase == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String playlistId = playlistBase.id;
                // The four array resource ids default to 0 when missing, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Save only when the flag is set and the filename is not empty. A null filename
                // passes this test, and savePlaylist then ends in ERROR_SAVING.
                final boolean saveAfterExpanding = ((!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist newPlaylist = null;
                if(cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistBase.id);
                    return;
                }else{
                    Resources res = getResources();
                    if(res != null) {
                        // Stored in the field before tracks are added, so a CANCEL on the main
                        // thread can call cancel() on it during the build.
                        playlistBuilder = new Playlist.PlaylistBuilder(playlistBase.id, playlistBase.title);
                        if (playlistBuilder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = playlistBuilder;
                            // Copies the playlist's details so the expanded playlist keeps its
                            // description, artwork, artist and genre.
                            builder.description = playlistBase.description;
                            builder.artwork = playlistBase.artwork;
                            builder.artist = playlistBase.artist;
                            builder.genre = playlistBase.genre;
                            newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after building, so a cancel during the build discards newPlaylist and
                // leaves currentPlaylist as the base.
                if(playlistBuilder != null) {
                    if (playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                }
                if(newPlaylist != null) {
                    // When a save follows, the status moves on to SAVING and then SAVED or
                    // ERROR_SAVING, so a receiver that reads status after the expanded broadcast
                    // may see those instead.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistBase);
                    if(newPlaylist != null){
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if(saveAfterExpanding){
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audioplayer_1586450014_62a3b949ff_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
