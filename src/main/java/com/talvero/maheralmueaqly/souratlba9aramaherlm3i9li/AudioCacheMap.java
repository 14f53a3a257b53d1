package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import android.net.Uri;
import android.os.Environment;
import android.util.LruCache;

import java.io.File;
import java.util.Map;

/**
 * The items of a cache, keyed by download URL. Past its capacity the least recently used item is
 * dropped and its file deleted. snapshot() lists the items and put() adds a loaded one.
 */
public class AudioCacheMap extends LruCache<String, CacheItem> {

    public interface AudioCacheMapDeleteListener {
        void onDeleteResult(String fromUrl, String file, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(1, null);

    AudioCacheApi.AudioCacheStatusListener statusListener = null;
    AudioCacheMapDeleteListener deleteListener;

    public AudioCacheMap(int capacity, AudioCacheMapDeleteListener deleteListener) {
        super(capacity);
        this.deleteListener = deleteListener;
    }

    // The item of the URL, added when the map has none
    private CacheItem item(String fromUrl) {
        CacheItem item = get(fromUrl);

        if (item == null)
            put(fromUrl, item = CacheItem.empty());

        return item;
    }

    public void setCount(String fromUrl, int count) {
        item(fromUrl).count = count;
    }

    public void setStatus(String fromUrl, CacheItem.CacheItemStatus status) {
        CacheItem item = item(fromUrl);

        if (item.status != status) {
            item.status = status;

            if (statusListener != null)
                statusListener.onStatusChanged(fromUrl, status);
        }
    }

    public void setCountAndStatus(String fromUrl, int count, CacheItem.CacheItemStatus status) {
        setCount(fromUrl, count);
        setStatus(fromUrl, status);
    }

    public void setCached(String fromUrl, boolean cached) {
        item(fromUrl).cached = cached;
    }

    public void setFileName(String fromUrl, String fileName) {
        item(fromUrl).fileName = fileName;
    }

    public boolean isCached(String fromUrl) {
        return getItem(fromUrl).cached;
    }

    public boolean hasItem(String fromUrl) {
        return get(fromUrl) != null;
    }

    /**
     * Empty while the item has no file name.
     */
    public String getPath(String fromUrl) {
        String name = getName(fromUrl);

        return name.isEmpty() ? "" : new File(getDirectory(), name).getPath();
    }

    public String getName(String fromUrl) {
        return getItem(fromUrl).fileName;
    }

    public CacheItem getItem(String fromUrl) {
        CacheItem item = get(fromUrl);

        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's cache folder on external storage, Android/data/<package>/cache, the fixed place
     * that Android gives without a Context.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li/cache").getPath();
    }

    /**
     * The last segment of the URL, with a number in front while a file or an item has that name.
     */
    public String newFileName(String fromUrl) {
        String name = Uri.parse(fromUrl).getLastPathSegment();

        if (name == null)
            name = "audio";

        String fileName = name;

        for (int n = 1; new File(getDirectory(), fileName).exists() || usesFileName(fileName); n++)
            fileName = n + "_" + name;

        return fileName;
    }

    private boolean usesFileName(String fileName) {
        for (CacheItem item : snapshot().values())
            if (item.fileName.equals(fileName))
                return true;

        return false;
    }

    // Takes over the other map's items that this one lacks
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet())
            if (get(entry.getKey()) == null)
                put(entry.getKey(), entry.getValue());
    }

    @Override
    protected void entryRemoved(boolean evicted, String fromUrl, CacheItem item, CacheItem newItem) {
        // A dropped item takes its file with it
        if (evicted && item.cached && !item.fileName.isEmpty()) {
            String path = new File(getDirectory(), item.fileName).getPath();
            boolean deleted = new File(path).delete();

            if (deleteListener != null)
                deleteListener.onDeleteResult(fromUrl, path, deleted);
        }
    }
}
