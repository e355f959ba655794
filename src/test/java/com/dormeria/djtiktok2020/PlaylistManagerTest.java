/*
 * Runs one set of playlist-service tests against three IntentService playlist managers. Each
 * manager is described by a Manager record holding its class, its action and broadcast prefix, its
 * extra prefix and its static accessors. setUp clears the manager's static current playlist and
 * registers a local receiver that appends each matching broadcast to a list. Each test sends
 * intents through StartedServices and then checks that list in order, together with the status the
 * manager stores. The tests cover expanding resource arrays into tracks, save and load round
 * trips, the not-loaded cases, missing filenames, cancelling a queued load and the status
 * predicates.
 */
package com.dormeria.djtiktok2020;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The same requests through each of the three playlist managers, with their own names.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Gathers, as method references, the parts that differ between managers. The three classes
     * spell their getters and prefixes differently, while actions and extras share the same
     * suffixes.
     */
    static final class Manager {
        final Class<? extends IntentService> serviceClass;
        final String prefix;
        /**
         * Kept apart from prefix because one manager's extra prefix differs from the others', so
         * extra names cannot be derived from prefix.
         */
        final String extraPrefix;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final BiFunction<Context, String, Intent> createLoadIntent;
        /**
         * Takes a ContextWrapper because status is read from shared preferences, as the last test
         * writes it.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Order matters: the last test checks these against EXPANDING, then EXPANDING or LOADING,
         * then EXPANDING or SAVING, whatever each method is called.
         */
        final List<Predicate<ContextWrapper>> isExpandingLoadingSaving;

        Manager(Class<? extends IntentService> serviceClass, String prefix, String extraPrefix,
                Consumer<Playlist> setCurrent, Supplier<Playlist> current,
                BiFunction<Context, String, Intent> createLoadIntent,
                Function<ContextWrapper, PlaylistStatus> status,
                List<Predicate<ContextWrapper>> isExpandingLoadingSaving) {
            this.serviceClass = serviceClass;
            this.prefix = prefix;
            this.extraPrefix = extraPrefix;
            this.setCurrent = setCurrent;
            this.current = current;
            this.createLoadIntent = createLoadIntent;
            this.status = status;
            this.isExpandingLoadingSaving = isExpandingLoadingSaving;
        }

        @Override
        public String toString() {
            // The {0} name pattern uses this, so each parameterized run is labelled with the
            // service's simple class name.
            return serviceClass.getSimpleName();
        }
    }

    /**
     * Each Object[] holds the single constructor argument, and the runner makes one test instance
     * per row.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][]{
                {new Manager(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getPackagePrefix(),
                        "com.dormeria.djtiktok2020.PlaylistManager.",
                        AudioplayerPlaylistManager::setCurrentPlaylist, AudioplayerPlaylistManager::getCurrentPlaylist,
                        AudioplayerPlaylistManager::createLoadIntent, AudioplayerPlaylistManager::readStatus,
                        Arrays.asList(AudioplayerPlaylistManager::isExpanding,
                                AudioplayerPlaylistManager::isLoadingOrExpanding,
                                AudioplayerPlaylistManager::isSavingOrExpanding))},
                {new Manager(Audioplayer_1606735862_653a17754a_PlaylistManager.class,
                        Audioplayer_1606735862_653a17754a_PlaylistManager.getPrefix(),
                        "com.samplestudio.djtiktok2020.PlaylistManager.",
                        Audioplayer_1606735862_653a17754a_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1606735862_653a17754a_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1606735862_653a17754a_PlaylistManager::createLoadIntent,
                        Audioplayer_1606735862_653a17754a_PlaylistManager::getStatus,
                        Arrays.asList(Audioplayer_1606735862_653a17754a_PlaylistManager::isExpanding,
                                Audioplayer_1606735862_653a17754a_PlaylistManager::isLoading,
                                Audioplayer_1606735862_653a17754a_PlaylistManager::isSaving))},
                {new Manager(Audioplayer_1606736722_b4670801ad_PlaylistManager.class,
                        Audioplayer_1606736722_b4670801ad_PlaylistManager.getKeyPrefix(),
                        "com.dormeria.djtiktok2020.PlaylistManager.",
                        Audioplayer_1606736722_b4670801ad_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1606736722_b4670801ad_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1606736722_b4670801ad_PlaylistManager::createLoadIntent,
                        Audioplayer_1606736722_b4670801ad_PlaylistManager::readStatus,
                        Arrays.asList(Audioplayer_1606736722_b4670801ad_PlaylistManager::isExpanding,
                                Audioplayer_1606736722_b4670801ad_PlaylistManager::isLoadingOrExpanding,
                                Audioplayer_1606736722_b4670801ad_PlaylistManager::isSavingOrExpanding))},
        });
    }

    private final Manager manager;
    /**
     * These are built per test instance, so the broadcasts list starts empty for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        // Each manager keeps its current playlist in a static, so it is reset before every test.
        manager.setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // Only the five names under prefix + "broadcast." are recorded; any other broadcast is
            // ignored.
            filter.addAction(manager.prefix + "broadcast." + name);
        }
        // An intent matches only if every category it carries is in the filter, so this lets
        // broadcasts with CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // List position is delivery order, which assertBroadcast indexes into.
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        // Explicit intent: the action carries the manager's prefix, and the component names the
        // service class that StartedServices.run builds.
        return new Intent(manager.prefix + "action." + action, null, app, manager.serviceClass);
    }

    private IntentServiceController<? extends IntentService> run(Intent intent) throws Exception {
        return StartedServices.run(intent);
    }

    /**
     * With a null status only the action is checked; otherwise the status extra must hold the enum
     * name and the stored status must agree with it.
     */
    private void assertBroadcast(int index, String name, PlaylistStatus status) {
        Intent broadcast = broadcasts.get(index);
        assertEquals(manager.prefix + "broadcast." + name, broadcast.getAction());
        if (status != null) {
            assertEquals(status.name(), broadcast.getStringExtra(manager.extraPrefix + "extra.STATUS"));
            assertEquals(status, manager.status.apply(app));
        }
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist("mix", "The Mix");
        // Every metadata field is set, so the load test can compare each one after a round trip.
        playlist.subtitle = "Vol. 1";
        playlist.description = "Dance tracks";
        playlist.author = "DJ";
        playlist.category = "Dance";
        playlist.album = "Mixes";
        playlist.artwork = "mix.png";
        playlist.tracks.add(new AudioItem("/music/one.mp3", "One", "First", "audio/mpeg"));
        return playlist;
    }

    private Intent expandIntent() {
        // Expand reads four parallel string arrays by resource id; the expand test expects two
        // tracks, one per entry.
        return intent("EXPAND")
                .putExtra(manager.extraPrefix + "extra.FILES_RES_ID", R.array.playlist_files)
                .putExtra(manager.extraPrefix + "extra.TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(manager.extraPrefix + "extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(manager.extraPrefix + "extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private void writeFile(String name, String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            // Written into app-private storage, where a load looks the name up.
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void expandGivesOneTrackPerArrayEntryAndSaves() throws Exception {
        Playlist original = playlist();
        manager.setCurrent.accept(original);
        // With SAVE_AFTER_EXPANDING and a FILENAME, one request both expands and saves, which
        // gives two broadcasts.
        run(expandIntent().putExtra(manager.extraPrefix + "extra.SAVE_AFTER_EXPANDING", true)
                .putExtra(manager.extraPrefix + "extra.FILENAME", "mix.json"));

        assertEquals(2, broadcasts.size());
        assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("mix", broadcasts.get(0).getStringExtra(manager.extraPrefix + "extra.PLAYLIST_ID"));
        assertBroadcast(1, "PLAYLIST_SAVED", null);
        // The stored status ends as SAVED, the last step, not at an expanded state.
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
        assertTrue(app.getFileStreamPath("mix.json").exists());

        // The original's metadata survives expanding, while the tracks come from the two array
        // entries.
        Playlist expanded = manager.current.get();
        assertEquals("mix", expanded.id);
        assertEquals("The Mix", expanded.title);
        assertEquals("DJ", expanded.author);
        assertEquals("mix.png", expanded.artwork);
        assertEquals(2, expanded.tracks.size());
        AudioItem second = expanded.tracks.get(1);
        assertEquals("https://example.com/audio/track2.mp3", second.file);
        assertEquals("Track 2", second.title);
        assertEquals("Placeholder track two", second.description);
        assertEquals("audio/mpeg", second.trackType);
        // assertSame shows that AudioService holds the very object the manager made current.
        assertSame(expanded, AudioService.playlist);
    }

    @Test
    public void expandWithoutCurrentPlaylistIsAnError() throws Exception {
        // setUp cleared the current playlist, so expand has nothing to work on and reports
        // ERROR_EXPANDING.
        run(expandIntent());
        assertEquals(1, broadcasts.size());
        assertBroadcast(0, "ERROR", PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void loadGivesWhatWasSaved() throws Exception {
        manager.setCurrent.accept(playlist());
        run(intent("SAVE").putExtra(manager.extraPrefix + "extra.FILENAME", "saved.json"));
        assertBroadcast(0, "PLAYLIST_SAVED", null);
        // Cleared so that the loaded playlist must come from the file, not from memory.
        manager.setCurrent.accept(null);

        run(manager.createLoadIntent.apply(app, "saved.json"));
        assertEquals(manager.prefix + "broadcast.PLAYLIST_LOADED", broadcasts.get(1).getAction());
        assertEquals("mix", broadcasts.get(1).getStringExtra(manager.extraPrefix + "extra.PLAYLIST_ID"));
        // FRESH is the status left after a successful load from file.
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
        Playlist loaded = manager.current.get();
        Playlist saved = playlist();
        assertEquals(Arrays.asList(saved.id, saved.title, saved.subtitle, saved.description, saved.author,
                        saved.category, saved.album, saved.artwork),
                Arrays.asList(loaded.id, loaded.title, loaded.subtitle, loaded.description, loaded.author,
                        loaded.category, loaded.album, loaded.artwork));
        AudioItem track = loaded.tracks.get(0);
        assertEquals(1, loaded.tracks.size());
        assertEquals(Arrays.asList("/music/one.mp3", "One", "First", "audio/mpeg"),
                Arrays.asList(track.file, track.title, track.description, track.trackType));
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadReportsMissingUnreadableStaleAndUnnamedFiles() throws Exception {
        run(manager.createLoadIntent.apply(app, "missing.json"));
        assertBroadcast(0, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        // Text that does not parse gives ERROR_LOADING, not NOT_FOUND, because the file exists.
        writeFile("broken.json", "not a playlist");
        run(manager.createLoadIntent.apply(app, "broken.json"));
        assertBroadcast(1, "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        // Two days in milliseconds: 2 × 24 × 60 × 60 × 1000 = 172,800,000. The L keeps the
        // arithmetic in long. A plain LOAD of a file this old ends in STALE.
        long twoDaysAgo = System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000;
        writeFile("old.json", "{\"timestamp\":" + twoDaysAgo + ",\"id\":\"old\",\"title\":\"Old\",\"tracks\":[]}");
        run(intent("LOAD").putExtra(manager.extraPrefix + "extra.FILENAME", "old.json"));
        assertBroadcast(2, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // The same old file requested through createLoadIntent ends in PLAYLIST_LOADED, so the two
        // requests treat age differently.
        run(manager.createLoadIntent.apply(app, "old.json"));
        assertEquals(manager.prefix + "broadcast.PLAYLIST_LOADED", broadcasts.get(3).getAction());

        // A LOAD without a FILENAME extra gives an ERROR broadcast, not PLAYLIST_NOT_LOADED.
        run(intent("LOAD"));
        assertBroadcast(4, "ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void saveWithoutFilenameIsAnError() throws Exception {
        manager.setCurrent.accept(playlist());
        run(intent("SAVE"));
        assertBroadcast(0, "ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void cancelEndsTheLoad() throws Exception {
        manager.setCurrent.accept(playlist());
        run(intent("SAVE").putExtra(manager.extraPrefix + "extra.FILENAME", "saved.json"));
        Intent load = manager.createLoadIntent.apply(app, "saved.json");
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(manager.serviceClass, load).create();
        // CANCEL goes through onStartCommand before the load is handled, so the load then reports
        // CANCELLED_LOADING.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        controller.handleIntent();
        // Delivers the broadcast posted to the main looper, which handleIntent alone does not do.
        StartedServices.idle();
        // Index 1 because index 0 holds the save's PLAYLIST_SAVED.
        assertBroadcast(1, "ERROR", PlaylistStatus.CANCELLED_LOADING);
    }

    @Test
    public void statusHelpersAnswerTheStatusLastWritten() {
        // Drops the prefix's last character to get the preferences name; for example, "x." would
        // give "x".
        String prefsName = manager.prefix.substring(0, manager.prefix.length() - 1);
        for (PlaylistStatus status : new PlaylistStatus[]{PlaylistStatus.EXPANDING, PlaylistStatus.LOADING,
                PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
            // commit() writes synchronously, so the read just after sees the new STATUS value.
            app.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, manager.status.apply(app));
            List<Boolean> answers = new ArrayList<>();
            for (Predicate<ContextWrapper> helper : manager.isExpandingLoadingSaving) {
                answers.add(helper.test(app));
            }
            // Expected answers in predicate order; for SAVING, for example, they are false, false,
            // true.
            assertEquals(Arrays.asList(status == PlaylistStatus.EXPANDING,
                    status == PlaylistStatus.EXPANDING || status == PlaylistStatus.LOADING,
                    status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING), answers);
        }
    }
}
