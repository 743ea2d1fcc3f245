/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist, expanding the
 * current playlist with tracks from resource string arrays, and saving a playlist to a file. Each
 * job reports its outcome as a local broadcast and records a status that is both held in memory
 * and written to shared preferences, so the static query helpers can read it without a running
 * service. The current playlist lives in a static field that load and expand replace and that
 * expand and save read. Cancel intents are handled on arrival in onStartCommand, which flags the
 * loader and builder that onHandleIntent is using; the volatile fields carry those flags between
 * the two threads.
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

public class Audioplayer_1586449724_0151c2ee21_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.bririvia.rajamziane.";
	private static final String PACKAGE = PREFIX + "Audioplayer_1586449724_0151c2ee21.";
	private static final String PREFS_NAME = PACKAGE + "PlaylistManager";
	private static final String ACTION_PREFIX = PACKAGE + "PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = PACKAGE + "PlaylistManager.broadcast.";
	private static final String EXTRA_PREFIX = PREFIX + "PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Builds an explicit load request with a maximum age of 0, which loadPlaylist treats as
	 * accepting a saved playlist of any age; an intent without this extra falls back to the
	 * 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586449724_0151c2ee21_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read this copy, while the
	 * static helpers read the persisted one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the loader of the latest load or the saver of the latest save, since loadPlaylist and
	 * savePlaylist each replace it; cancellation marks its state CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistFile = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	
	/**
	 * Only ever set to true in this class, so after a cancel every later load or expand handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Static so the current playlist outlives a single service instance and can be read or set by
	 * other classes through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist lastPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1586449724_0151c2ee21_PlaylistManager() {
		super("Audioplayer_1586449724_0151c2ee21_PlaylistManager");
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the status from the private preferences file that saveStatus writes, returning UNKNOWN
	 * when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return status;
	}
	
	public static String getPrefix() {
		return PACKAGE + "PlaylistManager.";
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
		// Must be set before onHandleIntent runs, because every result path sends a broadcast
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
		// While a save is under way the loader is left alone, so destroying the service does not
		// mark a save as cancelled; a running builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				Playlist playlist = null;
				
				if ((filename != null) && !("".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the load returns, so a cancel that arrives mid-load wins even
					// if a playlist was read, and the outcome is reported as an error broadcast
					// with status CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
						return;
					}
					
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set as current before sending, so a receiver that calls
							// getCurrentPlaylist sees the playlist named in the broadcast.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							
							return;
						}
						
						return;
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why nothing was loaded, such as STALE
						// or NOT_FOUND as set by loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						
						return;
					}
				}
				else {
					// A null or empty filename fails at once without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				
			}
			else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist sourcePlaylist = lastPlaylist;
					String sourcePlaylistId = null;
					if (sourcePlaylist != null) {
						sourcePlaylistId = sourcePlaylist.id;
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// Saving is chained only when the flag is true and the filename is not
						// empty; a null filename still passes this test and savePlaylist then
						// reports ERROR_SAVING.
						boolean saveAfterExpanding = !("".equals(filename)) && (boolean) intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						
						Playlist playlist = null;
						// Checked before building, so a cancel that is already pending skips
						// reading the resources.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, sourcePlaylist.id);

							// Nothing is built, and the cancel is the only report.
							playlist = null;
							return;
						}
						else {
							if (sourcePlaylist != null) {
								Resources resources = getResources();
								if (resources != null) {
									// The new playlist keeps the source's id and title and copies
									// its description, artwork, artist and genre, then adds the
									// tracks from the four resource arrays.
									expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
									if (expander != null) {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										expander.description = sourcePlaylist.description;
										expander.artwork = sourcePlaylist.artwork;
										expander.artist = sourcePlaylist.artist;
										expander.genre = sourcePlaylist.genre;
										playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
									}
								}
							}
						}
						
						// The builder can be cancelled from onStartCommand or onDestroy while
						// build runs on this thread, so its flag is rechecked after building.
						if ((expander != null) && (expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, sourcePlaylistId);
							
							return;
						}
						
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the source playlist, while the broadcast
							// carries the id of the newly built one after it becomes current.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							if (saveAfterExpanding) {
								// Saving runs on the same worker thread, so status moves on to
								// SAVING and then SAVED or ERROR_SAVING, with a separate saved or
								// error broadcast.
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
					else {
						// Expanding needs a current playlist; without one the error broadcast
						// carries neither filename nor playlist id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if
					// there is none.
					Playlist playlist = lastPlaylist;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(playlist, filename);
				}
				else if (ACTION_CANCEL.equals(action)) {
				}
			}

		}
	}
	
	// Cancel requests are acted on here, as they arrive, rather than when the intent queue reaches them
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which again cancels any loader or builder still
				// pending or running.
				this.stopSelf();
			}
		}

		// The cancel intent is still queued to onHandleIntent, where its branch does nothing
		// because the work was done here.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist newPlaylist = null;
		if (playlistFile != null) {
			try {
				// The time is taken before opening, so the age is measured from when the load
				// started; for example, a timestamp 3,600,000 ms old against the one-day default
				// is accepted as FRESH.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// A non-positive maximum age accepts a saved playlist of any age
					if ((maxAgeMillisecs <= 0) || ((age >= 0L) && (age <= maxAgeMillisecs))) {
						newPlaylist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// When the open is cancelled or fails without throwing, neither branch
						// runs, so null is returned with the status left unchanged.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, apart from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING before any file
		// is touched.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The saver replaces playlistFile, and because status is SAVING at this point, onDestroy
		// will not mark it cancelled.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// The persisted copy is written with commit, which blocks until stored, so getStatus sees
		// the new value as soon as this returns.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status extra comes from the in-memory field, so callers set the error status first and
	 * this reports it.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
			SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					// Stores the enum name, which getStatus turns back into a constant with
					// valueOf.
					editor.putString(key, status.name());
					editor.commit();
				}
			}
	}

}
