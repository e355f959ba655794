/*
 * Incoming requests pass first through onStartCommand on the main thread, where a cancel only adds
 * its URI to the shared cancelled set, and then queue for onHandleIntent on the worker thread. The
 * worker checks the status and content type, then streams the body into the target file, checking
 * that set before each read. It deletes the file on error or cancel. Every report is built by
 * broadcast, which copies all of the request's extras into an event intent, and goes out through
 * send over the local broadcast manager.
 */
package com.dormeria.djtiktok2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time off the main thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying the request's
 * extras. The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.dormeria.djtiktok2020.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.dormeria.djtiktok2020.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.dormeria.djtiktok2020.extra.";
    /**
     * Allows at most one PROGRESS broadcast per 500 ms. Because lastProgressTime starts at 0, the
     * first chunk always reports.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // URIs asked to be cancelled, filled on the main thread and read by the worker
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken here, on the main thread, because the worker is busy with the download it
     * cancels.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }
        // The cancel intent is still passed on, so it is queued as well, and onHandleIntent drops
        // it as soon as it gets it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already recorded on the main thread, so the worker has nothing to do for
        // them.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // Assigned inside the read loop's condition, so after the loop it tells a stop by cancel
        // apart from the end of the stream.
        boolean wasCancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status but 200 goes to the IOException handler, so it ends as ERROR with the
            // code and message as its text.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // A prefix match, so a listed "text/html" also refuses "text/html;
                    // charset=utf-8".
                    if (contentType.startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type " + contentType);
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length, and that -1 goes out as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            // Sent only after the checks pass, so a refused response reports ERROR alone.
            send(broadcast(intent, "DOWNLOADING"));
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0, lastProgressTime = 0;
                int count;
                // The cancel check comes before each read, so a cancel made while read is blocked
                // takes effect only once that read returns. A read of -1 at the end of the stream
                // ends the loop as a normal finish.
                while (!(wasCancelled = cancelled.contains(uri)) && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        send(broadcast(intent, "PROGRESS")
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
        } catch (IOException e) {
            // The partial file is removed before ERROR is reported.
            file.delete();
            send(broadcast(intent, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
            return;
        } finally {
            // Clears the cancel whatever the outcome, so a later download of the same URI is not
            // stopped by an old cancel.
            cancelled.remove(uri);
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only without an IOException. A cancelled download also loses its partial file
        // here.
        if (wasCancelled) {
            file.delete();
            send(broadcast(intent, "CANCELLED"));
        } else {
            send(broadcast(intent, "DOWNLOADED"));
        }
    }

    private Intent broadcast(Intent request, String event) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so a listener gets back FROM_URI, TO_PATH and any
        // keys of its own. The category lets filters that list CATEGORY_DEFAULT match.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
