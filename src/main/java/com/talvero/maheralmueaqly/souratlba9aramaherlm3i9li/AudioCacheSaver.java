package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    // The notification of the cache services that AudioCacheService starts in the foreground
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    // A cache file holds the map of items, written with Java serialization
    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(cache.snapshot());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, notification(this));

        String fileName = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";

        try {
            if (cache != null) {
                write(this, fileName, cache);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent notifyIntent = new Intent("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheSaver.broadcast." + result);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME", fileName);

        LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);

        stopForeground(true);
    }
}
