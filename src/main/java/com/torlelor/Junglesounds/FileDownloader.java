/*
 * Downloads one file per request intent on the IntentService worker and reports each stage through
 * local broadcasts that copy the request's extras. Cancelling has two halves: onStartCommand marks
 * a uri on the main thread at once, and onHandleIntent clears the mark when the cancel intent
 * reaches the head of the queue. download checks the mark before connecting and after each read.
 * onHandleIntent turns a false result or an IOException into a deleted file and a CANCELLED or
 * ERROR broadcast.
 */
package com.torlelor.Junglesounds;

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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH over HTTP, one download at a time. It
 * broadcasts DOWNLOADING, then PROGRESS while reading, then DOWNLOADED, CANCELLED or ERROR; every
 * broadcast carries the extras of the request, so receivers read FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, TIMESTAMP, AUTOPLAY and AUTOPLAY_INTENT back from it. A cancelled or failed
 * download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    // time between two progress broadcasts
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Uris whose downloads are cancelled. CANCEL adds its uri in onStartCommand on the main
     * thread, so it reaches a download already running; the worker checks the set between reads.
     * The CANCEL intent is then queued behind the downloads sent before it, and handling it
     * removes the uri again, so downloads requested after the cancel are not affected.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        // The name is given to the IntentService worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.torlelor.Junglesounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.torlelor.Junglesounds.extra.FROM_URI");
            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }
        // Every intent, cancel or not, goes to super so it is queued for onHandleIntent in arrival
        // order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.torlelor.Junglesounds.extra.FROM_URI");
        if ("com.torlelor.Junglesounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // every download sent before this cancel has ended
            cancelledUris.remove(fromUri);
            return;
        }

        File file = new File(intent.getStringExtra("com.torlelor.Junglesounds.extra.TO_PATH"));
        // DOWNLOADING goes out before connecting, so receivers see it even when the request then
        // fails or is cancelled.
        broadcaster.sendBroadcast(createBroadcast("com.torlelor.Junglesounds.FileDownloader.broadcast.DOWNLOADING", intent));
        try {
            if (download(intent, fromUri, file)) {
                broadcaster.sendBroadcast(createBroadcast("com.torlelor.Junglesounds.FileDownloader.broadcast.DOWNLOADED", intent));
            } else {
                // A cancel may have left a partial file, or no file if it came before connecting;
                // delete handles both because it only returns false for a missing file.
                file.delete();
                broadcaster.sendBroadcast(createBroadcast("com.torlelor.Junglesounds.FileDownloader.broadcast.CANCELLED", intent));
            }
        } catch (IOException e) {
            // Any IOException ends here, including the HTTP status and content-type refusals
            // thrown by download; its text travels in ERROR_MESSAGE.
            file.delete();
            Intent error = createBroadcast("com.torlelor.Junglesounds.FileDownloader.broadcast.ERROR", intent);
            error.putExtra("com.torlelor.Junglesounds.extra.ERROR_MESSAGE", e.toString());
            broadcaster.sendBroadcast(error);
        }
    }

    /**
     * Returns false when the download was cancelled, before or while reading.
     */
    private boolean download(Intent request, String fromUri, File file) throws IOException {
        // A cancel that arrived while this request waited in the queue skips the connection
        // entirely.
        if (cancelledUris.contains(fromUri)) {
            return false;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = request.getStringExtra("com.torlelor.Junglesounds.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode performs the request; integer division keeps only the status class,
            // so 200 to 299 pass while 404 gives 4 and is refused.
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }

            // refuse answers of an unacceptable type, e.g. an HTML error page
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.torlelor.Junglesounds.extra.UNACCEPTABLE_MIME_TYPES");
            String contentType = connection.getContentType();
            if (unacceptable != null && contentType != null) {
                // Parameters after the semicolon are dropped and case is folded, so "Text/HTML;
                // charset=utf-8" is compared as "text/html"; list entries must be lowercase to
                // match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }

            // -1 when the server sends no length; it is passed on unchanged in TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send a progress broadcast.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before writing, so a chunk read after a cancel is never written;
                    // returning here still closes both streams and the finally disconnects.
                    if (cancelledUris.contains(fromUri)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // At most one PROGRESS per 500 ms however small the reads are; the final byte
                    // count is not broadcast as PROGRESS, DOWNLOADED follows instead.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = createBroadcast("com.torlelor.Junglesounds.FileDownloader.broadcast.PROGRESS", request);
                        progress.putExtra("com.torlelor.Junglesounds.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.torlelor.Junglesounds.extra.TOTAL_BYTES", totalBytes);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private static Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every request extra, so receivers can tell which request a broadcast
        // belongs to.
        intent.putExtras(request);
        return intent;
    }
}
