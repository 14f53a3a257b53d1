package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: KEY is downloaded
 * to PATH in the cache AUDIO_CACHE_FILENAME, which is written back. It broadcasts SAVED or ERROR
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));

        String fileName = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.KEY");
        String path = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.PATH");
        String result = "SAVED";

        try {
            // The registered map, or else the file
            AudioCacheMap cache = AudioCacheService.getCache(fileName);

            if (cache == null)
                cache = AudioCacheLoader.read(this, fileName);

            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);

            AudioCacheSaver.write(this, fileName, cache);

        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent notifyIntent = new Intent("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheUpdater.broadcast." + result);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);

        stopForeground(true);
    }
}
