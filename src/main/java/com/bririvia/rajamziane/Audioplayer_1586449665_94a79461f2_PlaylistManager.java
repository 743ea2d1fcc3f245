/*
 * Runs playlist work on an IntentService worker thread and reports each result to the app through
 * local broadcasts. A load intent reads a playlist file and rejects it when it is older than a
 * maximum age. An expand intent rebuilds the currently loaded playlist with tracks from four
 * string-array resources and can then save it. A save intent writes the loaded playlist to a file.
 * The loaded playlist sits in a static field that callers read, and every status change is also
 * written to shared preferences so the static query helpers can read it without a service
 * instance. Cancel intents are handled on the main thread in onStartCommand, which flags the
 * worker and cancels its loader or builder.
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

public class Audioplayer_1586449665_94a79461f2_PlaylistManager extends IntentService
{
	// Constants used in intent keys for broadcasts.
	static private final String ACTION_BASE_NAME = "com.bririvia.rajamziane.Audioplayer_1586449665_94a79461f2.PlaylistManager.";
	
	// Defines all possible actions of intents received and broadcasts sent by
	// this service.
	static public final String ACTION_LOAD = ACTION_BASE_NAME + "action.LOAD";
	static public final String ACTION_EXPAND = ACTION_BASE_NAME + "action.EXPAND";
	static public final String ACTION_SAVE = ACTION_BASE_NAME + "action.SAVE";
	static public final String ACTION_CANCEL = ACTION_BASE_NAME + "action.CANCEL";
	
	/**
	 * Broadcasts are sent through LocalBroadcastManager, so receivers must register with it rather
	 * than with the Context.
	 */
	static public final String ACTION_PLAYLIST_LOADED = ACTION_BASE_NAME + "broadcast.PLAYLIST_LOADED";

	static public final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE_NAME + "broadcast.PLAYLIST_EXPANDED";
	static public final String ACTION_PLAYLIST_SAVED = ACTION_BASE_NAME + "broadcast.PLAYLIST_SAVED";
	static public final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE_NAME + "broadcast.PLAYLIST_NOT_LOADED";
	static public final String ACTION_ERROR = ACTION_BASE_NAME + "broadcast.ERROR";
	
	// Defines keys of extras added to intents received by this service.
	static public final String EXTRA_BASE_NAME = "com.bririvia.rajamziane.PlaylistManager.extra.";
	static public final String EXTRA_FILENAME = EXTRA_BASE_NAME + "FILENAME";
	static public final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + "PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
	 * absent, the 24-hour default applies.
	 */
	static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + "MAX_AGE_MILLISECS";
	static public final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + "FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + "TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + "DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + "TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the file name extra is the empty string.
	 */
	static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + "SAVE_AFTER_EXPANDING";

	// Defines keys of extras added to intents sent by this service.
	static public final String EXTRA_STATUS = EXTRA_BASE_NAME + "STATUS";

	// Name of the shared preferences file holding the service status.
	static private final String PREFS_NAME = "com.bririvia.rajamziane.Audioplayer_1586449665_94a79461f2.PlaylistManager";
	
	// Default expiration age is 24 hours.
	static private final long PLAYLIST_DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Receivers can match every action and broadcast of this service by this common prefix.
	 */
	static public String getActionPrefix() { return ACTION_BASE_NAME; }
	/**
	 * Static, so the playlist outlives any one service instance and is shared with callers in the
	 * same process; it is replaced after each successful load or expansion.
	 */
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

	// Volatile because it is accessed by multiple threads.
	volatile private Playlist.PlaylistLoader playlistIo = null;
	// Volatile because it is accessed by multiple threads.
	volatile private Playlist.PlaylistBuilder expander = null;
	/**
	 * In-memory copy of the last status passed to setStatus, used for broadcast extras and by
	 * onDestroy to avoid cancelling a save.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Volatile because it is accessed by multiple threads.
	volatile private boolean cancelled = false;
	/**
	 * Assigned in onCreate, which runs before any intent is delivered, so the broadcast helpers
	 * can rely on it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reads the persisted status rather than the field, so it works from any component and needs
	 * no running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
			contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Updates the field first, then writes the same name to preferences with a synchronous commit,
	 * so readStatus sees it once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	public Audioplayer_1586449665_94a79461f2_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1586449665_94a79461f2_PlaylistManager");
	}

	/**
	 * Passes a maximum age of 0, which turns off the staleness check, so a file of any age is
	 * accepted; the caller still has to start the service with this intent.
	 */
	static Intent createLoadIntent(Context contextWrapper, String fileName)
	{
		Intent serviceIntent = new Intent(ACTION_LOAD, null, contextWrapper,
			Audioplayer_1586449665_94a79461f2_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, fileName);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
		// so a cancel takes effect at once instead of waiting behind queued intents.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never reset in this instance; a new service instance starts with it false.
				cancelled = true;
				if (playlistIo != null)
					playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Cancel intents still reach the queue here, and onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel a running load, but never a save.
		if (status != PlaylistStatus.SAVING && playlistIo != null &&
			(playlistIo.isPending() || playlistIo.isRunning()))
				playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		// Unlike the loader, the builder is cancelled even during a save-after-expand.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
	
		super.onDestroy();

		return;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the file name is checked, so status readers see LOADING as soon as
				// the work starts.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					PLAYLIST_DEFAULT_MAX_AGE_MILLISECS);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Because && binds tighter than ||, this reads as cancelled or (loader
					// cancelled) or (builder cancelled); a cancel that arrives after the file was
					// read still discards the playlist.
					if (cancelled || playlistIo != null && playlistIo.isCancelled() ||
						expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							sendErrorBroadcast(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so a receiver calling
							// getLoadedPlaylist sees the new playlist.
							setLoadedPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
						// the loader reported failure without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Reached for a null or empty file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the playlist that was last stored, and cannot run
				// when nothing has been loaded in this process.
				final Playlist initialPlaylist = getLoadedPlaylist();
				if (initialPlaylist != null) {
					final String playlistId = initialPlaylist.id;
					Playlist expandedPlaylist = null;
					// Each resource ID defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = !"".equals(fileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Checked before any resources are read, so an early cancel skips the build
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, initialPlaylist.id);
						return;
					}
					else {
						if (initialPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The builder takes its id and title from the source playlist, and
								// the lines below copy over the rest of its metadata.
								expander = new Playlist.PlaylistBuilder(
									initialPlaylist.id, initialPlaylist.title);
							
								if (expander != null) {
									String[] trackFiles = res.getStringArray(filesResId);
									String[] trackTitles = res.getStringArray(titlesResId);
									String[] trackDescriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									
									expander.description = initialPlaylist.description;
									expander.artwork = initialPlaylist.artwork;
									expander.artist = initialPlaylist.artist;
									expander.genre = initialPlaylist.genre;
									
									// The four arrays are passed in the order files, titles,
									// descriptions, types.
									expandedPlaylist = expander.addTracks(
											trackFiles,
											trackTitles,
											trackDescriptions,
											trackTypes)
										.build();
								}
							}
						}
					}
					
					// If the builder was cancelled, report the cancellation
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist as it was before expansion.
						AudioService.onPlaylistExpanded(initialPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs on the same worker thread, so status moves from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING, and a second broadcast follows the
						// EXPANDED one.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else {
					// No playlist has been loaded, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves the static loaded playlist; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist loadedPlaylist = getLoadedPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
		return;
	}

	// Loads the playlist from the given file.  Returns null if the file could
	// not be loaded, loading was cancelled or the playlist is older than
	// maxAgeMillisecs (when that is positive).
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;
		
		// Stored in the field so onStartCommand and onDestroy can cancel this loader from the main
		// thread.
		playlistIo = new Playlist.PlaylistLoader();

		if (playlistIo != null) {
			try {
				// The time is taken before open, so the time spent reading the file is not counted
				// in the age.
				long currentDateTime = System.currentTimeMillis();
				playlistIo.open(this, filename);
				// Loading was cancelled or has failed.
				if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
					// Leaves the status unchanged and returns null.
					;
				}
				else {
					// With a limit of 86,400,000 and a timestamp 90,000,000 ms in the past, the
					// age exceeds the limit, so the status becomes STALE and null is returned; a
					// timestamp in the future gives a negative age and is also STALE.
					long playlistAge = currentDateTime - playlistIo.timestamp;
					if (maxAgeMillisecs > 0 &&
						(playlistAge < 0 || playlistAge > maxAgeMillisecs))
							setStatus(PlaylistStatus.STALE);
					else {
						loadedPlaylist = playlistIo.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before the LOADED broadcast is sent in
						// onHandleIntent.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return loadedPlaylist;
	}

	// Saves the playlist to the given file and broadcasts the result.
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
				// Replaces playlistIo with a loader that wraps the playlist; onDestroy skips
				// cancelling it while the status is SAVING.
				playlistIo = new Playlist.PlaylistLoader(playlist);
				if (playlistIo != null) {
					try {
						playlistIo.save(this, fileName);
						setStatus(PlaylistStatus.SAVED);
						sendSavedBroadcast(fileName);
						// Returning here keeps a successful save from falling through to the error
						// report.
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// fall through to error below
					}
				}
		}

		// Reached for a null playlist, a null or empty file name, or an IOException during the
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(fileName, null);
	}

	private void sendSavedBroadcast(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendErrorBroadcast(String fileName, String newPlaylistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the most recent setStatus call, so callers set the failure
		// status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (newPlaylistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatusPref(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPreferences =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread and its boolean result is
				// ignored.
				editor.commit();
			}
		}
	}

	/**
	 * Lives as long as the process, across service instances, and is read and written through the
	 * static accessors.
	 */
	static private Playlist loadedPlaylist = null;
}
