/*
 * Loads a saved audio cache on the IntentService worker thread: onHandleIntent takes the file name
 * from the FILENAME extra, read rebuilds the map from that file, AudioCacheService.registerCache
 * receives the map, and a local broadcast names the outcome. MERGE_AND_DELETE is only passed
 * through to that broadcast.
 */
package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    // Reads what AudioCacheSaver.write wrote
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // A missing file makes openFileInput throw FileNotFoundException, which onHandleIntent
        // reports as FILE_NOT_FOUND.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

            for (Map.Entry<String, CacheItem> entry : ((Map<String, CacheItem>) in.readObject()).entrySet())
                cache.put(entry.getKey(), entry.getValue());

            return cache;

        } catch (ClassNotFoundException | ClassCastException e) {
            // Wrapped so callers face one exception type; onHandleIntent reports these as ERROR.
            throw new IOException(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME");
        // Stays LOADED unless a catch replaces it; the value becomes the last part of the
        // broadcast action.
        String result = "LOADED";

        try {
            AudioCacheService.registerCache(fileName, read(this, fileName));

        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch has to come before the one
            // below.
            result = "FILE_NOT_FOUND";

        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent notifyIntent = new Intent("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheLoader.broadcast." + result);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME", fileName);
        // Copied from the request, or false when the request lacks it.
        notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
    }
}
