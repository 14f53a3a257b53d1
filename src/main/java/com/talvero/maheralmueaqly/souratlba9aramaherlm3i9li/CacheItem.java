package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import java.io.Serializable;

/**
 * One cached download: the name of its file in the cache folder, its count, whether the file is
 * there, and its status.
 */
public class CacheItem implements Serializable {

    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public int count = 0;
    public boolean cached = false;
    public CacheItemStatus status = CacheItemStatus.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
