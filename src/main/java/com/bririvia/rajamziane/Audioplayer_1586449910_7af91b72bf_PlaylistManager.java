/*
 * Runs playlist jobs on a background worker thread: it loads a playlist from a file, expands the
 * loaded playlist with tracks from string-array resources, and saves a playlist to a file. Callers
 * start the service with an ACTION_* intent. onHandleIntent handles one intent at a time, records
 * each phase through setStatus into SharedPreferences, and replies with local broadcasts that
 * carry the EXTRA_* values. The current playlist lives in a static field, so a load or an
 * expansion must succeed before ACTION_SAVE or ACTION_EXPAND has anything to work on. Cancellation
 * arrives through onStartCommand on the main thread, which flags the running loader or builder
 * while the worker is still busy.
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

public class Audioplayer_1586449910_7af91b72bf_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from getPrefix, while the extra keys below are built
	 * from CLASS_NAME, so senders and receivers must use these constants rather than rebuilding
	 * the strings.
	 */
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String CLASS_NAME = "com.bririvia.rajamziane.PlaylistManager";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = CLASS_NAME + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = CLASS_NAME + ".extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = CLASS_NAME + ".extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = CLASS_NAME + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = CLASS_NAME + ".extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = CLASS_NAME  + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = CLASS_NAME + ".extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = CLASS_NAME + ".extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = CLASS_NAME + ".extra.TRACK_TYPES_RES_ID";

	/**
	 * Key under which setStatus stores the status name and from which readStatus reads it back.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives each service instance: ACTION_EXPAND and ACTION_SAVE read
	 * what an earlier load or expansion stored here, and other classes reach it through
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This field and the ones below are volatile because onStartCommand and onDestroy read or
	 * change them on the main thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1586449910_7af91b72bf_PlaylistManager() {
		super(Audioplayer_1586449910_7af91b72bf_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds an ACTION_LOAD intent for this service. A max age of 0 turns off the staleness check
	 * in loadPlaylist, so a saved playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(
				Audioplayer_1586449910_7af91b72bf_PlaylistManager.ACTION_LOAD, 
				null, 
				context,
                Audioplayer_1586449910_7af91b72bf_PlaylistManager.class);
		i.putExtra(Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public static String getPrefix() {
		return "com.bririvia.rajamziane.Audioplayer_1586449910_7af91b72bf.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns the status last persisted by setStatus, or UNKNOWN when nothing has been stored yet.
	 * It reads shared preferences, so it works whether or not the service is running. A stored
	 * string that is not a PlaylistStatus constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.bririvia.rajamziane.Audioplayer_1586449910_7af91b72bf.PlaylistManager",
				Context.MODE_PRIVATE
				);
		if (prefs != null && prefs.contains(
                Audioplayer_1586449910_7af91b72bf_PlaylistManager.PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(
                            Audioplayer_1586449910_7af91b72bf_PlaylistManager.PREF_STATUS,
                            PlaylistStatus.UNKNOWN.name())
					);
		}

		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1586449910_7af91b72bf_PlaylistManager.loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Audioplayer_1586449910_7af91b72bf_PlaylistManager.readStatus(contextWrapper)
				== PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers answer from the persisted status, so if a job stops before reaching a final
	 * status, its last phase, such as LOADING, keeps being reported until the next setStatus call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audioplayer_1586449910_7af91b72bf_PlaylistManager.readStatus(
                contextWrapper);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audioplayer_1586449910_7af91b72bf_PlaylistManager.readStatus(
                contextWrapper);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status name, so receivers tell failures apart by
	 * EXTRA_STATUS, for example CANCELLED_LOADING versus ERROR_SAVING. The filename and playlist
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
                Audioplayer_1586449910_7af91b72bf_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra(
				Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_STATUS, 
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_FILENAME, 
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_PLAYLIST_ID, 
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * Reports a successful save and passes the filename back so a receiver can match the broadcast
     * to its request.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                Audioplayer_1586449910_7af91b72bf_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(
                Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_FILENAME,
                filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
	
    /**
     * Runs on the IntentService worker thread, one intent at a time, so a long load delays every
     * later intent, including the queued copy of ACTION_CANCEL.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (Audioplayer_1586449910_7af91b72bf_PlaylistManager.ACTION_LOAD.equals(action)) {
	    		// The status is set first so isLoadingOrExpanding reports LOADING while the file
	    		// is being read.
	    		setStatus(PlaylistStatus.LOADING);
	    		String filename = intent.getStringExtra(
                        Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_FILENAME);
	    		// Without the extra, the max age defaults to 86400000 ms, which is one day;
	    		// createLoadIntent always passes 0 instead.
	    		long maxAgeMillisecs = intent.getLongExtra(
                        Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
                        86400000L);

				// A null or empty filename goes straight to ERROR_LOADING without creating a
				// loader.
				if (filename != null && !"".equals(filename)) {
	        		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so once any cancel flag is set,
                    // even a fully loaded playlist is dropped and reported as CANCELLED_LOADING.
                    if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
                    }
	        		else if (playlist != null) {
	        			if (playlist != null) {
    						Intent broadcastIntent = new Intent();
    	            		broadcastIntent.setAction(
                                    Audioplayer_1586449910_7af91b72bf_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    	            		broadcastIntent.addCategory("android.intent.category.DEFAULT");
    	            		
    	            		// The static field is updated before the broadcast so that a receiver
    	            		// calling getLoadedPlaylist sees the new playlist.
    	            		Audioplayer_1586449910_7af91b72bf_PlaylistManager.loadedPlaylist = playlist;
    	            		broadcastIntent.putExtra(
    	            				Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_FILENAME, 
    	            				filename);
    	            		broadcastIntent.putExtra(
    	            				Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_PLAYLIST_ID, 
    	            				playlist.id);
    	                    broadcastManager.sendBroadcast(broadcastIntent);
	        			}
	        		}
	        		else {
	        			// A null playlist here means loadPlaylist set STALE, NOT_FOUND or
	        			// ERROR_LOADING, or the loader reported failure and the status stayed
	        			// LOADING; EXTRA_STATUS tells which case applies.
	        			Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction(
                                Audioplayer_1586449910_7af91b72bf_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
	            		broadcastIntent.addCategory("android.intent.category.DEFAULT");
	    				broadcastIntent.putExtra(
	    						Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_STATUS, 
	    						status.name());
	    				broadcastIntent.putExtra(
                                Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_FILENAME,
                                filename);
	    				broadcastManager.sendBroadcast(broadcastIntent);
	        		}
				}
				else {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
				}
	        } 
	        else if (Audioplayer_1586449910_7af91b72bf_PlaylistManager.ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		// Expansion always starts from the playlist that a previous load or expansion left
	    		// in the static field; without one it fails at once with ERROR_EXPANDING.
	    		Playlist originalPlaylist = Audioplayer_1586449910_7af91b72bf_PlaylistManager.loadedPlaylist;
	    		
	        	if (originalPlaylist != null) {
	        		String originalPlaylistId = originalPlaylist.id;
		        	// Each resource id defaults to 0 when its extra is missing, and
		        	// Resources.getStringArray rejects 0 with Resources.NotFoundException, which
		        	// is not caught here.
		        	int filesResId = intent.getIntExtra(
	                        Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_FILES_RES_ID, 0);
		        	int titlesResId = intent.getIntExtra(
	                        Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsResId = intent.getIntExtra(
	                        Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId = intent.getIntExtra(
	                        Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
		        	String filename = intent.getStringExtra(
	                        Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_FILENAME);
		        	// A missing filename still counts as a save request when the extra is true;
		        	// savePlaylist then rejects it and broadcasts ERROR_SAVING.
		        	boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(
	                        Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, 
	        				false);
		        	Playlist newPlaylist = null;
		        	
		        	// A cancel that arrives before this job reaches the builder is honoured here,
		        	// before any resources are read.
		        	if (Audioplayer_1586449910_7af91b72bf_PlaylistManager.this.cancelled) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, originalPlaylist.id);
		                return;
					}
		        	else if (originalPlaylist != null) {
		    			Resources resources = getResources();
		    			if (resources != null) {
	    	            	// The builder is kept in a field rather than a local so that
	    	            	// onStartCommand and onDestroy can cancel the build from the main
	    	            	// thread.
	    	            	expander = new Playlist.PlaylistBuilder(
	    	            			originalPlaylist.id, originalPlaylist.title);
	    	            	if (expander != null) {
				    			String[] files = resources.getStringArray(filesResId);
				    			String[] titles = resources.getStringArray(titlesResId);
				    			String[] descriptions = resources.getStringArray(descriptionsResId);
				    			String[] trackTypes = resources.getStringArray(trackTypesResId);
				    			
				    			// The builder only takes id and title, so these fields are copied
				    			// here to carry over into the expanded playlist.
				    			expander.description = originalPlaylist.description;
				    			expander.artwork = originalPlaylist.artwork;
				    			expander.artist = originalPlaylist.artist;
				    			expander.genre = originalPlaylist.genre;
				    			// The four arrays are handed to addTracks together;
				    			// PlaylistBuilder decides how their entries are matched up.
				    			newPlaylist = expander.addTracks(
				    					files, 
				    					titles, 
				    					descriptions, 
				    					trackTypes)
				    					.build();
	    	            	}
		    			}
		        	}
		        	
		        	// This check runs after the build, so a cancel during addTracks or build
		        	// discards newPlaylist even if one was produced.
		        	if (expander != null && expander.isCancelled()) {
		            	// Expansion was cancelled
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, originalPlaylistId);
					}
		        	else if (newPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				// Called while the static field still holds the original playlist, before
	    				// it is replaced below.
	    				AudioService.onPlaylistExpanded(originalPlaylist);
	    				if (newPlaylist != null) {
	    					Intent broadcastIntent = new Intent();
	    	            	broadcastIntent.setAction(
	                                Audioplayer_1586449910_7af91b72bf_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	    	            	broadcastIntent.addCategory("android.intent.category.DEFAULT");
	    	            	
	    	            	Audioplayer_1586449910_7af91b72bf_PlaylistManager.loadedPlaylist = newPlaylist;
	    	            	broadcastIntent.putExtra(
	    	            			Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_PLAYLIST_ID, 
	    	            			newPlaylist.id);
	    	                broadcastManager.sendBroadcast(broadcastIntent);
	    				}
	    				// The save runs in this same job after the expanded broadcast, so
	    				// receivers get BROADCAST_PLAYLIST_EXPANDED before
	    				// BROADCAST_PLAYLIST_SAVED or the save error.
	    				if (shouldSave) {
		                    savePlaylist(newPlaylist, filename);
	    				}
		            }
		            else {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, originalPlaylistId);
		        	}
	        	}
	        	else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	        	}
	        }
	        else if (Audioplayer_1586449910_7af91b72bf_PlaylistManager.ACTION_SAVE.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
	    		// Saves whatever playlist is currently in the static field; if no load or
	    		// expansion has stored one, savePlaylist reports ERROR_SAVING.
	    		Playlist loadedPlaylist = Audioplayer_1586449910_7af91b72bf_PlaylistManager.loadedPlaylist;
	    		String filename = intent.getStringExtra(
                        Audioplayer_1586449910_7af91b72bf_PlaylistManager.EXTRA_FILENAME);
	            savePlaylist(loadedPlaylist, filename);
	        }
	        else if (Audioplayer_1586449910_7af91b72bf_PlaylistManager.ACTION_CANCEL.equals(action)) {
	            // Do nothing. Cancelling is handled in onStartCommand.
	        }
    	}
    }

	/**
	 * Opens the file with a new loader, stored in a field so the main thread can cancel it. The
	 * playlist is returned only when the load is not cancelled, has not failed and is not stale.
	 * Every other outcome returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	    Playlist playlist = null;

	    loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
	        try {
	        	long startTime = System.currentTimeMillis();
	            loader.open(this, filename);
	            if (!loader.isCancelled() && !loader.hasFailed()) {
		        	// The age runs from the loader's timestamp to the moment the open began. For
		        	// example, a timestamp of 1,000 and a start time of 5,000 give 4,000 ms, which
		        	// passes a one-day limit. A negative age means the timestamp lies in the
		        	// future, and that also counts as stale.
		        	long elapsedMillisecs = startTime - loader.timestamp;
		        	if (maxAgeMillisecs > 0 && (elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMillisecs)) {
		        		// A stale playlist is never read, so the caller gets null and sends
		        		// BROADCAST_PLAYLIST_NOT_LOADED with the STALE status.
		        		setStatus(PlaylistStatus.STALE);
		        	}
		        	else {
		        		playlist = loader.getPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        		AudioService.onPlaylistLoaded(playlist);	
		        	}
	            }
	        } 
	        catch (FileNotFoundException e) {
	            // FileNotFoundException extends IOException, so it must be caught first to produce
	            // NOT_FOUND rather than ERROR_LOADING.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    }

	    return playlist;
	}
	

	@Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside this app's process, and receivers must register with the same
        // LocalBroadcastManager instance to get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy() {
		// When the service goes away, a loader that is still pending or running is marked
		// cancelled. During a save this is skipped, because the loader field then holds the saving
		// loader and the save must not be interrupted.
		if (status != PlaylistStatus.SAVING
				&& loader != null 
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
        super.onDestroy();
    }
	

	/**
	 * Runs on the main thread as each intent arrives and before it is queued, so this is the only
	 * place where a cancel can reach a job the worker is busy with.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1586449910_7af91b72bf_PlaylistManager.ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	// Finish loading playlist.
            	if (loader != null) {
        			// Setting the state directly makes isCancelled return true for loadPlaylist
        			// and for the check in onHandleIntent.
        			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	// Finish expanding active playlist
				if (expander != null) {
					expander.cancel();
				}
	            // stopSelf leads to onDestroy, which cancels any loader or builder that is still
	            // pending or running.
	            stopSelf();
            }
        }
      		
		// The cancel intent is still passed on and queued; when the worker reaches it, the
		// ACTION_CANCEL branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// Saves the playlist to the given file and reports the result.
	private void savePlaylist(Playlist playlist, String filename) {
		// Only a non-null playlist with a non-empty filename is written; any other input falls
		// through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	    	// The save reuses the loader field, which is why onDestroy skips cancelling the loader
	    	// while status is SAVING.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
				try {
			    	loader.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // The return skips the error report below, while an IOException leaves the try
                    // block and falls through to it.
                    return;
				}
				catch (IOException e) {
                    e.printStackTrace();
				}
	    	}
	    	
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * commit writes synchronously, so once setStatus returns, readStatus called from any component
	 * sees the new value.
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
                "com.bririvia.rajamziane.Audioplayer_1586449910_7af91b72bf.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
		        editor.putString(key, value.name());
		        editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through this method so that the field and the stored preference
	 * stay in step.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		persistStatus(Audioplayer_1586449910_7af91b72bf_PlaylistManager.PREF_STATUS, value);
	}
}
