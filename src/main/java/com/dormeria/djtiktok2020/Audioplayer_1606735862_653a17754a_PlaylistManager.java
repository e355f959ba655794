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
 * This class loads, expands and saves Playlist objects in the background on a separate thread,
 * notifying listener(s) of the results by broadcasting intents.
 * It also hands loaded and expanded Playlists to the AudioService.
 */
public class Audioplayer_1606735862_653a17754a_PlaylistManager extends IntentService {
    /**
     * Keys for intent extras.
     */
    public static final String EXTRA_FILENAME = "com.samplestudio.djtiktok2020.PlaylistManager.extra.FILENAME";
    /**
     * Carries PlaylistStatus.name() in PLAYLIST_NOT_LOADED and PLAYLIST_ERROR broadcasts, so
     * receivers can turn it back into a status with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.samplestudio.djtiktok2020.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.samplestudio.djtiktok2020.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.samplestudio.djtiktok2020.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.samplestudio.djtiktok2020.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESC_RES_ID = "com.samplestudio.djtiktok2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.samplestudio.djtiktok2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.samplestudio.djtiktok2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist. If the extra is absent, the
     * load uses DFLT_MAX_AGE_MILLISECS, which is 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.samplestudio.djtiktok2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Default max age for loaded playlist files
     */
    public static final long DFLT_MAX_AGE_MILLISECS = 24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000;

    /**
     * onHandleIntent picks its branch from these actions. ACTION_CANCEL has no branch there,
     * because onStartCommand acts on it before it is queued.
     */
    private static final String ACTION_EXPAND = "com.samplestudio.djtiktok2020.Audioplayer_1606735862_653a17754a.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.samplestudio.djtiktok2020.Audioplayer_1606735862_653a17754a.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.samplestudio.djtiktok2020.Audioplayer_1606735862_653a17754a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.samplestudio.djtiktok2020.Audioplayer_1606735862_653a17754a.PlaylistManager.action.CANCEL";

    /**
     * The status is kept in shared preferences so that getStatus can read it from any
     * ContextWrapper without a reference to a running service instance.
     */
    private static final String PREFS_NAME = "com.samplestudio.djtiktok2020.Audioplayer_1606735862_653a17754a.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Broadcast events.
     */
    public static final String PLAYLIST_LOADED = "com.samplestudio.djtiktok2020.Audioplayer_1606735862_653a17754a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.samplestudio.djtiktok2020.Audioplayer_1606735862_653a17754a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = "com.samplestudio.djtiktok2020.Audioplayer_1606735862_653a17754a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = "com.samplestudio.djtiktok2020.Audioplayer_1606735862_653a17754a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_ERROR = "com.samplestudio.djtiktok2020.Audioplayer_1606735862_653a17754a.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because onStartCommand sets it on the main thread and onHandleIntent reads it on
     * the worker thread. Only true is ever assigned; a new service instance starts with false.
     */
    private volatile boolean cancelled;
    /**
     * Volatile for the same reason: onStartCommand and onDestroy cancel it from the main thread
     * while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance between intents. EXPAND and SAVE read it, and
     * getLoadedPlaylist and setLoadedPlaylist expose it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the value last written to preferences. The broadcast helpers copy its name into
     * EXTRA_STATUS, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates the service, and also calls
     * the superclass constructor with a
     * name for the worker thread.
     */
    public Audioplayer_1606735862_653a17754a_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super(Audioplayer_1606735862_653a17754a_PlaylistManager.class.getSimpleName());
    }

    /**
     * <p>
     * Builds an intent that loads the given playlist file without any age limit.
     * </p>
     *
     * @param context  The context used to address this service.
     * @param filename The filename of the Playlist to load.
     *
     * @return The load intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606735862_653a17754a_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // 0L turns off the age check, so a file of any age is accepted; DFLT_MAX_AGE_MILLISECS
        // applies only when this extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * <p>
     * Returns the name of the prefix to be prepended to action and extra keys.
     * </p>
     *
     * @return The name of the prefix to be prepended to action and extra keys.
     */
    public static String getPrefix() {
        // Matches the start of the ACTION_ and broadcast constants above.
        return "com.samplestudio.djtiktok2020.Audioplayer_1606735862_653a17754a.PlaylistManager.";
    }

    /**
     * <p>
     * Returns the last status of the PlaylistManager stored in the shared preferences.
     * </p>
     *
     * @return The stored PlaylistStatus, or UNKNOWN if none has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the most recent status from SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());

            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // This works because writePreference only ever stores value.name().
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * <p>
     * Returns a boolean value indicating whether or not the PlaylistManager service is currently expanding a playlist.
     * </p>
     *
     * @return A boolean value indicating whether or not the PlaylistManager service is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Checks the stored status, not whether a thread is running, so the answer is whatever
        // status was written last.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * <p>
     * Returns a boolean value indicating whether or not the PlaylistManager service is currently loading (or expanding) a playlist.
     * </p>
     *
     * @return A boolean value indicating whether or not the PlaylistManager service is currently loading (or expanding) a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);

        // EXPANDING counts as loading too.
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * <p>
     * Returns a boolean value indicating whether or not the PlaylistManager service is currently saving (or expanding) a playlist.
     * </p>
     *
     * @return A boolean value indicating whether or not the PlaylistManager service is currently saving (or expanding) a playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);

        // EXPANDING counts as saving too, since an expand can end in savePlaylist when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Sets the status of the PlaylistManager and stores it in the shared preferences.
     *
     * @param playlistStatus The new status of the PlaylistManager.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        // The field is updated before the write, so broadcasts sent afterwards on this thread
        // carry the new status.
        status = playlistStatus;

        writePreference(PREF_STATUS, playlistStatus);
    }

    /**
     * <p>
     * Writes a single status preference value.
     * </p>
     *
     * @param name  The name/key used to "point to" the chunk of data written to disk.
     * @param value The status whose name is written to disk under this <code>name/key</code>.
     */
    private void writePreference(final String name, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(name, value.name());
                // commit() writes synchronously, so getStatus called from elsewhere after this
                // returns sees the new value. The blocking write runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * <p>
     * Initializes the service.
     * </p> {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through LocalBroadcastManager, so they reach only receivers inside this
        // app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * <p>
     * Cancels loaders, expanders, etc. and releases resources.
     * </p> {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a save in progress is not cut
        // short when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * <p>
     * Dispatches to other code depending on the action and extra(s) carried by the <code>Intent</code> argument.
     * </p>
     *
     * @param intent The <code>Intent</code> containing the action and extra(s) on which to dispatch to other code.
     *
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            //=======================
            // LOAD PLAYLIST ACTION
            //=======================

            if (ACTION_LOAD.equals(action)) {
                // Set before input is checked, so isLoading reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Audioplayer_1606735862_653a17754a_PlaylistManager.EXTRA_FILENAME);
                // An absent extra gives the one-day default (86,400,000 ms). createLoadIntent
                // passes 0, which turns the check off.
                final long maxAgeMillis = intent.getLongExtra(Audioplayer_1606735862_653a17754a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DFLT_MAX_AGE_MILLISECS);

                // Check for valid input values
                if ((filename == null) || "".equals(filename)) {
                    // This is an invalid filename. Cannot proceed.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // The filename may be null here; broadcastError then leaves out
                    // EXTRA_FILENAME.
                    broadcastError(filename, null /* playlistId */);

                    // Done. Bail.
                    return;
                }

                // Load the Playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Check whether the operation was cancelled
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    // Operation cancelled

                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    // A cancel that arrives while loading is reported as PLAYLIST_ERROR with
                    // CANCELLED_LOADING, not as PLAYLIST_NOT_LOADED.
                    broadcastError(filename, null /* playlistId */);

                    // Done. Bail.
                    return;
                }

                Intent broadcastIntent = null;

                // Loaded Playlist
                if (playlist != null) {
                    if (playlist != null) {
                        // Prepares the broadcast intent
                        broadcastIntent = new Intent();

                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Sets a reference to the Playlist that was just loaded
                        loadedPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Receivers can match the id against getLoadedPlaylist(), which was set
                        // just before.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // EXTRA_STATUS holds whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                    broadcastIntent = new Intent();

                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands the static playlist left by the last LOAD, EXPAND or setLoadedPlaylist
                // call.
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                // All four IDs must be supplied. Each is passed to getStringArray, which throws
                // Resources.NotFoundException for an ID that is not a string array, 0 included.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filenameArg = null;
                boolean save = false;

                if (playlist == null) {
                    // If there is no loaded Playlist, nothing can be done

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null /* filename */, null /* playlistId */);

                    // Done. Bail.
                    return;
                }
                else {
                    playlistId = playlist.id;

                    // Resource IDs for files, titles, descriptions and track types
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filenameArg = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the flag is set and the filename is not "". A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    save = (("".equals(filenameArg) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Cancellation is checked once before expanding and again after expanding.
                    if (cancelled) {
                        // Operation cancelled

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null /* filename */, playlist.id);

                        // Done. Bail.
                        return;
                    }
                    else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while expand or getPlaylist runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                String[] resourceFiles = resources.getStringArray(filesResId);
                                String[] resourceTitles = resources.getStringArray(titlesResId);
                                String[] resourceDescriptions = resources.getStringArray(descriptionsResId);
                                String[] resourceTrackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the Playlist's properties to the PlaylistExpander, then expands the Playlist
                                // Copies the playlist-level properties, so the expanded playlist
                                // keeps them.
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.album = playlist.album;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.expand(resourceFiles, resourceTitles, resourceDescriptions, resourceTrackTypes).getPlaylist();
                            }
                        }
                    }
                }

                // Check whether the expander was cancelled
                if ((expander != null) && expander.isCancelled()) {
                    // Operation cancelled

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null /* filename */, playlistId);

                    // Done.  Bail.
                    return;
                }

                Intent broadcastIntent = null;

                if (expandedPlaylist != null) {
                    // AudioService is given expandedPlaylist. loadedPlaylist is replaced only
                    // afterwards.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Hands the expanded Playlist to the AudioService
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // Prepares the broadcast intent
                        broadcastIntent = new Intent();

                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Sets a reference to the Playlist that was just expanded
                        loadedPlaylist = expandedPlaylist;

                        // PLAYLIST_EXPANDED goes out before any save. The save result follows as a
                        // separate PLAYLIST_SAVED or PLAYLIST_ERROR broadcast, and the status
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (save) {
                        savePlaylist(expandedPlaylist, filenameArg);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null /* filename */, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whichever playlist was last loaded or expanded.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(Audioplayer_1606735862_653a17754a_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * <p>
     * Loads the Playlist given its filename and maximum age in milliseconds.
     * </p>
     *
     * @param filename        The Playlist's filename
     * @param maxAgeMilliSecs The Playlist's maximum age, in milliseconds; 0 or less disables the age check
     *
     * @return The new Playlist object, or null if it could not be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Load the Playlist object from the filename
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the moment the request started.
                long startTime = System.currentTimeMillis();

                loader.load(this, filename);

                // Returns null. A cancelled load leaves the status to the caller, a failed one
                // is ERROR_LOADING.
                if ((loader.isCancelled() || loader.hasFailed())) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // For example, startTime − timestamp = 90,000,000 ms is more than the 86,400,000
                // ms default, so the file is STALE.
                long age = (startTime - loader.timestamp);

                // A negative age, meaning a timestamp later than startTime, is also treated as
                // stale.
                if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                    // This file is too old
                    setStatus(PlaylistStatus.STALE);

                    // No Playlist parsed, loaded
                    playlist = null;
                }
                else {
                    // AudioService receives the playlist here, before onHandleIntent stores it in
                    // loadedPlaylist.
                    playlist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // Hands the Playlist to the AudioService
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException err) {
                // FileNotFoundException extends IOException, so it must be caught first. NOT_FOUND
                // separates a missing file from other I/O errors.
                playlist = null;

                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException err) {
                err.printStackTrace();

                playlist = null;

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * <p>
     * Saves a Playlist to persistent storage [given its filename].
     * </p>
     *
     * @param playlist The Playlist object to be saved.
     * @param filename The filename to which to save the Playlist object.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename ends with ERROR_SAVING and a PLAYLIST_ERROR
        // broadcast that has no playlist id.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // These are invalid parameters. Cannot save to the specified filename.
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null /* playlistId */);

            return;
        }

        // Set again because EXPAND also calls this method, and there the status is EXPANDED at
        // this point.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field. While the status is SAVING, onDestroy does not cancel it.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);

            return;
        } catch (IOException err) {
            err.printStackTrace();
        }

        // Reached only when save threw IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null /* playlistId */);
    }

    /**
     * <p>
     * Broadcasts an announcement indicating that a Playlist has been saved to disk.
     * </p>
     *
     * @param filename The filename to which the playlist has been saved.
     */
    private void broadcastSaved(final String filename) {
        // Prepares the broadcast intent
        Intent intent = new Intent();

        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * <p>
     * Broadcasts an error event, including the status, the filename and the identifier of the playlist involved.
     * </p>
     *
     * @param filename   The filename of the Playlist involved, or null.
     * @param playlistId The identifier of the Playlist involved, or null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Prepares the broadcast intent
        Intent intent = new Intent();

        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * <p>
     * Returns the {@link Playlist} object most recently loaded or expanded through the <code>PlaylistManager</code> service.
     * </p>
     *
     * @see Playlist
     * @see #loadedPlaylist
     * @see #setLoadedPlaylist(Playlist)
     *
     * @return The {@link Playlist} object most recently loaded or expanded through the <code>PlaylistManager</code> service.
     */
    static Playlist getLoadedPlaylist() {
        // Static, so this value is shared by every service instance and every caller.
        return loadedPlaylist;
    }

    /**
     * <p>
     * Sets the {@link Playlist} object associated with the <code>PlaylistManager</code> service.
     * </p>
     *
     * @param playlist The {@link Playlist} object to be associated with the <code>PlaylistManager</code> service.
     * @see Playlist
     * @see #loadedPlaylist
     * @see #getLoadedPlaylist()
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * <p>
     * Handles the cancel action right away, cancelling the operation currently underway in the
     * <code>PlaylistManager</code> service, such as loading or expanding a Playlist object.
     * </p> {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is busy. stopSelf then ends the service, and onDestroy cancels
        // whatever is still pending.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // A flag used to indicate that the current operation has been cancelled.
            cancelled = true;

            // Cancels the loader
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Cancels the expander
            if (expander != null) {
                expander.cancel();
            }

            // Conclude service
            stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent has no branch for
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
