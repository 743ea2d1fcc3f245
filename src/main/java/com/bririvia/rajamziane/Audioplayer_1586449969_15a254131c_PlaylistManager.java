/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. Loading opens
 * a file through a PlaylistLoader and rejects it if it is too old. Expanding builds a new playlist
 * from four resource arrays and copies the metadata of the current one, and it can save the result
 * afterwards. The static currentPlaylist is shared with other components, and each setStatus call
 * stores the status both in a field and in shared preferences, so the static status helpers can
 * read it. A CANCEL intent is handled on the main thread by setting volatile flags that the worker
 * checks.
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

public class Audioplayer_1586449969_15a254131c_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast string starts with this prefix, which getActionPrefix exposes,
	 * while extras use the separate EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.bririvia.rajamziane.Audioplayer_1586449969_15a254131c.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "com.bririvia.rajamziane.PlaylistManager.";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String PREFS_NAME = "com.bririvia.rajamziane.Audioplayer_1586449969_15a254131c.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The in-flight builder and loader are kept in fields so that cancel handling and onDestroy
	 * can reach them from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, while a load intent that lacks
	 * the extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586449969_15a254131c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static, so it outlives this service instance; a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1586449969_15a254131c_PlaylistManager() {
		super("Audioplayer_1586449969_15a254131c_PlaylistManager");
    }
    
	/**
	 * The current status name is attached so receivers can tell which operation failed; the
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) { 
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null)
				intent.putExtra(EXTRA_FILENAME, filename);
			if (playlistId != null)
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			broadcastManager.sendBroadcast(intent);
	}
	
    @Override
    public void onCreate() {
     	super.onCreate();
     	// The broadcast helpers depend on this manager, so they work only after onCreate.
     	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    private void broadcastPlaylistSaved(String filename) { 
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, or the loader was cancelled or
	 * failed; in the last case the status stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		 loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// For example, with maxAge 86400000 and a timestamp two days before now, age
					// is 172800000, which is greater than maxAge, so the result is STALE and null;
					// a timestamp in the future gives a negative age and is also stale.
					if (maxAge > 0L && (age < 0L || age > maxAge)) { // the playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else { // playlist is up to date and can be returned
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (final FileNotFoundException e) {
                // This catch has to come before the IOException catch because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and a
		// broadcast, without creating a loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
           return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The loader field now holds the saving loader; onDestroy leaves it alone while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Reads the status from shared preferences rather than the instance field, so any component
	 * can check it, even when the service is not running; it returns UNKNOWN if nothing has been
	 * stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null)
			if (preferences.contains(PREF_STATUS))
				result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private void saveStatusToPrefs(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(pref, status.name());
				// commit writes synchronously, so a later getStatus sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The field feeds the broadcast extras and the preferences feed the static checks, so both are
	 * updated together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs(PREF_STATUS, status);
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1586449969_15a254131c_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * The helpers below reflect the last persisted status, which can remain EXPANDING or LOADING
	 * if a run ends without a later setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a write in progress is allowed to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null)
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
					// LOADING is persisted first, so isLoadingOrExpanding reports true during the
					// whole load.
					setStatus(PlaylistStatus.LOADING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// defaults to one day
					final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							86400000L);
					if (filename == null || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
					else {
						final Playlist playlist = loadPlaylist(filename, maxAge);
			
						// Checked after the load returns, so a cancel that arrives during open is
						// reported as CANCELLED_LOADING instead of a result.
						if (cancelled || (loader != null && loader.isCancelled())
								|| (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
						else if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoaded = new Intent();
								playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before sending, so receivers that
                                // call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
								playlistLoaded.putExtra(EXTRA_FILENAME, filename);
								playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistLoaded);
							}
						} else {
							Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING when the loader failed without throwing.
							playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoaded);
						}
					}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                // Takes a local snapshot of the static field, so a concurrent setCurrentPlaylist
                // cannot change it mid-expansion.
                final Playlist existingPlaylist = currentPlaylist; 
				if (existingPlaylist != null) {
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving; a null filename does not equal "", so
					// the extra is still read, and savePlaylist then rejects the null with
					// ERROR_SAVING.
					final boolean thenSave = !"".equals(filename) ? intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					final String playlistId = existingPlaylist.id;
					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						expandedPlaylist = null;
						// Returns with the status left at CANCELLED_EXPANDING, before any
						// resources are read.
						return;
					} else {
						expandedPlaylist = (existingPlaylist != null) ? expandItems(
								filesResId, titlesResId, descriptionsResId, trackTypesResId, existingPlaylist)
								: null;
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(existingPlaylist);
						if (expandedPlaylist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpanded);
						}
						// Saving runs in the same worker call, so SAVING and then SAVED or
						// ERROR_SAVING overwrite EXPANDED.
						if (thenSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If currentPlaylist is null, savePlaylist turns this SAVING into ERROR_SAVING and
				// broadcasts an error.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Builds a new playlist that keeps the existing id, title, description, artwork, artist and
	 * genre. Its tracks come only from the four resource arrays.
	 */
	private Playlist expandItems(final int filesResId, final int titlesResId,
			final int descriptionsResId, final int trackTypesResId, final Playlist existingPlaylist) {
		Playlist playlist = null;
		Resources resources = getResources();
		if (resources != null) {
			// Stored in the field before the arrays are read, so a cancel during building can
			// reach it.
			expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
			if (expander != null) {
				final String[] mediaFiles = resources.getStringArray(filesResId);
				final String[] trackTitles = resources.getStringArray(titlesResId);
				final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
				final String[] trackTypes = resources.getStringArray(trackTypesResId);
				expander.description = existingPlaylist.description;
				expander.artwork = existingPlaylist.artwork;
				expander.artist = existingPlaylist.artist;
				expander.genre = existingPlaylist.genre;
				playlist = expander.addTracks(mediaFiles, trackTitles, trackDescriptions, trackTypes).build();
			}
		}
		return playlist;
	}
}
