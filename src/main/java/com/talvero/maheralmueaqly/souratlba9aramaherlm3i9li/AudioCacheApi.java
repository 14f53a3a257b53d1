/*
 * Declares what a bound client can do with the audio cache, each call naming an item by its
 * download URL, plus a listener for status changes.
 */
package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers a bound client.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setStatus calls this only when an item's status really changes, passing the
     * URL and the new status.
     */
    interface AudioCacheStatusListener {
        void onStatusChanged(String fromUrl, CacheItem.CacheItemStatus status);
    }

    void setStatusListener(AudioCacheStatusListener listener);

    void setItemCount(String fromUrl, int count);

    void setItemState(String fromUrl, CacheItem.CacheItemStatus value);

    void setItemCountAndState(String fromUrl, int count, CacheItem.CacheItemStatus value);

    void setItemPinned(String fromUrl, boolean value);

    boolean isCached(String fromUrl);

    boolean hasItem(String fromUrl);

    String getItemPath(String fromUrl);

    String getItemName(String fromUrl);

    CacheItem getItem(String fromUrl);

    boolean deleteItem(String fromUrl);

    boolean downloadItem(String fromUrl);

    boolean requestDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();
}
