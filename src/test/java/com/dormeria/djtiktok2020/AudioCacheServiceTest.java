/*
 * Tests drive AudioCacheService under Robolectric against a local HTTP server on the loopback
 * address. The server sends a fixed 100,000-byte random body as audio, as HTML, or slowly in two
 * parts held back by latches. Started service intents are run through StartedServices. A local
 * broadcast receiver records every cache and downloader event, together with the progress
 * notification shown at each PROGRESS, and the tests assert on both. The cases cover downloading,
 * refusal, cancelling, deleting, saving and reloading cache files, switching and merging files,
 * binding, and eviction.
 */
package com.dormeria.djtiktok2020;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action, extra and broadcast name used here starts with this prefix, and the receiver
     * strips it before recording.
     */
    private static final String PREFIX = "com.dormeria.djtiktok2020.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in setUp from Random(1), so every run serves the same bytes. Its length is the value
     * the progress notification's maximum is checked against.
     */
    private final byte[] audio = new byte[100_000];
    /**
     * slowStarted opens once the slow handler has sent its first 10,000 bytes. slowRelease lets it
     * send the rest, and tearDown opens it so that a held handler does not wait out its 5-second
     * limit.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    // actions heard, less the package prefix, and the notification text seen at each PROGRESS
    private final List<String> events = new ArrayList<>();
    private final List<String> progressNotifications = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /**
     * Declares the full length, sends sendNow bytes, flushes, signals started, waits on release
     * for up to 5 seconds, then sends the rest. Interruption and write errors are swallowed, so a
     * handler whose download was cancelled ends quietly.
     */
    private static void respond(HttpExchange exchange, String type, byte[] body, int sendNow,
                                CountDownLatch started, CountDownLatch release) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, sendNow);
            out.flush();
            started.countDown();
            release.await(5, TimeUnit.SECONDS);
            out.write(body, sendNow, body.length - sendNow);
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    @Before
    public void setUp() throws IOException {
        new Random(1).nextBytes(audio);
        // A latch with count 0 is already open, so countDown and await do nothing and the fast
        // handlers never block.
        CountDownLatch open = new CountDownLatch(0);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> respond(exchange, "audio/mpeg", audio, audio.length, open, open));
        // Serves the same bytes as the audio path, so only the text/html type separates the two
        // cases.
        server.createContext("/page.html", exchange -> respond(exchange, "text/html", audio, audio.length, open, open));
        server.createContext("/slow.mp3", exchange -> respond(exchange, "audio/mpeg", audio, 10_000, slowStarted, slowRelease));
        server.start();

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(PREFIX + action);
        }
        // The downloader's broadcasts carry CATEGORY_DEFAULT, and an intent matches only if the
        // filter lists each of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().substring(PREFIX.length()));
                // The notification is read as each event arrives, so progressNotifications records
                // what was on screen at each PROGRESS, as "text max".
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                if (intent.getAction().endsWith("PROGRESS") && shown != null) {
                    progressNotifications.add(shown.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                            + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds PREFIX + "AudioCache.action." + name, carrying one string extra under PREFIX +
     * "extra." + extra.
     */
    private Intent action(String name, String extra, String value) {
        return new Intent(PREFIX + "AudioCache.action." + name).putExtra(PREFIX + "extra." + extra, value);
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        String url = url("/track.mp3");
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 1);
        StartedServices.runAll();

        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
        String path = service.getFilePath(url);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        // The first PROGRESS is expected to show the file name with a maximum of 100000, the
        // length the server declared.
        assertEquals(service.getFileName(url) + " " + audio.length, progressNotifications.get(0));
        assertEquals("AudioCache.broadcast.DOWNLOADED", events.get(events.size() - 1));

        // A second DOWNLOAD of a cached URL must start nothing, answer ALREADY_IN_CACHE and leave
        // the foreground.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 2);
        StartedServices.idle();
        assertNull(StartedServices.next());
        assertEquals("AudioCache.broadcast.ALREADY_IN_CACHE", events.get(events.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableTypeOrNoNetworkFailsTheDownload() throws Exception {
        String page = url("/page.html");
        // downloadFile is expected to return true as it queues the download. The text/html
        // response must then end as ERROR and not be cached.
        assertTrue(service.downloadFile(page));
        StartedServices.runAll();
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(page).status);
        assertFalse(service.isCached(page));
        assertTrue(events.contains("AudioCache.broadcast.ERROR"));

        String track = url("/track.mp3");
        service.setItemStatus(track, CacheItem.CacheStatus.CANCELLED);
        // With no active network, enqueueDownload must refuse by returning false, keep the earlier
        // CANCELLED status and start nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.enqueueDownload(track, false, false, null));
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(track).status);
        assertNull(StartedServices.next());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String url = url("/slow.mp3");
        service.downloadFile(url);
        Intent download = StartedServices.next();
        // The downloader is run by hand on its own thread so the test can send a cancel while it
        // waits inside the slow body.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        Thread thread = new Thread(() -> downloader.onHandleIntent(download));
        thread.start();
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));

        service.cancelDownload(url);
        // The cancel intent that cancelDownload started is handed to the running downloader's
        // onStartCommand from this thread, as the main thread would hand it.
        downloader.onStartCommand(StartedServices.next(), 0, 2);
        // Released only after the cancel is marked, so the read loop sees the cancel before the
        // body ends.
        slowRelease.countDown();
        thread.join(5000);
        StartedServices.idle();

        assertTrue(events.contains("FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(url).status);
        assertFalse(service.isCached(url));
        // The partial file at the download's path must be gone as well.
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = url("/track.mp3");
        service.downloadFile(url);
        StartedServices.runAll();
        File file = new File(service.getFilePath(url));

        service.onStartCommand(action("DELETE", "FROM_URI", url), 0, 2);
        // The test waits for the DELETED broadcast before it checks the file.
        StartedServices.waitFor(() -> events.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedCacheFileIsReadBackByANewService() throws Exception {
        // Switching to a file that does not exist yet is expected to report ERROR as the first
        // event.
        service.setCurrentFile("cache-saved");
        StartedServices.runAll();
        assertEquals("AudioCache.broadcast.ERROR", events.get(0));
        String url = url("/track.mp3");
        service.downloadFile(url);
        // The queued download is never run, so the item stays QUEUED, and its target path is kept
        // to compare after the reload.
        String path = StartedServices.next().getStringExtra(PREFIX + "extra.TO_PATH");
        service.setItemStatus("other", CacheItem.CacheStatus.ERROR);
        // An empty FILENAME is sent with SAVE_CACHE, and the reload below expects the entries to
        // be in cache-saved.
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", ""), 0, 2);
        StartedServices.runAll();
        assertTrue(events.contains("AudioCache.broadcast.SAVED"));
        controller.destroy();

        // Called before the second service opens the file. Its entries must match what was saved:
        // the QUEUED item with its path, and the ERROR item.
        AudioCacheService.registerCache("cache-saved", null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.setCurrentFile("cache-saved");
        StartedServices.runAll();
        assertTrue(events.contains("AudioCache.broadcast.LOADED"));
        assertEquals(CacheItem.CacheStatus.QUEUED, second.getItem(url).status);
        assertEquals(path, second.getFilePath(url));
        assertEquals(CacheItem.CacheStatus.ERROR, second.getItem("other").status);
    }

    @Test
    public void switchingFilesKeepsEachFilesEntries() throws Exception {
        // An entry set before any file is chosen must survive the switch to cache-first, alongside
        // the file's own entries.
        service.setItemStatus("early", CacheItem.CacheStatus.QUEUED);
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setStatus("kept", CacheItem.CacheStatus.DOWNLOADED);
        stored.save(app, "cache-first");
        service.setCurrentFile("cache-first");
        StartedServices.runAll();
        assertTrue(service.hasItem("early"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("kept").status);

        // switched away before its load ends; the services may then run in any order
        stored.save(app, "cache-loading");
        service.setCurrentFile("cache-loading");
        service.setCurrentFile("cache-next");
        List<Intent> started = new ArrayList<>();
        for (Intent intent = StartedServices.next(); intent != null; intent = StartedServices.next()) {
            // add(0, …) reverses the collected intents, so they run in the opposite order to the
            // one in which they were started.
            started.add(0, intent);
        }
        for (Intent intent : started) {
            StartedServices.run(intent);
        }
        // Switching back must still show the entry stored in cache-loading, so the late load
        // neither lost it nor filed it under cache-next.
        service.setCurrentFile("cache-loading");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("kept").status);
    }

    @Test
    public void changesAfterASwitchAreNotTakenAsSaved() throws Exception {
        service.setCurrentFile("cache-before");
        StartedServices.runAll();
        service.setItemStatus("before", CacheItem.CacheStatus.READY);
        service.setCurrentFile("cache-after");
        service.setItemStatus("after", CacheItem.CacheStatus.READY);
        StartedServices.runAll();
        // ONLY_IF_CHANGED must still write cache-after, because the change made right after the
        // switch counts as unsaved.
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 2);
        StartedServices.runAll();
        assertTrue(AudioCacheMap.load(app, "cache-after").contains("after"));
    }

    @Test
    public void loadCacheFileMergesAndDeletesTheOtherFile() throws Exception {
        service.setCurrentFile("cache-main");
        StartedServices.runAll();
        service.setItemStatus("mine", CacheItem.CacheStatus.READY);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("theirs", CacheItem.CacheStatus.DOWNLOADED);
        other.save(app, "cache-other");

        // The other file's entries must merge into the current cache, and that file is expected to
        // be deleted afterwards.
        service.loadCacheFile("cache-other");
        StartedServices.runAll();
        assertTrue(service.hasItem("mine"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("theirs").status);
        StartedServices.waitFor(() -> !app.getFileStreamPath("cache-other").exists());
        assertFalse(app.getFileStreamPath("cache-other").exists());

        // Loading the deleted file again must start nothing.
        service.loadCacheFile("cache-other");
        assertNull(StartedServices.next());
    }

    @Test
    public void downloadFinishedAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        service.setCurrentFile("cache-a");
        StartedServices.runAll();
        String url = url("/track.mp3");
        service.downloadFile(url);
        // The download intent is held back and run only after the switch to cache-b.
        Intent download = StartedServices.next();
        service.setCurrentFile("cache-b");
        StartedServices.runAll();

        StartedServices.run(download);
        StartedServices.runAll();
        // The finished download must be recorded in cache-a, the file that was current when it was
        // requested, with its path and bytes.
        assertFalse(service.hasItem(url));
        AudioCacheService.registerCache("cache-a", null);
        AudioCacheMap a = AudioCacheMap.load(app, "cache-a");
        assertTrue(a.isCached(url));
        assertEquals(download.getStringExtra(PREFIX + "extra.TO_PATH"), a.getFilePath(url));
        assertArrayEquals(audio, Files.readAllBytes(new File(a.getFilePath(url)).toPath()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientIsAnsweredFromTheCache() {
        // The binder's service is the service object itself, so client calls act on the same
        // cache.
        AudioCacheController client =
                ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        assertSame(service, client);
        String url = url("/track.mp3");
        client.downloadFile(url);
        // Requesting queues the download: the status is QUEUED, the path equals the started
        // intent's TO_PATH, and nothing counts as cached until it runs.
        assertEquals(CacheItem.CacheStatus.QUEUED, client.getItem(url).status);
        assertEquals(StartedServices.next().getStringExtra(PREFIX + "extra.TO_PATH"), client.getFilePath(url));
        assertFalse(client.isCached(url));
    }

    @Test
    public void fullCachePushesOutTheEldestAndDeletesItsFile() throws Exception {
        File old = File.createTempFile("old", ".mp3");
        // This map, built with 1 as its first argument, holds one downloaded entry, "old". Adding
        // "new" is expected to push "old" out and delete its temp file.
        AudioCacheMap small = new AudioCacheMap(1, null);
        small.setFilePath("old", old.getPath());
        small.setDownloaded("old", true);
        AudioCacheService.registerCache("cache-small", small);
        service.setCurrentFile("cache-small");

        service.setItemStatus("new", CacheItem.CacheStatus.QUEUED);
        StartedServices.waitFor(() -> events.contains("AudioCache.broadcast.DELETED"));
        assertTrue(events.contains("AudioCache.broadcast.DELETED"));
        assertFalse(old.exists());
        assertFalse(service.hasItem("old"));
    }
}
