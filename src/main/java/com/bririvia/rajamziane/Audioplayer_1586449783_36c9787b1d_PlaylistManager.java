/*
 * Runs playlist jobs on a background worker thread and reports each outcome as a local broadcast.
 * The jobs are loading one playlist from a file, expanding it from string-array resources, and
 * saving it. onHandleIntent picks the job from the intent action. LOAD reads a file through
 * Playlist.PlaylistLoader and checks its age. EXPAND rebuilds the shared playlist with
 * Playlist.PlaylistBuilder and can save the result. SAVE writes the shared playlist. Every status
 * change goes through setStatus, which also persists it to SharedPreferences, so the static status
 * queries work from any context. CANCEL is handled on the main thread in onStartCommand, not in
 * the queued work.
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

public class Audioplayer_1586449783_36c9787b1d_PlaylistManager extends IntentService
{

	/**
	 * Prefix for the command actions; getActionPrefix exposes it to other components.
	 */
	private   static final String           ACTION_PREFIX = "com.bririvia.rajamziane.Audioplayer_1586449783_36c9787b1d.PlaylistManager.";

	/*
	 * Input (Intent extras)
	 */
	private   static final String           EXTRA_PREFIX               = "com.bririvia.rajamziane.PlaylistManager.extra.";

	/*
	 * Functions
	 */
	private static final String           PLAYLIST_ID                = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String           ACTION_LOAD                = ACTION_PREFIX + "action.LOAD";
	public static final String           ACTION_SAVE                = ACTION_PREFIX + "action.SAVE";
	/**
	 * Intercepted in onStartCommand, so it acts at once; its queued copy does nothing in
	 * onHandleIntent.
	 */
	private static final String           ACTION_CANCEL              = ACTION_PREFIX + "action.CANCEL";
	private static final String           ACTION_EXPAND              = ACTION_PREFIX + "action.EXPAND";
	private static final String           EXTRA_FILENAME             = EXTRA_PREFIX + "FILENAME";
	/**
	 * When this extra is absent, LOAD uses the 24-hour default. createLoadIntent sets it to 0,
	 * which disables the age check.
	 */
	private static final String           EXTRA_MAX_AGE_MILLISECS    = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String           EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String           EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String           EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when the filename is not the empty string.
	 */
	private static final String           EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String           EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String           EXTRA_STATUS               = EXTRA_PREFIX + "STATUS";

	/*
	 * Internal message bus
	 */
	private LocalBroadcastManager broadcaster;
	
	// status broadcasts
	private   static final String        ACTION_PLAYLIST_PREFIX      = "com.bririvia.rajamziane.Audioplayer_1586449783_36c9787b1d.PlaylistManager.broadcast.";
	public static final String           ACTION_PLAYLIST_LOADED      = ACTION_PLAYLIST_PREFIX + "PLAYLIST_LOADED";
	private static final String           ACTION_PLAYLIST_NOT_LOADED  = ACTION_PLAYLIST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String           ACTION_PLAYLIST_SAVED       = ACTION_PLAYLIST_PREFIX + "PLAYLIST_SAVED";
	private static final String           ACTION_PLAYLIST_EXPANDED    = ACTION_PLAYLIST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String           ACTION_PLAYLIST_ERROR       = ACTION_PLAYLIST_PREFIX + "ERROR";
	
	/**
	 * Static, so the playlist outlives each service instance and other components can read it
	 * through getCurrentPlaylist. LOAD, EXPAND and setCurrentPlaylist replace it.
	 */
	private static Playlist               currentPlaylist            = null;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile  Playlist.PlaylistLoader  loader                = null;
	private volatile  Playlist.PlaylistBuilder expander              = null;
	private volatile  PlaylistStatus      status                     = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL in onStartCommand. LOAD checks it after its work and EXPAND checks it before
	 * building.
	 */
	private volatile  boolean             cancelled                  = false;
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	private static final long             DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
	/**
	 * loadPlaylist only applies an age limit when the value is above 0, so 0 accepts any age.
	 */
	private static final long             PLAYLIST_NO_MAX_AGE                = 0;
	
	/**
	 * Name of the SharedPreferences file that holds the persisted status.
	 */
	private static final String           PERSIST_NAME   = "com.bririvia.rajamziane.Audioplayer_1586449783_36c9787b1d.PlaylistManager";
	private static final String           STATUS_KEY     = "STATUS";

	/**
	 * build intent for the LOAD action
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586449783_36c9787b1d_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// This intent therefore loads the file whatever its age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_NO_MAX_AGE);
		return loadIntent;
	}

	public Audioplayer_1586449783_36c9787b1d_PlaylistManager()
	{
		super("Audioplayer_1586449783_36c9787b1d_PlaylistManager");
	}

	/**
	 * Loads the playlist from the given file, unless it is older than
	 * expiredMillisecs (a value of 0 or less accepts any age).
	 */
	private Playlist loadPlaylist(final String filename, final long expiredMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before opening, so the age is measured from the moment of the
				// request.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long lastUpdated = loader.timestamp;
					final long age = now - lastUpdated;
					// Example: with a limit of 86,400,000 and a file timestamp 90,000,000 ms ago,
					// the age exceeds the limit, so the status becomes STALE and null is returned.
					// A timestamp in the future gives a negative age, which also counts as stale.
					if (expiredMillisecs > 0 && (age < 0 || age > expiredMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnf)
			{
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Returns null when the file is stale, missing or unreadable, or when the loader reports
		// cancelled or failed. In the last two cases the status is left at LOADING.
		return playlist;
	}

	/**
	 * Gets the PlaylistStatus from persisted storage.
	 */
	static PlaylistStatus getStatus(ContextWrapper app)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = app.getSharedPreferences(PERSIST_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_KEY))
			{
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a constant.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Sets the current loaded playlist (could be partial).
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * The next three checks read the persisted status, not the field, so they work from outside a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast helper uses this, so it must be set before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// only stop if not SAVING the playlist
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			// A loader doing a save is skipped by the check above, so a save in progress can
			// finish while the service is destroyed.
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the parameters are checked, so bad input still
				// passes through this state.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long expiredMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, expiredMilliseconds);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist came back.
					if (cancelled == true || (loader != null && loader.isCancelled() == true) || (expander != null && expander.isCancelled() == true)) // cancelled by user
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{						
						if (playlist != null)
						{
							// Broadcast it!
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							// The shared playlist is updated before the broadcast, so receivers
							// can fetch it with getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
	
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else // not found or expired or error
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why nothing was loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else // bad parameters
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the shared playlist, so later reassignment does not affect
				// this expansion.
				Playlist current = currentPlaylist;				
				if (current != null)
				{
					final String id = current.id;
					
					// Each id must name a string-array resource. getStringArray throws
					// Resources.NotFoundException otherwise, and nothing here catches it.
					int filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename            = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports ERROR_SAVING
					// for it.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled == true)
					{ 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder starts from the current playlist's id and title, and the
							// lines below copy its other metadata.
							expander = new Playlist.PlaylistBuilder(current.id, current.title);
							if (expander != null)
							{
								String[] files  = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs  = resources.getStringArray(descsResId);
								String[] types  = resources.getStringArray(typesResId);
								expander.description = current.description;
								expander.artwork = current.artwork;
								expander.artist = current.artist;
								expander.genre = current.genre;
								// The arrays are passed to addTracks in the order files, titles,
								// descriptions, types.
								expandedPlaylist = expander.addTracks(files, titles, descs, types).build();
							}
						}
					}
					if (expander != null && expander.isCancelled() == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null)
					{		
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, because
						// currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(current);
						if (expandedPlaylist != null)
						{
							// Broadcast it!
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
	
							broadcaster.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding == true)
						{
							// Saving moves the status from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else // not found or expired or error
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist broadcasts
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The flag and the cancel calls reach the worker thread through the volatile
				// fields while a job is still running.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping triggers onDestroy, which cancels any loader or expander that is still
				// active.
				stopSelf();
			}
		}
		// The intent still goes to the superclass, which queues CANCEL for onHandleIntent as well.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastSaved(final String filename)
	{
		// Broadcast it!
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String filename, final String id)
	{
		// Broadcast it!
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Receivers read the failure reason from the status that was set just before this call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			broadcastIntent.putExtra(PLAYLIST_ID, id);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Starts as true, so any path that fails validation or throws ends in ERROR_SAVING.
		boolean errored = true;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means onDestroy sees the SAVING status and leaves this
			// save alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					// Status moves to SAVED and the SAVED broadcast is sent only if this call
					// returns without throwing.
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					errored = false;
					broadcastSaved(filename);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		if (errored == true)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The field serves this instance's broadcasts, and the persisted copy serves the static
		// getStatus.
		persistStatus(STATUS_KEY, status);
	}

	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PERSIST_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored value is updated before the next step
				// or broadcast.
				editor.commit();
			}
		}
	}
}
