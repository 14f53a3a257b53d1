/*
 * Downloads files on the IntentService worker thread, one request after another: onHandleIntent
 * connects to FROM_URI, rejects error codes and listed content types, copies the body into TO_PATH
 * and reports each step as a local broadcast built by event. A CANCEL action is caught in
 * onStartCommand on the main thread, which sets a volatile flag that the copy loop polls.
 */
package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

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

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time. Each broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) carries the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Written on the main thread and read by the worker; nothing resets it for the rest of this
     * instance.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * The name becomes the last part of the action, and all request extras are copied so receivers
     * can tell which download it is.
     */
    private Intent event(Intent request, String name) {
        Intent notifyIntent = new Intent("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.FileDownloader.broadcast." + name);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtras(request);

        return notifyIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FROM_URI");

        // A cancel is handled in onStartCommand
        if (fromUri == null)
            return;

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // TO_PATH must be set, because new File(null) throws NullPointerException.
        File file = new File(intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.TO_PATH"));
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.UNACCEPTABLE_MIME_TYPES");

        // Sent before connecting, so receivers hear of the start even if the connection then
        // fails.
        broadcastManager.sendBroadcast(event(intent, "DOWNLOADING"));

        HttpURLConnection connection = null;

        try {
            // openConnection sends nothing; getResponseCode below sends the request.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.ACCEPT_HEADER"));

            if (connection.getResponseCode() >= 400)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());

            String type = connection.getContentType();

            // Only the media type before any parameter counts: "text/html; charset=utf-8" is
            // looked up as "text/html". With no header or no list the check is skipped.
            if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable content type " + type);

            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long bytes = 0;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];

                // The flag is checked before each read, so a cancel stops the copy after the
                // current chunk; read returns -1 at the end of the body.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;

                    // One broadcast per chunk with the running total, e.g. 65536 then 131072 after
                    // two full reads.
                    Intent progress = event(intent, "PROGRESS");
                    progress.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.PROGRESS_BYTES", bytes);
                    progress.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.TOTAL_BYTES", totalBytes);
                    broadcastManager.sendBroadcast(progress);
                }
            }

            if (cancelled)
                file.delete();

            broadcastManager.sendBroadcast(event(intent, cancelled ? "CANCELLED" : "DOWNLOADED"));

        } catch (IOException e) {
            // No partial file is left behind
            file.delete();

            Intent error = event(intent, "ERROR");
            // For example "java.io.IOException: HTTP 404 Not Found" from the status check above.
            error.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.ERROR_MESSAGE", e.toString());
            broadcastManager.sendBroadcast(error);

        } finally {
            // connection is still null when the URL or openConnection failed.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels the running download; the queued ones end with the service
        if (intent != null && "com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            stopSelf();
        }

        // The cancel intent is queued too; onHandleIntent returns at once when it has no FROM_URI.
        return super.onStartCommand(intent, flags, startId);
    }
}
