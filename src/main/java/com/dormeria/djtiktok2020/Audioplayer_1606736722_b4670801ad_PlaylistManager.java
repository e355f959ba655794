/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist from four string-array resources, and saves it to a file, each step started
 * by an action intent and reported back through local broadcasts. Every step records a
 * PlaylistStatus both in the volatile status field and in private SharedPreferences, so the static
 * isSavingOrExpanding, isLoadingOrExpanding and isExpanding helpers can query progress from any
 * context without a service instance. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so they need an earlier successful load or a
 * setCurrentPlaylist call. Cancel intents are caught in onStartCommand on the main thread and flag
 * the running loader or expander.
 */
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

public class Audioplayer_1606736722_b4670801ad_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.dormeria.djtiktok2020.Audioplayer_1606736722_b4670801ad.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dormeria.djtiktok2020.Audioplayer_1606736722_b4670801ad.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dormeria.djtiktok2020.Audioplayer_1606736722_b4670801ad.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dormeria.djtiktok2020.Audioplayer_1606736722_b4670801ad.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_LOADED = "com.dormeria.djtiktok2020.Audioplayer_1606736722_b4670801ad.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.dormeria.djtiktok2020.Audioplayer_1606736722_b4670801ad.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED = "com.dormeria.djtiktok2020.Audioplayer_1606736722_b4670801ad.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.dormeria.djtiktok2020.Audioplayer_1606736722_b4670801ad.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.dormeria.djtiktok2020.Audioplayer_1606736722_b4670801ad.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.dormeria.djtiktok2020.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dormeria.djtiktok2020.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dormeria.djtiktok2020.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dormeria.djtiktok2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dormeria.djtiktok2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dormeria.djtiktok2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dormeria.djtiktok2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dormeria.djtiktok2020.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dormeria.djtiktok2020.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREFERENCES_NAME = "com.dormeria.djtiktok2020.Audioplayer_1606736722_b4670801ad.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Mirrors the last value passed to setStatus; its name is copied into error and not-loaded
     * broadcasts, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread; loader holds the most recent load
     * or save loader, expander the most recent expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and not cleared in this class; the load and expand paths check it
     * after or before their work.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives the service instance, which IntentService destroys once its queue is
     * empty; callers reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1606736722_b4670801ad_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1606736722_b4670801ad_PlaylistManager");
    }

    public static String getKeyPrefix() {
        return PREFERENCES_NAME + '.';
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper
     * without a running service.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it parses the stored enum
     * name, which putStatus writes with name(), so valueOf gets a matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS_KEY)) {
                playlistStatus = PlaylistStatus.valueOf(
                        sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1606736722_b4670801ad_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a file loaded
        // through this intent is accepted however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because IntentService runs queued intents one
        // at a time, and a cancel reaching onHandleIntent would only run after the work it should
        // stop. Flagging loader and expander lets the running operation end early, and stopSelf
        // asks the service to stop, which leads to onDestroy.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The intent is still passed on, so a cancel is also queued; onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING so a save in progress is not marked cancelled; any
        // other pending or running load, and any pending or running expansion, is cancelled before
        // the service goes away.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the maximum age defaults to one day, 24 × 60 × 60 ×
                // 1000 = 86,400,000 ms; createLoadIntent passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load returns, whichever side flagged it, and
                // wins over the result: even a loaded playlist gets no loaded broadcast, and the
                // error broadcast carries CANCELLED_LOADING.
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }
                // A null playlist arrives with the status loadPlaylist left, such as STALE,
                // NOT_FOUND or ERROR_LOADING, and the not-loaded broadcast passes that status on.
                if (playlist != null) {
                    sendPlaylistLoaded(playlist, filename);
                } else {
                    sendPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared currentPlaylist, so a load, an earlier expansion
                // or setCurrentPlaylist must have stored one; otherwise the error broadcast has
                // neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistID = playlist.id;
                    // Missing resource ids default to 0.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs the extra set to true and a filename other than
                    // the empty string; a null filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;
                    // A cancel that arrived before expansion skips the resource reads entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(playlist, filesResID, titlesResID, descriptionsResID, trackTypesResID);
                    }

                    // A cancel during expansion is seen through the expander's own flag.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistID);
                        return;
                    }
                    // EXPANDED is stored and AudioService told before the broadcast, so receivers
                    // reading the status see it; the optional save runs afterwards and moves the
                    // status on through SAVING to SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        sendPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the shared currentPlaylist; a null playlist or missing filename ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // see onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of this
                // request.
                long operationTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = operationTime - loader.timestamp;

                    // Staleness is checked only for a positive maximum, and a timestamp later than
                    // the request (negative age) also counts as stale. Example: operationTime
                    // 1,000,000 and loader.timestamp 900,000 give an age of 100,000, fresh under
                    // the one-day default but stale under a 50,000 limit.
                    if ((maxAgeMillisecs > 0)
                            && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh load yields a playlist, and AudioService.onPlaylistLoaded
                        // runs here, before the cancel check in onHandleIntent.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a playlist with the original's id and title, copies subtitle, author, description and
     * artwork, and passes the four string arrays to the expander; each id must name a string-array
     * resource. The expander is stored in the field before expanding so a cancel intent or
     * onDestroy can reach it.
     */
    private Playlist expandPlaylist(Playlist originalPlaylist,
                                    int filesResID, int titlesResID,
                                    int descriptionsResID, int trackTypesResID) {
        Playlist expandedPlaylist = null;
        Resources res = getResources();
        if (res != null) {
            expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                    originalPlaylist.title);
            if (expander != null) {
                String[] filenames = res.getStringArray(filesResID);
                String[] titles = res.getStringArray(titlesResID);
                String[] descriptions = res.getStringArray(descriptionsResID);
                String[] trackTypes = res.getStringArray(trackTypesResID);
                expander.subtitle = originalPlaylist.subtitle;
                expander.author = originalPlaylist.author;
                expander.description = originalPlaylist.description;
                expander.artwork = originalPlaylist.artwork;

                expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
            }
        }
        return expandedPlaylist;
    }

    /**
     * Success returns early; every other path, whether a null playlist, a null or empty filename,
     * or an IOException from save, falls through to ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null) {
            if (filename != null && ! "".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing the loader field with one wrapping p means that while the status is
                // SAVING, onDestroy leaves this loader alone, though a cancel intent still flags
                // it.
                loader = new Playlist.PlaylistLoader(p);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        sendPlaylistSaved(filename);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Keeping both copies lets broadcasts read the field while other components read the
     * preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after this call already sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void sendPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is set before broadcasting, so a receiver calling
            // getCurrentPlaylist gets this one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, for example STALE versus NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra gives the kind of failure; filename and playlist id are added only when
     * non-null.
     */
    private void sendError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
