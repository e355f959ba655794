package com.dormeria.djtiktok2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles load, expand, save and cancel requests one at a time on its worker
 * thread. Results go out as local broadcasts, and every status change is also written to shared
 * preferences so that other components can read it through readStatus.
 */
public class AudioplayerPlaylistManager extends IntentService {

    // the prefix for actions, broadcasts and preferences
    private static final String PACKAGE_PREFIX = "com.dormeria.djtiktok2020.Audioplayer_1606736411_18a99159f6.PlaylistManager.";
    
    // the prefix for intent extras
    private static final String EXTRA_PREFIX = "com.dormeria.djtiktok2020.PlaylistManager.";
    
    // the key for preference values
    private static final String STATUS = "STATUS";
    
    // intent actions and broadcasts
    static final String ACTION_LOAD =
    	PACKAGE_PREFIX + "action.LOAD";
    
    static final String BROADCAST_PLAYLIST_LOADED =
    	PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    static final String ACTION_EXPAND =
    	PACKAGE_PREFIX + "action.EXPAND";
    
    static final String BROADCAST_PLAYLIST_EXPANDED =
    	PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    static final String ACTION_SAVE =
    	PACKAGE_PREFIX + "action.SAVE";
    
    static final String BROADCAST_PLAYLIST_SAVED =
    	PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED"; 
    
    static final String BROADCAST_ERROR =
    	PACKAGE_PREFIX + "broadcast.ERROR"; 
    
    static final String ACTION_CANCEL =
    	PACKAGE_PREFIX + "action.CANCEL";
    
    // the default max age (in milliseconds) of the loaded playlist
    private static final long ONE_DAY = 1000L * 60L * 60L * 24L;
    
    // descriptive intent extras
    static final String EXTRA_FILENAME =
    	EXTRA_PREFIX + "extra.FILENAME";
    
    static final String EXTRA_PLAYLIST_ID =
    	EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    static final String EXTRA_STATUS =
    	EXTRA_PREFIX + "extra.STATUS";
    
    static final String EXTRA_MAX_AGE_MILLISECS =
    	EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    static final String EXTRA_SAVE_AFTER_EXPANDING =
    	EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    static final String EXTRA_FILES_RES_ID =
    	EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    static final String EXTRA_TITLES_RES_ID =
    	EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    static final String EXTRA_DESCRIPTIONS_RES_ID =
    	EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    static final String EXTRA_TRACK_TYPES_RES_ID =
    	EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    // the current status of the playlist manager
    private volatile PlaylistStatus status;
    
    // the current playlist
    private static Playlist currentPlaylist = null;
    
    // variables to manage the Playlist object for the duration of the intent
    private volatile Playlist.PlaylistLoader loader  = null;
    private volatile Playlist.PlaylistExpander expander = null;
    
    // the local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    
    // whether the service has been cancelled
    private volatile boolean cancelled = false;
    
    // constructor
    public AudioplayerPlaylistManager() {
		// The name passed to super names the worker thread. The status stays UNKNOWN until the
		// first intent sets it.
		super("Audioplayer_1606736411_18a99159f6_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
    
    /**
     * Create intent for loading a playlist
     * @param context the context
     * @param filename the name of the file to load
     * @return the new intent
     */
    static Intent createLoadIntent(
    		Context context,
    		String filename) {
    	// create the intent
    	final Intent intent = new Intent(
    			ACTION_LOAD,
    			null,
    			context,
    			AudioplayerPlaylistManager.class);
    	// add extras
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 tells loadPlaylist to accept the file whatever its age. Intents that lack
    	// this extra fall back to ONE_DAY in onHandleIntent.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Load a playlist from a file
     * @param filename the name of the file to load
     * @param maxAgeMillisecs the maximum age of the file that is "fresh"
     * @return a playlist or null if an error occurred loading it OR if the loaded file
     * is too old
     */
    private Playlist loadPlaylist(
    		String filename,
    		long maxAgeMillisecs) {
    	// initialize returned value
    	Playlist playlist = null;
    	// initialize loader
    	loader = new Playlist.PlaylistLoader();
    	// The loader is held in a field so that a cancel request or onDestroy can mark it
    	// cancelled while load() is running. If the loader was cancelled, no status is set here
    	// and null is returned; the caller then reports CANCELLED_LOADING.
    	if (null != loader) {
        	// load the playlist
        	try {
        		// get the loading timestamp
        		final long loadingTimestamp =
        			System.currentTimeMillis();
	        	// load the playlist from the playlist file
        		loader.load(this, filename);
        		// verify that loading was complete
        		if (!loader.isCancelled()&&
        			!loader.hasFailed()) {
        			// get the age of the file
        			final long fileAgeMillis =
        				loadingTimestamp - loader.timestamp;
        			// A max age of 0 or less accepts any file. Otherwise the age must lie between
        			// 0 and the max age. For example, with ONE_DAY (86,400,000 ms), a file stamped
        			// 90,000,000 ms before loading is STALE. A file stamped in the future has a
        			// negative age and is also STALE.
        			if ((0 >= maxAgeMillisecs) ||
        				((0 <= fileAgeMillis) &&
        				(fileAgeMillis <= maxAgeMillisecs))) {
	        			playlist = loader.getPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	        			// hand the playlist to the audio service
	        			AudioService.onPlaylistLoaded(playlist);
        			} else {
        				setStatus(PlaylistStatus.STALE);
        			}
        		} else if (loader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	} catch (FileNotFoundException e) {
        		// FileNotFoundException is caught before IOException because it is a subclass, so
        		// a missing file reports NOT_FOUND rather than ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
    	// return the playlist
    	return playlist;
    }
    
    /**
     * Save a playlist
     * @param playlist The playlist to save
     * @param filename The file to save it in
     */
    private void savePlaylist(
    		Playlist playlist,
    		String filename) {
    	// verify that the playlist isn't null, and that filename is defined
    	if ((null != playlist) &&
    		(null != filename) &&
    		(!"".equals(filename))) {
    		// update the status
    		setStatus(PlaylistStatus.SAVING);
    		// create the playlist loader
    		loader =
            	new Playlist.PlaylistLoader(playlist);
    	    // verify the loader object
    		if (null != loader) {
    			// save the playlist
	    	    try {
	    	    	// On success this sets SAVED, broadcasts and returns early. Every other path
	    	    	// (null playlist, null or empty filename, IOException) falls through to
	    	    	// ERROR_SAVING and an error broadcast.
	    	    	loader.save(this, filename);
	    	    	// update the status
	    	    	setStatus(PlaylistStatus.SAVED);
	    	    	// broadcast a message indicating that the playlist
	    	    	// was saved
	    	    	broadcastPlaylistSaved(filename);
	    	    	return;
	    	    } catch (IOException e) {
	    	    	e.printStackTrace();
	    	    	// the exception will break through here and set to error
	    	    }
    		}
    	}
    	// there was an error
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	// The filename may be null here, in which case the error broadcast carries no filename
    	// extra.
    	broadcastError(filename, null);
    }
    
    // Methods for accessing the current status of the playlist manager
    /**
     * Read the playlist manager's current status from preferences
     * @param contextWrapper the context wrapper
     * @return the appropriate status value
     */
    static PlaylistStatus readStatus(
    		ContextWrapper contextWrapper) {
    	// initialize status
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// read the value from the shared preferences
    	final SharedPreferences preferences =
    		contextWrapper.getSharedPreferences(
    				PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1),
    				Context.MODE_PRIVATE);
    	// The preferences file is named by PACKAGE_PREFIX without its trailing dot, and saveStatus
    	// must use the same name.
    	if (null != preferences) {
	    	// see if the status exists
	    	if (preferences.contains(STATUS)) {
	    		final String statusValue =
	    			preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
	    		// valueOf throws IllegalArgumentException if the stored string is not the name of
	    		// a PlaylistStatus constant, so renaming or removing a constant affects values
	    		// already stored.
	    		status = PlaylistStatus.valueOf(statusValue);
	    	}
    	}
    	// This is UNKNOWN when no status has been stored yet.
    	return status;
    }
    
    /**
     * Set the status and save it in preferences
     * @param status the status
     */
    private void setStatus(
        	PlaylistStatus status) {
    	// update the status member variable
    	this.status = status;
    	// save the status
    	saveStatus(
        	STATUS,
        	status);
    }
    
    /** Save a preference in shared preferences
     * @param key The key
     * @param value The value
     */
    private void saveStatus(
    	String key,
    	PlaylistStatus value) {
    	// save the preference
		final SharedPreferences settings = 
			getSharedPreferences(
					PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1),
					Context.MODE_PRIVATE);
    	if (null != settings) {
			final SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
    	}
    }
    
    /**
     * Report that the playlist was loaded
     * @param playlist The playlist that was loaded
     * @param filename The name of the playlist file
     */
    private void broadcastPlaylistLoaded(
    		Playlist playlist,
    		String filename) {
    	// create the broadcast intent
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// add the valid playlist to the intent and the field in this object
    	currentPlaylist = playlist;
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Only the id travels in the broadcast. Receivers get the object from getCurrentPlaylist,
        // which is why currentPlaylist is assigned before sending. The playlist must not be null.
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        // send the broadcast
    	localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Report that the playlist was saved
     * @param filename The filename of the file that was saved
     */
    private void broadcastPlaylistSaved(
        	String filename) {
        	// create the broadcast intent
        	final Intent broadcastIntent = new Intent();
        	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	// add the filename extra
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            // send the broadcast
        	localBroadcastManager.sendBroadcast(broadcastIntent);
    }

	/**
     * Report that the playlist was not loaded
     * @param playlist The playlist that was not loaded
     * @param filename The name of the playlist file
     */
    private void broadcastPlaylistNotLoaded(
    		Playlist playlist,
    		String filename) {
    	// create the broadcast intent
    	final Intent broadcastIntent = new Intent();
    	// Receivers tell NOT_FOUND, STALE and ERROR_LOADING apart through EXTRA_STATUS.
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// add the status to the intent
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // add the filename
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // send the broadcast
    	localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Report that the playlist was expanded
     * @param playlist The playlist that was expanded
     */
    private void broadcastPlaylistExpanded(
    		Playlist playlist) {
    	// create the broadcast intent
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// add the valid playlist to the intent and the field in this object
    	currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        // send the broadcast
    	localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Report that an error occurred
     * @param filename (Optional) The name of the file that we were trying to
     * load or save
     * @param playlistId (Optional) The playlist that we were trying to expand
     */
    private void broadcastError(
    		String filename,
    		String playlistId) {
    	// create the broadcast intent
    	final Intent broadcastIntent = new Intent();
    	// EXTRA_STATUS carries whatever status was set just before, so callers set the status
    	// first.
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// add the status to the intent
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // add the optional file name if specified
        if (null != filename) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        // add the optional playlist id if specified
        if (null != playlistId) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // send the broadcast
    	localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
	/**
	 * Install the playlist (into the static field for this class)
	 * @param playlist The playlist to install
	 */
	static void setCurrentPlaylist(
			Playlist playlist) {
		// The field is static, so it is shared by all instances and outlives a destroyed service
		// within the same process.
		currentPlaylist = playlist;
	}

	/**
	 * Get the currently loaded playlist
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reveal if the playlist is expanding
	 * @param contextWrapper the context wrapper
	 * @return true if it is expanding, false if not
	 */
	static boolean isExpanding(
			ContextWrapper contextWrapper) {
		// These checks read preferences rather than the field, so any component can call them
		// without a service instance.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reveal if the playlist is loading or expanding
	 * @param contextWrapper the context wrapper
	 * @return true if loading or expanding, false if not
	 */
	static boolean isLoadingOrExpanding(
	    		ContextWrapper contextWrapper) {
	    	final PlaylistStatus status =
	    		readStatus(contextWrapper);
	    	return (status == PlaylistStatus.LOADING) ||
	    		(status == PlaylistStatus.EXPANDING);
	    }
    
    /**
     * Reveal if the playlist is saving or expanding
     * @param contextWrapper the context wrapper
     * @return true if saving or expanding, false if not
     */
    static boolean isSavingOrExpanding(
    		ContextWrapper contextWrapper) {
    	final PlaylistStatus status =
    		readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING) ||
    		(status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @return the packagePrefix
     */
    public static String getPackagePrefix() {
    	// The returned prefix includes its trailing dot.
    	return PACKAGE_PREFIX;
    }
	
	// inherited methods from IntentService
    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
    	// Broadcasts need this manager, so no broadcast may be sent before onCreate.
    	super.onCreate();
    	// get the local broadcast manager
    	localBroadcastManager =
    		LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// cancel loading if necessary
		if (PlaylistStatus.SAVING != status) {
			// While the status is SAVING the loader is left alone, so a save in progress can
			// finish. Otherwise a running load or save is marked cancelled.
			if ((null != loader) &&
				((loader.isLoading()) ||
					(loader.isSaving())))
					loader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// cancel expanding if necessary
		if ((null != expander) &&
			((expander.isRunning()) ||
				(expander.isPending()))) {
			// The expander is cancelled whether it is running or still pending.
			expander.cancel();
		}
		// invoke the super class
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// handle null intent
		if (null == intent) return;
		// fetch intent action
		final String action = intent.getAction();
		// perform action based on it
		if (ACTION_LOAD.equals(action)) {
			// set status
			setStatus(PlaylistStatus.LOADING);
			// fetch the playlist filename
			final String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			// fetch the max age
			final long maxAgeMillis =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
			// a filename is required
			if ((null == filename) ||
				("".equals(filename))) {
				// A missing or empty filename fails before any loader is created. The filename in
				// the error broadcast may be null.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// load the playlist
			final Playlist playlist = loadPlaylist(
					filename,
					maxAgeMillis);
			// abort if cancelled
	    	if ((cancelled) ||
	    		(null != loader) && (loader.isCancelled()) ||
	    		(null != expander) && (expander.isCancelled())) {
	    		// This check runs after loadPlaylist returns, so a cancel that arrives mid-load
	    		// discards even a successfully loaded playlist and reports CANCELLED_LOADING
	    		// instead.
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}
	    	// broadcast based on status
	    	if (null != playlist) {
	    		// currentPlaylist is replaced only here, on a successful load.
	    		broadcastPlaylistLoaded(playlist, filename);
	    	} else {
	    		broadcastPlaylistNotLoaded(playlist, filename);
	    	}
		} else if (ACTION_EXPAND.equals(action)) {
			// set status
			setStatus(PlaylistStatus.EXPANDING);
			// fetch the previously loaded playlist
			final Playlist ucPlaylist = currentPlaylist;
			// nothing can be expanded without a loaded playlist
			if (null == ucPlaylist) {
				// Expanding works on currentPlaylist, so a load or setCurrentPlaylist must come
				// first.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured now so that later error broadcasts can name the playlist.
			final String playlistId = ucPlaylist.id;
			// get intent parameters
			final int filesArrayResId =
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// Like the files id, each array id must name a string-array resource. The default 0
			// names none.
			final int titlesArrayResId =
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsArrayResId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesArrayResId =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// get the filename
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving requires the flag and a non-empty filename. A null filename passes this test,
			// but savePlaylist then rejects it with ERROR_SAVING.
			final boolean savePlaylist = (!"".equals(filename)) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			// abort if cancelled
	    	if (cancelled) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, ucPlaylist.id);
	    		return;
	    	} else {
	    		// proceed if non-null
				if (null != ucPlaylist) {
					// get the resource
					final Resources resources =
						getResources();
					if (null != resources) {
						// create the expander object
						expander = new Playlist.PlaylistExpander(
								ucPlaylist.id,
								ucPlaylist.title);
						if (null != expander) {
							// read the resources
							final String files[] =
								resources.getStringArray(filesArrayResId);
							final String titles[] =
								resources.getStringArray(titlesArrayResId);
							final String descriptions[] =
								resources.getStringArray(descriptionsArrayResId);
							final String trackTypes[] =
								resources.getStringArray(trackTypesArrayResId);
							// save other expansion info
							expander.description =
								ucPlaylist.description;
							// The loaded playlist's metadata is copied onto the expander so that
							// the expanded result keeps it.
							expander.category =
								ucPlaylist.category;
							expander.author =
								ucPlaylist.author;
							expander.artwork =
								ucPlaylist.artwork;
							// expand the playlist and fetch the result
							expandedPlaylist = expander.
							expand(
									files,
									titles,
									descriptions,
									trackTypes).getPlaylist();
						}
					}
				}
	    	}
	    	// abort if cancelled
	    	if ((null != expander) && (expander.isCancelled())) {
	    		// A cancel during expansion discards the expanded result.
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
	    		return;
	    	}
	    	// broadcast based on status
	    	if (null != expandedPlaylist) {
	    		// EXPANDED is stored before the broadcast, so receivers calling readStatus see it.
	    		setStatus(PlaylistStatus.EXPANDED);
	    		// hand the playlist to the audio service
	    		AudioService.onPlaylistExpanded(expandedPlaylist);
	    		broadcastPlaylistExpanded(expandedPlaylist);
	    		// save the playlist if specified
	    		if (savePlaylist) {
	    			// The save runs after the expanded broadcast on the same worker thread, so the
	    			// status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
	    			savePlaylist(
	    					expandedPlaylist,
	    					filename);
	    		}
	    	} else {
	    		// A null result also covers a null resources object or a null expander.
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
	    	}
		} else if (ACTION_SAVE.equals(action)) {
			// set status
			setStatus(PlaylistStatus.SAVING);
			// fetch member variables
	    	final Playlist ucPlaylist = currentPlaylist;
	    	// fetch the filename
	    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	// save the playlist
	    	savePlaylist(
	    		ucPlaylist,
	    		filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
	 * while the worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(
			Intent intent,
			int flags,
			int startId) {
		if ((null != intent) &&
			(ACTION_CANCEL.equals(intent.getAction()))) {
			// set the flag
			cancelled = true;
			// shut down immediately
			if (null != loader) {
				loader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			// The flag is never cleared on this instance, so intents queued behind the cancel also
			// see it set.
			stopSelf();
		}
		// The cancel intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
