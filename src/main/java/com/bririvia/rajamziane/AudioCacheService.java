/*
 * Runs an Android service that keeps an AudioCacheMap of audio items keyed by source URI,
 * downloads items through the FileDownloader service, and saves and loads that map through the
 * AudioCacheSaver and AudioCacheLoader services. Requests arrive as start intents handled by
 * onStartCommand or as direct calls from clients bound through LocalBinder, and replies from the
 * helper services come back as local broadcasts caught by the four inner receivers registered in
 * onCreate. Those receivers update the current map, the pendingDownloads set, the activeDownloads
 * counter and the loadingFilename and savingFilename guards, then re-broadcast outcomes as
 * AudioCache.broadcast actions. currentFilename picks which map is current, and a static
 * filename-to-map table lets maps outlive one service instance. A foreground notification goes up
 * when a download starts and comes down, after unsaved changes are saved, once the count of active
 * downloads is back to zero.
 */
package com.bririvia.rajamziane;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * The same id is given to startForeground and to the progress updates in
     * FileDownloaderReceiver, so progress replaces the foreground notification in place instead of
     * adding a second one.
     */
    private final static int NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Size argument passed to the constructor of every AudioCacheMap this service creates, both at
     * field initialization, in onCreate and in switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in progress, or "" when none; it drops a second save of the
     * same file and is matched against the saver's replies so stale ones are ignored.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose plain load is in progress, or "" when none; startLoading refuses a
     * repeat request while it is set, and AudioCacheLoaderReceiver clears it when that load ends.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // One cache per filename, shared by all instances of this service.
    private static Map<String, AudioCacheMap> caches;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCache.AudioCacheStatusListener clientListener;

    /**
     * Filename the current map belongs to; SAVE_CACHE and LOAD_CACHE fall back to it, and every
     * download is tagged with it so the replies can be matched to the map that asked.
     */
    private String currentFilename = "";
    /**
     * A load waiting for a save to finish; AudioCacheSaverReceiver starts it after any save
     * outcome it accepts, and startLoading clears it once that file is requested.
     */
    private String queuedLoadFilename = "";
    /**
     * URIs whose download this instance requested or saw begin; it is set back to null whenever it
     * empties, so readers must check for null, as isDownloading does.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads that raised the foreground notification; each end of one lowers it, and
     * values below zero are clamped back to zero before the foreground state is dropped.
     */
    private int activeDownloads;
 
    /**
     * Wall-clock millis of the last change to the items; compared with lastSavedTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Set when a save request is sent, and copied to lastSavedTime only if that same save reports
     * SAVED.
     */
    private long savingStartTime;

    /**
     * Called by the map after it tries to delete an item's file: success becomes a DELETED
     * broadcast, failure an ERROR broadcast carrying a localized message with the URI.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = (fileName, uri, status) -> {
        if (status) {
            broadcastDeleted(fileName, uri);
        } else {
            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, uri));
        }
    };
    /**
     * Built at construction so the field is usable at once; onCreate replaces it if it is null or
     * the shared EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
    /**
     * Attached to whichever map is current so every item status change marks the cache as changed,
     * is broadcast to the app, and reaches a client listener when one is set.
     */
    private AudioCache.AudioCacheStatusListener cacheStatusListener = (String fileName, CacheItem.CacheItemStatus status) -> {
        lastChangeTime = System.currentTimeMillis(); // can include "ERROR" & "CANCELLED".
        broadcastStatusChange(fileName, status);
        if (clientListener != null) {
            clientListener.onStatusChanged(fileName, status);
        }
    };
    /**
     * In-process broadcaster set in onCreate; every broadcast method and receiver registration
     * goes through it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    public AudioCacheService() {
        super();
    }


    /**
     * Hands in-process clients this service object itself through LocalBinder, so they call the
     * AudioCache methods directly instead of sending intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when a client binds again
     * after all had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the notification channel, makes sure a current map exists with the status listener
     * attached, and registers the receivers for the helper services' replies.
     */
    @Override
    public void onCreate() {
        // create the notification channels
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkUtils gets the application context here, before startDownload and deleteDownload
        // call NetworkUtils.isAvailable.
        NetworkUtils.setContext(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0; the id "audio_cache" must match the
        // one passed to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int notificationImportance = NotificationManager.IMPORTANCE_LOW;

            String appName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", appName, notificationImportance);
            // Low importance with no badge, lights, vibration or lock-screen content keeps the
            // download notification silent and hidden on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map replaced by onDestroy (set to null) or the shared EMPTY placeholder must not
        // become current, so a fresh map is built instead.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
        // Without this listener, item changes would not move lastChangeTime, and saveIfChanged
        // would skip saving them.
        cache.statusListener = cacheStatusListener;

        // register BroadcastReceivers that come from components in this package.
        if (downloaderReceiver == null) {
            // Each receiver is registered only when its field is null, so a second onCreate on the
            // same object cannot register a duplicate; onDestroy unregisters and nulls them.
            IntentFilter filter = new IntentFilter("com.bririvia.rajamziane.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bririvia.rajamziane.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bririvia.rajamziane.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bririvia.rajamziane.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bririvia.rajamziane.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bririvia.rajamziane.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bririvia.rajamziane.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bririvia.rajamziane.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Starting with no save recorded lets the first startSaving for any file go through.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bririvia.rajamziane.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bririvia.rajamziane.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bririvia.rajamziane.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bririvia.rajamziane.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Starting with no load recorded lets the first startLoading for any file go through.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bririvia.rajamziane.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bririvia.rajamziane.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bririvia.rajamziane.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }


    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Each call counts one more active download; startForeground with the same id just updates the
     * one notification that is already showing.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;

        startForeground(NOTIFICATION_ID, notification);
    }


    /**
     * Dispatches on the intent's action; START and SET_ITEM do no work beyond getting the service
     * started, and unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.bririvia.rajamziane.AudioCache.action.START")) {

        } else if (action.equals("com.bririvia.rajamziane.AudioCache.action.SAVE_CACHE")) {
            // check the ONLY_IF_CHANGED extra
            String filename = intent.getStringExtra("com.bririvia.rajamziane.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFilename; if that is empty
            // too, startSaving returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.bririvia.rajamziane.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when nothing changed since the start of the last save
            // that reported SAVED.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                // Without ONLY_IF_CHANGED the save is always requested, though startSaving still
                // drops it while the same file is being saved.
                saveFile(filename);
            }

        } else if (action.equals("com.bririvia.rajamziane.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bririvia.rajamziane.extra.FILENAME");
            // Same fallback as SAVE_CACHE; startLoading ignores an empty name or the file already
            // loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoading(filename);

        } else if (action.equals("com.bririvia.rajamziane.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.bririvia.rajamziane.AudioCache.action.DOWNLOAD")) {
            // The PendingIntent is passed along with the download so it can be sent once the file
            // has arrived, if AUTOPLAY is true.
            String from = intent.getStringExtra("com.bririvia.rajamziane.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bririvia.rajamziane.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bririvia.rajamziane.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.bririvia.rajamziane.extra.AUTOPLAY_INTENT");
            startDownload(from, overwrite, autoplay, playIntent);

        } else if (action.equals("com.bririvia.rajamziane.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.bririvia.rajamziane.extra.FROM_URI");
            // Removes the downloaded file of the item named by FROM_URI; the outcome is reported
            // by broadcast, not by the return value here.
            deleteDownload(from);

        }

        // START_NOT_STICKY keeps Android from re-creating the service after it is killed unless a
        // new start intent arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered before the final save, so the saver's reply to that save is not
     * handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of the current map if anything changed since the last confirmed save.
        saveIfChanged();

        if (cache != null) {
            // Detaching the listeners stops a map that is still registered in the static table
            // from calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();

    }

    /**
     * Puts an AudioCacheMap on the static list of managers so the activities in this app can make use of it.
     * A null map removes the entry for the filename.
     */
    public static void putCache(String filename, AudioCacheMap updatedCache) {
        // The static table is shared by every instance of the service and created lazily as a
        // ConcurrentHashMap; an empty or null filename leaves it untouched.
        if (filename == null || filename.length() == 0 ) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (updatedCache == null) {
            caches.remove(filename);
        } else {
            caches.put(filename, updatedCache);
        }
    }

    /**
     * Returns an AudioCacheMap for the statically managed caches.
     * See putCache().
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty name or before any map was ever registered, so callers treat
        // null as "not cached yet".
        if (filename == null || filename.length() == 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * Records in the private "AudioCacheService" preferences that this file should not be merged
     * again; loadAndMerge reads the same "notfound_" key to skip it. apply() writes in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor prefsEdit = prefs.edit();
        if (prefsEdit == null) {
            return;
        }
        prefsEdit.putBoolean("notfound_" + filename, true);
        prefsEdit.apply();
    }

    /**
     * Example: with "a.json" current and nothing registered for "b.json", switchCache("b.json",
     * false) builds an empty map, registers it, asks the loader for "b.json" and makes "b.json"
     * current. With a map already registered for "b.json", that map becomes current and, if load
     * is true, absorbs the items of the old current map.
     */
    private void switchCache(String filename, boolean load) {
        AudioCacheMap switchedCache = getCache(filename);
        // With no map registered for the filename, a fresh empty map replaces the current one and
        // a load from disk is started. With load true, the previous map's items are merged into
        // the fresh map, as into a registered one.
        if (switchedCache == null) {
            // Load a new cache for this filename.
            AudioCacheMap previousCache = cache;
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            // Merging only when load is true: selectFile passes true when no file was current yet,
            // so items gathered before any file was chosen are kept.
            if (load && previousCache != null) {
                cache.mergeFrom(previousCache);
            }
            // Registering the fresh map under the name lets a later switchCache for the same file
            // find it with getCache instead of making yet another map.
            putCache(filename, cache);
            startLoading(filename);
        } else {
            // A registered map may have had its listeners removed by an earlier onDestroy, so both
            // are attached again before it becomes current.
            switchedCache.deleteListener = deleteListener;
            switchedCache.statusListener = cacheStatusListener;

            // The identity check keeps a map from being merged into itself.
            if (load && cache != null && switchedCache != cache) {
                switchedCache.mergeFrom(cache);
            }

            cache = switchedCache;
        }
        currentFilename = filename;
    }

    /**
     * The saver intent carries only the filename; the map to save is reachable through
     * getCache(filename) because it is registered just before the request is sent.
     */
    private void startSaving(String filename, AudioCacheMap itemsToSave) {
        if (filename == null || filename.length() == 0 || itemsToSave == null) {
            return;
        }
        // One save per file at a time: a request for the file already being saved is dropped.
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        putCache(filename, itemsToSave);
        saveIntent.putExtra("com.bririvia.rajamziane.extra.FILENAME", filename);
        savingFilename = filename;
        // Recorded before the save starts so that changes made while it runs are newer than the
        // saved time and still count as unsaved.
        savingStartTime = System.currentTimeMillis();
        // Started as a foreground service, so it can run from the background on Android 8.0 and
        // later.
        ContextCompat.startForegroundService(this, saveIntent);

    }
    private void saveFile(String filename) {

        // Saves the current map under the given name, whichever file it belongs to.
        startSaving(filename, cache);
    }

    /**
     * Loads items from the file on the AudioCacheService's filesystem.
     */
    final void startLoading(String filename) {
        // A repeated request for the file already being loaded is dropped. loadingFilename is
        // cleared by a plain LOADED for that file, whether or not it is still current, and by
        // CANCELLED, FILE_NOT_FOUND or ERROR.
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename)) {
            // Nothing is sent for an empty name or a load already in progress.
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.bririvia.rajamziane.extra.FILENAME", filename);
        loadingFilename = filename;
        // Started as a plain service; the reply arrives as an AudioCacheLoader broadcast handled
        // by AudioCacheLoaderReceiver.
        startService(loadIntent);
        // Requesting the queued file here also satisfies the queue, so the saver receiver won't
        // request it a second time.
        if (filename.equals(queuedLoadFilename)) {
            queuedLoadFilename = "";
        }

    }

    /**
     * Used by onDestroy and by the end of the last active download, so changes are written before
     * the service can be stopped.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * lastChangeTime is set by every status change, including ERROR and CANCELLED, and by loads
     * and merges. lastSavedTime is set to the time a save began when the saver reports SAVED for
     * the file being saved. All are wall-clock millisecond values.
     */
    private boolean hasUnsavedChanges() {
        // Example: a change at 1000 and a save starting at 1200 that reports SAVED give
        // lastSavedTime 1200, so this returns false; another change at 1300 makes it true again.
        return lastChangeTime > lastSavedTime;
    }


    //
    // {@code AudioCache} related code; not {@code Service} methods.
    //

    /**
     * Returns the absolute path to the audio cache's local storage (uses AudioCacheMap).
     * Items may not be downloaded.
     */
    @Override
    public final String getCacheDirectory() {
        // After onDestroy the map is null, so the AudioCache accessors here and below return empty
        // or false defaults instead of throwing.
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * The setters below pass straight through to the current map, which fires cacheStatusListener
     * for status changes; they do nothing once the map is null.
     */
    @Override
    public final void setAvailable(String fromUri, boolean available) {
        if (cache != null) {
            cache.setAvailable(fromUri, available);
        }

    }
    @Override
    public final void setStatus(String fromUri, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }
    @Override
    public final void setStatusWithProgress(String fromUri, int progress, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    /**
     * Every AudioCache broadcast carries CATEGORY_DEFAULT and goes through the local broadcast
     * manager, so only receivers inside this app process see them.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bririvia.rajamziane.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Sent when a download finished, or when the updater recorded one for another file, with the
     * source URI and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bririvia.rajamziane.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent from cacheStatusListener for every item status change; the status travels as the enum
     * constant's name.
     */
    void broadcastStatusChange(String fromUri, CacheItem.CacheItemStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bririvia.rajamziane.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for both deletion paths: the map's delete listener and the FileDeleteTask started by
     * deleteDownload.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bririvia.rajamziane.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for cancelled saves and loads; the filename lets listeners tell which file was
     * affected.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bririvia.rajamziane.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Generic error with no message, used for failed saves, failed loads, missing files and
     * downloads that failed without a message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bririvia.rajamziane.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.FILE", "");

        localBroadcastManager.sendBroadcast(broadcastIntent);

    }
    /**
     * Tells listeners that a requested download was skipped because a ready copy is already on
     * disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bririvia.rajamziane.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Error carrying a readable message and the URI of the item it concerns.
     */
    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bririvia.rajamziane.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.FILE", uri);

        localBroadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Sent only after the saver confirms the save of the file this instance was waiting for.
     */
    void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bririvia.rajamziane.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Loads items from the file on the AudioCacheService filesystem and adds them to the current collection.
     * Delete the file from storage if it is loaded successfully.
     */
    public final void loadAndMerge(String sourceFile) {
        // Asks the loader to read another file and fold its items into the current map; the reply
        // is handled in the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver.
        if (sourceFile.length() <= 0) {
            return;
        }
        boolean loadedBefore = false;
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The flag is set both when the file was not found and after a successful merge, so
            // either way the file is not requested again.
            loadedBefore = prefs.getBoolean("notfound_" + sourceFile, false);
        }
        // Merging the current file into itself is skipped.
        if (loadedBefore || sourceFile.equals(currentFilename)) {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.bririvia.rajamziane.extra.FILENAME", sourceFile);
        loadIntent.putExtra("com.bririvia.rajamziane.extra.MERGE_AND_DELETE", true);
        startService(loadIntent);

    }
    /**
     * Example: with "a" current, selectFile("b") registers and saves "a", then switchCache("b",
     * false) makes "b" current, loading it from disk if no map is registered. With no file current
     * yet, the items already collected are merged into "b" instead of being saved under an empty
     * name.
     */
    public final void selectFile(String filename) {
        // Loads items from the file on the AudioCacheService's filesystem, or creates a new item manager.
        // Keep a list of caches in this service, so it isn't read again and again from disk.
        if (filename.length() <= 0) {
            // Selecting the file that is already current changes nothing, so its map keeps any
            // unsaved items.
            return;
        }

        if (cache != null) {
            if (filename.equals(currentFilename)) {
                // This file is the current cache. No need to change anything.
                return;
            }
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            // The outgoing map is registered before saving so it can be found again by name if the
            // user switches back.
            putCache(currentFilename, cache);
            saveFile(currentFilename);
        }

        // Also reached when there is no current map at all, in which case nothing is merged.
        switchCache(filename, false);


    }


    /**
     * True only for URIs this instance requested or saw begin downloading and has not yet seen
     * end.
     */
    final boolean isDownloading(String fromUri) {
        if (pendingDownloads == null || fromUri == null) {
            return false;
        }
        return pendingDownloads.contains(fromUri);
    }

    /**
     * The set is created on first use because the end handlers reset it to null once it empties.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Plain download: no overwrite, no autoplay and no play intent.
     */
    public final boolean download(String from) {
        return startDownload(from, false, false, null);
    }


    /**
     * Returns true when a download was already pending, when a ready copy exists, or when a new
     * request was sent; false when there is no map, no URI or no network.
     */
    public final boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent playWhenAvailable) {
        // An URI already pending gets no second request and no second notification.
        if (isDownloading(from)) {
            return true;
        }

        if (cache == null || from == null || from.length() <= 0) {
            return false;
        }
        // A ready item is only trusted if its file is really on disk; if the file is gone the item
        // is downloaded again.
        if (!overwrite && cache.isReady(from)) {
            // Do not download again. The item is ready.
            String toPath = cache.getFilePath(from);
            if (new File(toPath).exists()) {
                cache.setStatus(from, CacheItem.CacheItemStatus.READY);
                broadcastAlreadyInCache(from, toPath);
                return true;
            }
        }

        // Checked after the ready-file case so cached items still resolve without a network.
        if (!NetworkUtils.isAvailable()) {
            return false;
        }
        // The foreground notification goes up only for a download that starts, since only a
        // download's end lowers activeDownloads again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Raising the notification also counts this download in activeDownloads; the matching
        // decrement happens when the download ends.
        showForegroundNotification(notification);

        // Set the status to download queued.
        // A status broadcast will notify clients so they can count queued file downloads.
        cache.setStatus(from, CacheItem.CacheItemStatus.QUEUED);

        // Create the directory for the file being downloaded to, as necessary.
        new File(cache.getDirectory()).mkdirs();

        // Get an unused filename.
        String availPath = cache.getUnusedPath(from);

        // Try to make sure no other downloads use the same file name.
        cache.setFilePath(from, availPath);

        // Before this intent is built the item is marked QUEUED, its directory is created, and an
        // unused path is reserved with setFilePath so another download cannot pick the same file
        // name; the path is read back from the map in case the map kept a different one.
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.bririvia.rajamziane.extra.FROM_URI", from);
        availPath = cache.getFilePath(from); // May be the same. That's ok.
        downloadIntent.putExtra("com.bririvia.rajamziane.extra.TO_PATH", availPath);
        downloadIntent.putExtra("com.bririvia.rajamziane.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.bririvia.rajamziane.extra.AUTOPLAY", autoplay);
        // Tagging the request with the current filename lets FileDownloaderReceiver tell whether a
        // reply belongs to the map that is current when it arrives.
        downloadIntent.putExtra("com.bririvia.rajamziane.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.bririvia.rajamziane.extra.TIMESTAMP", System.currentTimeMillis());
        if (playWhenAvailable != null) {
            downloadIntent.putExtra("com.bririvia.rajamziane.extra.AUTOPLAY_INTENT", playWhenAvailable);
        }
        downloadIntent.putExtra("com.bririvia.rajamziane.extra.OVERWRITE", false);

        // The accept header asks for audio, and text/html is listed as an unacceptable reply type
        // for the downloader.
        ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.bririvia.rajamziane.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

        startService(downloadIntent);

        // Added after the request is sent; the DOWNLOADING broadcast adds it again, which is
        // harmless for a set.
        addPendingDownload(from);


        return true;
    }


    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request; the downloader's CANCELLED or ERROR
     * broadcast then updates the status and counters.
     */
    public final void cancelDownload(String from) {
        if (cache == null || from == null || from.length() <= 0) {
            return;
        }
        CacheItem.CacheItemStatus status = cache.getStatus(from);
        if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
            Intent downloadIntent = new Intent("com.bririvia.rajamziane.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            downloadIntent.putExtra("com.bririvia.rajamziane.extra.FROM_URI", from);
            downloadIntent.putExtra("com.bririvia.rajamziane.extra.TIMESTAMP", System.currentTimeMillis());
            downloadIntent.putExtra("com.bririvia.rajamziane.extra.AUDIO_CACHE_FILENAME", currentFilename);

            startService(downloadIntent);

        }
    }
    /**
     * Only ready items are handled; the return value tells whether the item was ready, not whether
     * its file was deleted.
     */
    public final boolean deleteDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0 || !NetworkUtils.isAvailable()) {
            return false;
        }


        if (cache.isReady(uri)) {
            final String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // Runs when the background delete finishes, so it works on whatever map is
                    // current at that time; the item keeps status READY but is marked unavailable.
                    FileDeleteTask deleteTask = new FileDeleteTask(status -> {
                        if (status) {
                            cache.setAvailable(uri, false);
                            cache.setStatus(uri, CacheItem.CacheItemStatus.READY);

                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }

                    });
                    // The delete runs in a background task so file I/O stays off the main thread.
                    deleteTask.execute(path);

                } else {
                    // The file isn't present, so there's nothing to wait for.
                    cache.setAvailable(uri, false);
                    cache.setStatus(uri, CacheItem.CacheItemStatus.READY);
                }
            }

            return true;
        }
        return false;
    }

    //
    // Accessor methods
    //

    @Override
    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() rather than null when there is no current map.
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isInCache(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }

    @Override
    public final boolean isReady(String uri) {
        if (cache != null) {
            return cache.isReady(uri);
        }
        return false;
    }

    @Override
    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }
    @Override
    public final String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        }
        return "";
    }

    /**
     * Handles replies from FileDownloader. A reply counts as this map's when its tag matches
     * currentFilename or when the current map already has the URI; otherwise only a finished
     * download is forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        /**
         * Separate if statements, not else-if, but each checks a different action, so at most one
         * block runs per broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check whether the download belongs to the current cache.
            boolean saveHere = false;
            String audioCacheFilename = intent.getStringExtra("com.bririvia.rajamziane.extra.AUDIO_CACHE_FILENAME");
            if (audioCacheFilename != null) {
                // Example: a download started while "a" was current finishes after the user
                // switched to "b"; saveHere is false and the item is applied here only if "b" also
                // contains that URI.
                saveHere = audioCacheFilename.equals(currentFilename);
            }


            if ("com.bririvia.rajamziane.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.bririvia.rajamziane.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    // The map is used without a null check here, so these replies expect a current
                    // map.
                    if (saveHere || cache.contains(from)) {
                        String to = intent.getStringExtra("com.bririvia.rajamziane.extra.TO_PATH");

                        cache.setStatus(from, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Also tracks downloads this instance did not start, so their end is
                        // handled and isDownloading reports them.
                        addPendingDownload(from);
                        broadcastDownloadingBegun(from, to);
                    }
                }

            }

            if ("com.bririvia.rajamziane.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.bririvia.rajamziane.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    if (saveHere || cache.contains(from)) {
                        String to = intent.getStringExtra("com.bririvia.rajamziane.extra.TO_PATH");
                        // Marking the file available before the DOWNLOADED status lets listeners
                        // reacting to the status see the file as usable.
                        cache.setAvailable(from, true);
                        cache.setStatus(from, CacheItem.CacheItemStatus.DOWNLOADED);
                        // The play intent is sent as soon as the file is recorded; a PendingIntent
                        // that was cancelled in the meantime is ignored.
                        if (intent.getBooleanExtra("com.bririvia.rajamziane.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.bririvia.rajamziane.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException cIgnore) {
                                }
                            }
                        }
                        // Checked before the URI leaves pendingDownloads, since removing it first
                        // would make isDownloading false.
                        boolean wasActive = saveHere || isDownloading(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        // Only downloads counted here lower the counter; at zero, unsaved changes
                        // are saved and the notification is removed with the foreground state.
                        if (wasActive) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Send another request to update the audio cache the download belongs to.
                    if (!saveHere) {
                        // A download tagged for another file is handed to AudioCacheUpdater with
                        // all of the original extras plus the file, key and path, so the other
                        // file's map records it; the updater's reply comes back to
                        // AudioCacheUpdaterReceiver.
                        String mainPath = intent.getStringExtra("com.bririvia.rajamziane.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                from != null && !from.isEmpty() && mainPath != null && !mainPath.isEmpty()) {

                            Intent updateCacheIntent = new Intent("com.bririvia.rajamziane.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateCacheIntent.putExtras(intent.getExtras());
                            }
                            updateCacheIntent.putExtra("com.bririvia.rajamziane.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateCacheIntent.putExtra("com.bririvia.rajamziane.extra.KEY", from);
                            updateCacheIntent.putExtra("com.bririvia.rajamziane.extra.PATH", mainPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateCacheIntent);
                        }
                    }
                }
            }
            if ("com.bririvia.rajamziane.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.bririvia.rajamziane.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (saveHere || cache.contains(from)) {
                        // Byte counts default to 0 when the downloader left them out.
                        long completed = intent.getLongExtra("com.bririvia.rajamziane.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.bririvia.rajamziane.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.bririvia.rajamziane.extra.TO_PATH");
                        // Example: "/data/files/audio/song.mp3" shows as "song.mp3"; a path with
                        // backslashes is split on the last backslash, and one with neither is
                        // shown whole.
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            int slash = filename.lastIndexOf('/');
                            if (slash < 0) {
                                slash = path.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                filename = filename.substring(slash + 1);
                            }
                        }
                        // Update the notification content.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) completed, false)
                                .build();
                        // Posted under the foreground notification's id, so the running
                        // notification is updated in place.
                        notificationManager.notify(NOTIFICATION_ID, notification);

                    }
                }

            }
            // A cancelled download is marked CANCELLED and, if this instance was counting it,
            // leaves pendingDownloads and lowers activeDownloads exactly as a finished one does.
            if ("com.bririvia.rajamziane.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Change item status and clear pending items.
                String from = intent.getStringExtra("com.bririvia.rajamziane.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // The status is set even for downloads this instance does not count, so the
                    // item never stays QUEUED or DOWNLOADING.
                    if (saveHere || cache.contains(from)) {
                        cache.setStatus(from, CacheItem.CacheItemStatus.CANCELLED);
                        if (saveHere || isDownloading(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A failed download is marked ERROR and its message, when present, goes out with the
            // broadcast; the counters are then settled like a cancelled download.
            if ("com.bririvia.rajamziane.FileDownloader.broadcast.ERROR".equals(action)) {
                // Change item status and clear pending items.
                String from = intent.getStringExtra("com.bririvia.rajamziane.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (saveHere || cache.contains(from)) {
                        cache.setStatus(from, CacheItem.CacheItemStatus.ERROR);
                        String error = intent.getStringExtra("com.bririvia.rajamziane.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastSpecificError(error);
                        } else {
                            broadcastError();
                        }
                        if (saveHere || isDownloading(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the same ERROR action as broadcastError, with the downloader's message in the FILE
     * extra.
     */
    void broadcastSpecificError(String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bririvia.rajamziane.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.FILE", message);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when the downloader reports it has begun transferring an item for this map.
     */
    void broadcastDownloadingBegun(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bririvia.rajamziane.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Handles replies from AudioCacheUpdater about downloads that were recorded into another
     * file's map; they settle this instance's counters without touching the current map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }
        /**
         * KEY and PATH are the extras FileDownloaderReceiver added when forwarding, and AUTOPLAY
         * extras arrive because the original extras were copied.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bririvia.rajamziane.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Handle this just like a download.

                String from = intent.getStringExtra("com.bririvia.rajamziane.extra.KEY");
                if (from != null && from.length() > 0) {
                    String path = intent.getStringExtra("com.bririvia.rajamziane.extra.PATH");
                    if (intent.getBooleanExtra("com.bririvia.rajamziane.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.bririvia.rajamziane.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException cIgnore) {
                            }
                        }
                    }
                    // A download this instance was counting ends here, freeing the foreground
                    // slot; otherwise listeners are still told that it finished.
                    if (isDownloading(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from, path);
                    }
                }
            }

            // A cancelled update releases the download's slot but sends no broadcast of its own.
            if ("com.bririvia.rajamziane.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.bririvia.rajamziane.extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isDownloading(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
            // A failed update releases the slot the same way as a cancelled one.
            if ("com.bririvia.rajamziane.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.bririvia.rajamziane.extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isDownloading(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }

        }
    }
    /**
     * Handles replies from AudioCacheSaver; replies for any file other than savingFilename are
     * ignored, and each accepted reply clears the guard and starts any load queued behind the
     * save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }
        /**
         * Separate if statements, each for a different action, so one broadcast triggers at most
         * one block.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache was saved. Update the saved time and broadcast the event.

            String action = intent.getAction();
            if ("com.bririvia.rajamziane.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bririvia.rajamziane.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // This records when the save began, so a change made while the save was
                    // running still counts as unsaved.
                    lastSavedTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";

                    // The queue is only run after a save ends, so a queued load never reads a file
                    // while it is being written.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoading(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            // A cancelled save leaves lastSavedTime alone, so the changes still count as unsaved.
            if ("com.bririvia.rajamziane.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bririvia.rajamziane.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoading(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            // A failed save also leaves lastSavedTime alone, so a later saveIfChanged retries it.
            if ("com.bririvia.rajamziane.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bririvia.rajamziane.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoading(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles replies from AudioCacheLoader: merge loads requested by loadAndMerge, plain loads
     * requested by startLoading, and their failures.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }
        /**
         * A merge reply is told apart from a plain load by the MERGE_AND_DELETE extra the request
         * carried.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bririvia.rajamziane.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bririvia.rajamziane.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.bririvia.rajamziane.extra.MERGE_AND_DELETE", false)) {
                        // A merge of the current file into itself is ignored.
                        if (filename.equals(currentFilename)) {
                            return;
                        }
                        // If no map is registered under the merged file's name, nothing is merged
                        // and no broadcast is sent.
                        AudioCacheMap loadedCache = getCache(filename);

                        if (loadedCache != null) {
                            loadedCache.deleteListener = deleteListener;
                            loadedCache.statusListener = cacheStatusListener;
                            // The current items are folded into the loaded map, which then
                            // replaces the current map and is registered under currentFilename, so
                            // both sets of items live on under the current file.
                            if (loadedCache != cache) {
                                if (cache != null) {
                                    loadedCache.mergeFrom(cache);
                                }
                            }
                            cache = loadedCache;
                            putCache(currentFilename, cache);
                            // Delete the just-loaded file so it isn't merged again.
                            File file = getFileStreamPath(filename);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            String filePath = file.getAbsolutePath();
                            boolean exists = file.exists();

                            if (exists) {
                                // The delete result is ignored; markNotFound below keeps the file
                                // from being merged again either way.
                                FileDeleteTask deleteTask = new FileDeleteTask((boolean status) -> {
                                });
                                deleteTask.execute(filePath);
                            }

                            // Flagging the file makes loadAndMerge skip it from now on, whether or
                            // not the delete succeeds.
                            markNotFound(AudioCacheService.this, filename);

                            if (filename != null && filename.length() > 0 && caches != null) {

                                // The merged file's own table entry is removed, since its items
                                // now live in the current map.
                                caches.remove(filename);
                            }

                            // Update the last change time since items were added to the cache.
                            lastChangeTime = System.currentTimeMillis();

                            // Sent after lastChangeTime is moved, so the merged items count as
                            // unsaved and the next saveIfChanged writes them.
                            broadcastLoaded(filename);
                        }

                    } else {
                        // A plain load is applied only if the user has not switched to another
                        // file in the meantime. A load for any other file still clears
                        // loadingFilename, so that file can be loaded again.
                        if (filename.equals(currentFilename)) {
                            // switchCache with load true makes the loaded map current and merges
                            // into it the items of the previous map, so items changed while
                            // loading are kept. If no map is registered under the name,
                            // switchCache builds a fresh one and calls startLoading, which is
                            // dropped because loadingFilename still names this file until the line
                            // below.
                            switchCache(filename, true);
                            if (filename.equals(queuedLoadFilename)) {
                                queuedLoadFilename = "";
                            }
                            // Loaded items count as a change, so they are written the next time
                            // unsaved changes are saved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            // Only the load being tracked is reported as cancelled and clears the guard.
            if ("com.bririvia.rajamziane.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bririvia.rajamziane.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.bririvia.rajamziane.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A file to merge that wasn't found is remembered, so it isn't requested again.
                String filename = intent.getStringExtra("com.bririvia.rajamziane.extra.FILENAME");
                // A missing merge source is only flagged, with no error broadcast, since there was
                // simply nothing to merge.
                if (intent.getBooleanExtra("com.bririvia.rajamziane.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                // A missing file for a plain load is reported as a generic error and frees the
                // guard so the file can be requested again.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError(); // "File not found" error.
                    loadingFilename = "";
                }
            }
            if ("com.bririvia.rajamziane.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Failed merge loads are dropped silently and leave no flag, so a later
                // loadAndMerge may try the same file again.
                if (intent.getBooleanExtra("com.bririvia.rajamziane.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                String filename = intent.getStringExtra("com.bririvia.rajamziane.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // Reported with no message; clearing loadingFilename lets startLoading retry
                    // the file.
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * The builder is made once on first use and shared, so values set by earlier calls, such as
     * content text and progress, stay until changed; the channel id must match the one created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Ongoing, alerting only once and showing no time keep the progress updates from
            // re-alerting or being swiped away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        // Callers build a fresh Notification from the shared builder each time they change it.
        return notificationBuilder;

    }

}
