/*
 * Runs an Android service that owns the active audio cache map, hands downloads, saves and loads
 * to separate worker services, and turns their results into the service's own local broadcasts.
 * Callers reach it through onStartCommand actions or through the binder from onBind, and item
 * requests act on currentCache. Four inner receivers, registered in onCreate and unregistered in
 * onDestroy, update item status, the pending-download set and activeTaskCount from FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater broadcasts. The service enters the
 * foreground when requestDownload starts a download. It saves any changes and leaves the
 * foreground once the active task count drops to zero. Status changes stamp lastChangeTime, and
 * only a SAVED event advances lastSaveTime, so saveIfChanged writes only when something changed
 * after the last save.
 */
package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by forwarding each item call to currentCache. With no active map, the
 * item methods fall back to false, an empty string or CacheItem.empty() instead of throwing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // Registry of audio cache instances
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    // If the same file name is already registered, it will be replaced; a null cache removes it
    public static void registerCache(String cacheFileName, AudioCacheMap cache) {
        // A null or empty file name is ignored, so nothing is ever stored under an empty key;
        // ConcurrentHashMap would also reject a null key or value, which these checks keep out.
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();

            if (cache != null)
                cacheRegistry.put(cacheFileName, cache);
            else
                cacheRegistry.remove(cacheFileName);
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or for an unknown
     * name; selectCache reads null as the signal to build a fresh map.
     */
    public static AudioCacheMap getCache(String cacheFileName) {
        AudioCacheMap cache = null;

        if (cacheFileName != null && cacheFileName.length() > 0 && cacheRegistry != null)
            cache = cacheRegistry.get(cacheFileName);

        return cache;
    }

    /**
     * Stores a boolean flag under "notfound_" plus the file name in the private
     * "AudioCacheService" preferences. apply() writes asynchronously, so the call returns before
     * the value reaches disk. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            // Remember that this cache file no longer exists
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putBoolean("notfound_" + cacheFileName, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Size argument shared by the field initializer, selectCache and onCreate, so every map this
     * service builds starts with the same capacity.
     */
    static int defaultCacheSize() {
        return 1024;
    }


    // Passes the results of deleting cached files along as broadcasts
    private AudioCacheMap.AudioCacheMapDeleteListener deleteListener = new AudioCacheMap.AudioCacheMapDeleteListener() {
        @Override
        public void onDeleteResult(String fromUrl, String file, boolean deleted) {
            // Success sends DELETED with the URL and file path; failure sends ERROR with a
            // localized message formatted with the file path.
            if (deleted)
                notifyDeleted(fromUrl, file);

            else
                notifyErrorFor(fromUrl, getString(R.string.unable_to_delete_file, file));
        }
    };

    /**
     * The map that the item methods operate on. The initializer passes only the delete listener,
     * so the status listener is attached later, in onCreate or selectCache. selectCache and a
     * merge load replace it, and onDestroy sets it to null.
     */
    @SuppressWarnings("WeakerAccess")
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Name of the file that backs currentCache, empty until selectCache runs. Downloads carry it
     * as AUDIO_CACHE_FILENAME, which is how FileDownloaderReceiver decides whether an event
     * belongs to the active cache.
     */
    @SuppressWarnings("WeakerAccess")
    String currentFileName = "";

    private AudioCacheSaverReceiver saverReceiver = null;
    /**
     * Name of the save in progress, or empty. startSaver refuses a second save of the same name
     * while it is set, and the saver receiver acts only on events that carry this name.
     */
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver = null;
    /**
     * Name of the load in progress, or empty. startLoader refuses to start the same name twice
     * while it is set; the loader's CANCELLED, FILE_NOT_FOUND and ERROR events clear it only when
     * their name matches.
     */
    private String loadingFileName;

    /**
     * A load waiting for the current save to finish. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and startLoader clears it when it starts the same name directly.
     */
    private String queuedFileName = "";

    private AudioCacheUpdaterReceiver updaterReceiver = null;

    private FileDownloaderReceiver downloaderReceiver = null;
    /**
     * Counts the downloads that put the service in the foreground. startForegroundNotification
     * adds one; a terminal download or updater event that is pending (or, for downloader events,
     * belongs to the active cache) subtracts one. It is clamped at zero. Example: two started
     * downloads make it 2; the first DOWNLOADED brings it to 1 and the notification stays up; the
     * second brings it to 0, which triggers saveIfChanged and stopForeground(true).
     */
    private int activeTaskCount = 0;
    /**
     * URLs whose download is under way. The set is null whenever it is empty: each removal that
     * empties it resets it to null, and addPendingDownload creates it again. isPending treats null
     * as an empty set.
     */
    private Set<String> pendingDownloads = null;

    private NotificationManager notificationManager = null;
    /**
     * Built once and reused, so progress updates change the same notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder = null;


    /**
     * Optional listener set by a bound client; null means only the broadcast is sent.
     */
    private AudioCacheApi.AudioCacheStatusListener statusListener = null;

    // Records status changes of cache items and passes them along
    private AudioCacheApi.AudioCacheStatusListener mapStatusListener = new AudioCacheApi.AudioCacheStatusListener() {

        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheItemStatus status) {

            // Stamping the time makes hasChanges true until a later SAVED event moves lastSaveTime
            // past it.
            lastChangeTime = System.currentTimeMillis();

            notifyStatus(fileName, status);

            // The local broadcast goes out first, then the bound client's listener gets the same
            // file name and status.
            if (statusListener != null)
                statusListener.onStatusChanged(fileName, status);
        }
    };


    /**
     * Millisecond wall-clock stamps. Both start at 0, so hasChanges is false until the first
     * status change.
     */
    private long lastChangeTime = 0, lastSaveTime = 0;

    /**
     * Set in onCreate; every notify method and every receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager = null;

    private NotificationCompat.Builder getNotificationBuilder() {

        // The channel id "audio_cache" matches the channel onCreate creates on Android 8.0 and
        // later. Ongoing keeps the user from swiping it away, and setOnlyAlertOnce stops each
        // progress update from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {

        // Counted before startForeground. Each call adds one task, while the fixed notification id
        // means repeated calls update a single notification rather than stacking new ones.
        ++activeTaskCount;

        // Set the service as a foreground service with a notification indicating
        // the service is downloading content
        startForeground(R.id.audio_download_notification, notification);
    }

    private boolean hasChanges() {
        // Strict comparison: a change stamped in the same millisecond as lastSaveTime counts as
        // already saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always saves currentCache, whatever fileName is; startSaver then registers currentCache
     * under that name, so a different name ends up pointing at the active map.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Saves under currentFileName; while that name is empty, startSaver does nothing, even when
     * changes exist.
     */
    private void saveIfChanged() {

        if (hasChanges())
            saveCache(currentFileName);
    }

    private void notifyAlreadyInCache(String downloadUrl, String file) {

        // Carries the same FROM_URI and TO_PATH extras as DOWNLOADED, giving listeners the URL and
        // the existing file path without a download.
        Intent notifyIntent = new Intent("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCache.broadcast.ALREADY_IN_CACHE");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FROM_URI", downloadUrl);
        notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.TO_PATH", file);

        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Like the other notify methods, the broadcast carries CATEGORY_DEFAULT, so a listening
     * IntentFilter must list that category for the intent to match.
     */
    final void notifyCancelled(String fileName) {

        Intent notifyIntent = new Intent("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCache.broadcast.CANCELLED");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(notifyIntent);
    }

    final void notifyLoaded(String fileName) {

        Intent notifyIntent = new Intent("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCache.broadcast.LOADED");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Sent from both the downloader and the updater receivers when a file is in place, with the
     * source URL and the target path.
     */
    final void notifyDownloaded(String downloadUrl, String file) {

        Intent notifyIntent = new Intent("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCache.broadcast.DOWNLOADED");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FROM_URI", downloadUrl);
        notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.TO_PATH", file);

        broadcastManager.sendBroadcast(notifyIntent);
    }

    final void notifyDeleted(String downloadUrl, String file) {

        Intent notifyIntent = new Intent("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCache.broadcast.DELETED");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FROM_URI", downloadUrl);
        notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.TO_PATH", file);

        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Reports a failure without ERROR_MESSAGE; used by the saver, the loader and the downloader
     * when no message text came with the event.
     */
    final void notifyError() {

        Intent notifyIntent = new Intent("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCache.broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILE", "");

        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Puts the URL under FILE and the human-readable text under ERROR_MESSAGE.
     */
    final void notifyErrorFor(String downloadUrl, String message) {

        Intent notifyIntent = new Intent("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCache.broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.ERROR_MESSAGE", message);
        notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILE", downloadUrl);

        broadcastManager.sendBroadcast(notifyIntent);
    }

    private void notifyStatus(String fromUrl, CacheItem.CacheItemStatus status) {

        Intent notifyIntent = new Intent("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCache.broadcast.STATUS_CHANGE");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name(), so a listener can turn it back with
        // CacheItemStatus.valueOf.
        notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.STATUS", status.name());
        notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILE", fromUrl);

        broadcastManager.sendBroadcast(notifyIntent);
    }


    // Changes the specified cache to the currently active cache
    @SuppressWarnings("WeakerAccess")
    final void selectCache(String newCache, boolean migrateItems) {

        // An unknown name gets a fresh, empty map that is registered at once and filled by a
        // loader started for that name. A later LOADED event for the name calls selectCache again,
        // finds the registered map and takes the else branch. In this first branch the old active
        // map's items are not merged, even when migrateItems is true.
        AudioCacheMap cache = getCache(newCache);
        if (cache == null) {

            // Create a new cache with no items
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            // Attached here because the AudioCacheMap constructor only takes the delete listener.
            currentCache.statusListener = mapStatusListener;

            // Register the cache so other classes can interact with it
            registerCache(newCache, currentCache);

            // Load the content of the new cache
            startLoader(newCache);

        } else {
            // Replace the current cache with the new one
            cache.deleteListener = deleteListener;
            // Both listeners are reassigned so this map's status and delete events reach this
            // service instance, whichever code built the map. The merge below skips the map that
            // is already active, so a map is never merged into itself.
            cache.statusListener = mapStatusListener;

            // Migrate items from the old cache to the new one
            if (migrateItems && currentCache != null && cache != currentCache)
                cache.merge(currentCache);

            // Make the new cache the currently active cache
            currentCache = cache;
        }

        // Updated in both branches, so later saves and download requests use the new name.
        currentFileName = newCache;
    }


    private void startSaver(String fileName, AudioCacheMap cache) {

        // Skips a null or empty name, a null map, and a second save of the name already being
        // saved. A save of a different name is not blocked; it overwrites savingFileName, so the
        // saver receiver then ignores the first save's events.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            // Create the audio cache saver service
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            // Register the cache, so the saver can get to it
            registerCache(fileName, cache);

            saveIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME", fileName);

            savingFileName = fileName;

            // ContextCompat uses startForegroundService on Android 8.0 and later and startService
            // before that.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    final void startLoader(String fileName) {

        // Same guard idea as startSaver: a load of the name already loading is not started again.
        // The loader is started with plain startService.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            // Create the audio cache loader service
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);

            loadIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME", fileName);

            loadingFileName = fileName;

            startService(loadIntent);

            // A directly started load also satisfies a queued request for the same name, so a
            // finished save does not start it a second time.
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    // Lets a bound client listen to the status changes of the items
    public final void setStatusListener(AudioCacheApi.AudioCacheStatusListener listener) {
        // Holds a single listener; a new call replaces the previous one and null removes it.
        statusListener = listener;
    }

    // Sets the count stored for an item
    public final void setItemCount(String fromUrl, int count) {
        // The item setters below do nothing once onDestroy has cleared currentCache.
        if (currentCache != null)
            currentCache.setCount(fromUrl, count);
    }

    public final void setItemState(String fromUrl, CacheItem.CacheItemStatus value) {
        if (currentCache != null)
            currentCache.setStatus(fromUrl, value);
    }

    public final void setItemCountAndState(String fromUrl, int count, CacheItem.CacheItemStatus value) {
        if (currentCache != null)
            currentCache.setCountAndStatus(fromUrl, count, value);
    }

    /**
     * Pinning maps onto the map's cached flag through setCached.
     */
    public final void setItemPinned(String fromUrl, boolean value) {
        if (currentCache != null)
            currentCache.setCached(fromUrl, value);
    }

    /**
     * Reads the map's cached flag; false when there is no active map.
     */
    public final boolean isCached(String fromUrl) {
        boolean exists = false;

        if (currentCache != null)
            exists = currentCache.isCached(fromUrl);

        return exists;
    }

    /**
     * Reports whether the map has an entry for the URL, whether or not its file exists; false when
     * there is no active map.
     */
    public final boolean hasItem(String fromUrl) {
        boolean has =false;

        if (currentCache != null)
            has = currentCache.hasItem(fromUrl);

        return has;
    }

    /**
     * Returns an empty string when there is no active map; otherwise whatever the map's getPath
     * gives.
     */
    public final String getItemPath(String fromUrl) {
        String path = "";

        if (currentCache != null)
            path = currentCache.getPath(fromUrl);

        return path;
    }

    public final String getItemName(String fromUrl) {
        String name = "";

        if (currentCache != null)
            name = currentCache.getName(fromUrl);

        return name;
    }

    /**
     * Falls back to CacheItem.empty() rather than null, so callers can use the result without a
     * null check.
     */
    public final CacheItem getItem(String fromUrl) {
        CacheItem item;

        if (currentCache != null)
            item = currentCache.getItem(fromUrl);
        else
            item = CacheItem.empty();

        return item;
    }

    public final boolean deleteItem(final String fromUrl) {
        boolean queued = false;

        // Needs a non-empty URL. The result is true whenever the item
        // exists, even when its path is empty or its file is already gone. So true means the
        // request was handled, not that a file was deleted.
        if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {

            // Held in a final local so the anonymous callback below can use it.
            final AudioCacheMap cache = currentCache;

            if (cache.hasItem(fromUrl)) {

                final String path = cache.getPath(fromUrl);

                // An item with an empty path has nothing to delete and is left unchanged, yet the
                // method still returns true.
                if (path != null && path.length() > 0) {

                    // Delete the file from a background thread
                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean result) {

                            // The callback updates cache above, the map that held the file, even
                            // when the active cache changed or the service ended in the meantime.
                            if (result) {
                                // The item stays in the map, marked not cached with status READY;
                                // DELETED is broadcast only after both updates.
                                cache.setCached(fromUrl, false);
                                cache.setStatus(fromUrl, CacheItem.CacheItemStatus.READY);

                                notifyDeleted(fromUrl, path);
                            } else
                                notifyErrorFor(fromUrl, getString(R.string.unable_to_delete_file, path));
                        }
                    });

                    // When the file is already gone, the flags are reset at once on the calling
                    // thread and no DELETED broadcast is sent.
                    File deleteFile = new File(path);

                    if (deleteFile.exists())
                        deleter.execute(path);

                    else {
                        // No file in cache (set to not be in the cache)
                        currentCache.setCached(fromUrl, false);
                        currentCache.setStatus(fromUrl, CacheItem.CacheItemStatus.READY);
                    }
                }

                queued = true;
            }
        }

        return queued;
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadItem(String fromUrl) {
        return requestDownload(fromUrl, false, false, null);
    }

    /**
     * Null-tolerant: a null URL or a null set both give false.
     */
    final boolean isPending(String fromUrl) {
        return (pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl));
    }

    /**
     * An ArraySet keeps a small set compact; adding a URL that is already present changes nothing.
     */
    private void addPendingDownload(String fromUrl) {

        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fromUrl);
    }

    /**
     * Returns true when the URL is already pending, already has a file on disk, or a download was
     * started. It returns false for a null or empty URL, no active map, or no network; in those
     * cases nothing is queued and the foreground state is untouched.
     */
    public final boolean requestDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean queued = false;

        // Indicate that the download has been queued to the service
        if (isPending(fromUrl)) {
            // A repeat request for a pending URL starts no second download and leaves
            // activeTaskCount as it is.
            queued = true;

        } else {

            if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {

                // If the item is cached and its file exists, do not download again
                if (!overwrite && currentCache.hasItem(fromUrl) && new File(currentCache.getPath(fromUrl)).exists()) {
                    // Example: with overwrite false, a URL whose entry points at an existing file
                    // gets status READY and an ALREADY_IN_CACHE broadcast, and no download or
                    // foreground notification starts. If the entry exists but its file is missing,
                    // or overwrite is true, the request falls through to the network branch.
                    currentCache.setStatus(fromUrl, CacheItem.CacheItemStatus.READY);
                    notifyAlreadyInCache(fromUrl, currentCache.getPath(fromUrl));
                    queued = true;

                } else if (NetworkAvailability.isAvailable()) {
                    // Only a download that starts enters the foreground and raises activeTaskCount
                    // by one; its DOWNLOADED, CANCELLED or ERROR event lowers it again.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // Clears text left from an earlier progress update before the notification is
                    // rebuilt.
                    builder.setContentText("");

                    // Notify the user that a download has started
                    startForegroundNotification(builder.build());

                    // Make certain the directory exists so the download can save the file
                    currentCache.setStatus(fromUrl, CacheItem.CacheItemStatus.QUEUED);
                    // The mkdirs result is ignored; an existing directory is fine.
                    new File(currentCache.getDirectory()).mkdirs();

                    // Assign a file name for the download
                    String fileName = currentCache.newFileName(fromUrl);

                    // The new file name is stored before TO_PATH is read below, so the downloader
                    // writes to the newly assigned path.
                    currentCache.setFileName(fromUrl, fileName);

                    // Create and start the file downloader service
                    Intent downloadIntent = new Intent(this, FileDownloader.class);

                    downloadIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FROM_URI", fromUrl);
                    downloadIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.TO_PATH", currentCache.getPath(fromUrl));
                    downloadIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache it was started for. If the active cache
                    // changes before the download ends, the receiver sees a different name and
                    // forwards the result to AudioCacheUpdater.
                    downloadIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null)
                        downloadIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.AUTOPLAY_INTENT", autoplayIntent);

                    downloadIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.OVERWRITE", false);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // startForeground was already called above, so the downloader is started with
                    // plain startService.
                    startService(downloadIntent);

                    // From here, repeat requests for this URL return true early, and its terminal
                    // event will lower activeTaskCount.
                    queued = true;
                    // Mark the item as pending
                    addPendingDownload(fromUrl);
                }
            }
        }

        return queued;
    }


    /**
     * Returns an empty string when there is no active map.
     */
    public final String getCacheDirectory() {
        String mediaDir = "";

        if (currentCache != null)
            mediaDir = currentCache.getDirectory();

        return mediaDir;
    }

    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * LocalBroadcastManager delivers on the main thread, so these handlers run on the same
         * thread as the service's own callbacks. Each action is tested with a separate if, and a
         * given intent has only one action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String recEventAudioCache = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.AUDIO_CACHE_FILENAME");
            // An event belongs to the active cache when its AUDIO_CACHE_FILENAME equals
            // currentFileName. Events tagged for another cache are still applied to the active map
            // when their URL is cached there. currentCache is dereferenced without a check, and it
            // is nulled only in onDestroy, after the receiver is unregistered.
            boolean bRecEventAudioCache = (recEventAudioCache != null && recEventAudioCache.equals(currentFileName));

            if ("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String recEventFromUri = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FROM_URI");
                // Adding the URL to the pending set here does not raise activeTaskCount; only
                // requestDownload does that.
                boolean bRecEventCache = (recEventFromUri != null && recEventFromUri.length() > 0 && (bRecEventAudioCache || currentCache.isCached(recEventFromUri)));

                if (bRecEventCache) {
                    String recEventToPath = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.TO_PATH");

                    currentCache.setStatus(recEventFromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    addPendingDownload(recEventFromUri);

                    // Re-sent under the service's own DOWNLOADING action with the same URL and
                    // path.
                    Intent notifyIntent = new Intent("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCache.broadcast.DOWNLOADING");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FROM_URI", recEventFromUri);
                    notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.TO_PATH", recEventToPath);

                    broadcastManager.sendBroadcast(notifyIntent);
                }

            }

            if ("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String recEventFromUri = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FROM_URI");
                if (recEventFromUri != null && recEventFromUri.length() > 0) {

                    boolean bRecEventCache = (bRecEventAudioCache || currentCache.isCached(recEventFromUri));

                    if (bRecEventCache) {

                        String recEventToPath = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.TO_PATH");

                        // Indicate that a file is newly downloaded and also ready to use
                        currentCache.setCached(recEventFromUri, true);
                        // The cached flag and DOWNLOADED status are set before autoplay runs, so
                        // the played item is already marked cached.
                        currentCache.setStatus(recEventFromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.AUTOPLAY", false);

                        if (autoplay) {

                            // Autoplay the file (launch the pending intent)
                            PendingIntent playIntent = intent.getParcelableExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.AUTOPLAY_INTENT");

                            if (playIntent != null) {

                                // A cancelled PendingIntent is ignored, and the rest of the
                                // handling continues.
                                try {
                                    // Send the intent
                                    playIntent.send();

                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }



                        // Decided before the URL leaves the set, since removal would make
                        // isPending false. An event tagged with the active cache counts as pending
                        // even if its URL was never added to the set.
                        boolean pending = bRecEventAudioCache || isPending(recEventFromUri);

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(recEventFromUri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        notifyDownloaded(recEventFromUri, recEventToPath);


                        // If this task was an active file download, reduce the count of active file downloads
                        if (pending) {
                            // Decrement the task count
                            if (--activeTaskCount <= 0) {
                                // Reset the task count to 0, in case the count fell below 0 somehow
                                activeTaskCount = 0;

                                // Save the cache if it changed since the last save
                                saveIfChanged();

                                // Stop indicating a download is in progress
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the block above already handled the URL through the active
                    // map. The nested checks require a non-empty cache name, URL and path, so an
                    // event without AUDIO_CACHE_FILENAME stops here.
                    if (!bRecEventAudioCache) {

                        // The download belongs to another cache file: let the cache updater record it
                        String recEventToPath = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.TO_PATH");

                        if (recEventAudioCache != null && !recEventAudioCache.isEmpty()) {
                            if (recEventFromUri != null && !recEventFromUri.isEmpty()) {
                                if (recEventToPath != null && !recEventToPath.isEmpty()) {
                                    // An explicit intent with the SET_DOWNLOADED action aimed at
                                    // AudioCacheUpdater. All of the downloader's extras, including
                                    // AUTOPLAY and AUTOPLAY_INTENT, are copied, then the cache
                                    // name, KEY and PATH are set. The updater's SAVED event is
                                    // handled in AudioCacheUpdaterReceiver.
                                    Intent updaterIntent = new Intent("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    updaterIntent.putExtras(intent.getExtras());
                                    updaterIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.AUDIO_CACHE_FILENAME", recEventAudioCache);
                                    updaterIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.KEY", recEventFromUri);
                                    updaterIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.PATH", recEventToPath);

                                    // AudioCacheService.this supplies the Context, because the
                                    // receiver is not one.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }

                    }
                }
            }

            // Progress changes only the notification; item status and counts stay as they are.
            if ("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String recEventFromUri = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FROM_URI");
                if (recEventFromUri != null && recEventFromUri.length() > 0 && (bRecEventAudioCache || currentCache.isCached(recEventFromUri))) {
                    long bytesDownloaded = intent.getLongExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.TOTAL_BYTES", 0);
                    String name = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.TO_PATH");

                    // Example: a TO_PATH of "a/b/track.mp3" gives "track.mp3". With no '/', the
                    // last '\\' is tried; with neither, the whole string is shown. A missing path
                    // gives empty text.
                    if (name == null)
                        name = "";

                    else {
                        // Extract the file name
                        int nPos = name.lastIndexOf('/');

                        if (nPos < 0)
                            nPos = name.lastIndexOf('\\');

                        if (nPos >= 0)
                            name = name.substring(nPos + 1);
                    }

                    // Update the ongoing notification progress
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(name)
                                    .setProgress((int) bytesTotal, (int) bytesDownloaded, false)
                                    .build();

                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Same pending and counter bookkeeping as DOWNLOADED. The status becomes CANCELLED,
            // and no AudioCache broadcast is sent for the URL.
            if ("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String recEventFromUri = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FROM_URI");
                if (recEventFromUri != null && recEventFromUri.length() > 0 && (bRecEventAudioCache || currentCache.isCached(recEventFromUri))) {
                    currentCache.setStatus(recEventFromUri, CacheItem.CacheItemStatus.CANCELLED);

                    boolean pending = bRecEventAudioCache || isPending(recEventFromUri);

                    if (pendingDownloads != null) {

                        pendingDownloads.remove(recEventFromUri);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // If this task was an active download, reduce the count of active downloads
                    if (pending) {
                        // Decrement the task count
                        if (--activeTaskCount <= 0) {
                            // Reset the task count to 0, in case the count fell below 0 somehow
                            activeTaskCount = 0;

                            // Save the cache if it changed since the last save
                            saveIfChanged();

                            // Stop indicating a download is in progress
                            stopForeground(true);
                        }
                    }
                }
            }

            // With a message, the ERROR broadcast carries the message under FILE; without one,
            // notifyError sends ERROR without ERROR_MESSAGE. The counter bookkeeping then matches
            // DOWNLOADED.
            if ("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.FileDownloader.broadcast.ERROR".equals(action)) {
                String recEventFromUri = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FROM_URI");
                if (recEventFromUri != null && recEventFromUri.length() > 0 && (bRecEventAudioCache || currentCache.isCached(recEventFromUri))) {
                    currentCache.setStatus(recEventFromUri, CacheItem.CacheItemStatus.ERROR);

                    String errorMessage = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent notifyIntent = new Intent("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCache.broadcast.ERROR");
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILE", errorMessage);

                        broadcastManager.sendBroadcast(notifyIntent);
                    }

                    else
                        notifyError();

                    boolean pending = bRecEventAudioCache || isPending(recEventFromUri);

                    if (pendingDownloads != null) {

                        pendingDownloads.remove(recEventFromUri);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // If this task was an active file download, reduce the count of active file downloads
                    if (pending) {
                        // Decrement the task count
                        if (--activeTaskCount <= 0) {
                            // Reset the task count to 0, in case the count fell below 0 somehow
                            activeTaskCount = 0;

                            // Save the cache if it changed since the last save
                            saveIfChanged();

                            // Stop indicating a download is in progress
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only events whose FILENAME matches savingFileName are handled, so events from a
            // replaced save are dropped. Each of the three outcomes clears savingFileName and
            // starts any queued load.
            String action = intent.getAction();

            if ("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String recEventFileName = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME");
                if (recEventFileName != null && recEventFileName.equals(savingFileName)) {

                    // Only SAVED advances lastSaveTime. After CANCELLED or ERROR, hasChanges stays
                    // true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast that the cache was saved
                    Intent notifyIntent = new Intent("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCache.broadcast.SAVED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME", recEventFileName);

                    broadcastManager.sendBroadcast(notifyIntent);

                    savingFileName = "";

                    // The assignment after the call clears the queue even when startLoader skips
                    // the load because that name is already loading.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Start loading the cache that was previously queued
                        startLoader(queuedFileName);

                        queuedFileName = "";
                    }
                }

            } else if ("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String recEventFileName = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME");

                if (recEventFileName != null && recEventFileName.equals(savingFileName)) {

                    // Reports the cancelled save under the service's CANCELLED action, which the
                    // loader's cancellation also uses.
                    notifyCancelled(recEventFileName);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Start loading the cache that was previously queued
                        startLoader(queuedFileName);

                        queuedFileName = "";
                    }
                }

            }  else if ("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String recEventFileName = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME");

                if (recEventFileName != null && recEventFileName.equals(savingFileName)) {

                    // The failing file name is not passed on; listeners get a bare ERROR.
                    notifyError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Start loading the cache that was previously queued
                        startLoader(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // There are two kinds of load. A merge load (MERGE_AND_DELETE true) folds another
            // cache file into the active map and removes that file. A plain load activates the map
            // registered under currentFileName, and a LOADED event for any other name is ignored.
            String action = intent.getAction();
            if ("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String recEventFileName = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME");

                if (recEventFileName != null && recEventFileName.length() > 0) {

                    // Missing extra means false, so an event without it is handled as a plain
                    // load.
                    boolean mergeCache = intent.getBooleanExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.MERGE_AND_DELETE", false);

                    if (mergeCache) {

                        // Merge the loaded cache with the current one and delete its file
                        AudioCacheMap cache = null;

                        // A merge event for the active file name, or for a name with no registered
                        // map, does nothing.
                        if (!recEventFileName.equals(currentFileName))
                            cache = getCache(recEventFileName);

                        if (cache != null) {

                            // The loaded map takes over the service's listeners, absorbs the items
                            // of the previously active map, and becomes active under the old
                            // active name.
                            cache.deleteListener = deleteListener;
                            cache.statusListener = mapStatusListener;

                            // Migrate items from the old cache to the new one
                            if (cache != currentCache && currentCache != null)
                                cache.merge(currentCache);

                            // Make the new cache the currently active cache
                            currentCache = cache;

                            // Register the merged cache under the current file name
                            registerCache(currentFileName, currentCache);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            final File cacheFile = getFileStreamPath(recEventFileName);
                            final String cachePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                // The deletion result is ignored; if the file is already missing,
                                // no deletion is started.
                                AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
                                    @Override
                                    public void onDeleteFinished(boolean result) {

                                        // The result is ignored
                                    }
                                });
                                deleter.execute(cachePath);
                            }

                            // The not-found flag is written whether or not the file existed, and
                            // the old name is then unregistered.
                            markNotFound(AudioCacheService.this, recEventFileName);

                            registerCache(recEventFileName, null);

                            // Stamped directly so the merged map is written under currentFileName
                            // by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            // LOADED reports the merged file's name, not currentFileName.
                            notifyLoaded(recEventFileName);
                        }

                    } else if (recEventFileName.equals(currentFileName)) {

                        // Replace the current cache with the new one
                        selectCache(recEventFileName, true);

                        // When a map is registered under this name, selectCache reuses it and
                        // merges the previously active map into it; otherwise it builds an empty
                        // map and starts a new load.
                        if (recEventFileName.equals(queuedFileName))
                            queuedFileName = "";

                        // Marks the freshly activated map as changed, so the next saveIfChanged
                        // writes it.
                        lastChangeTime = System.currentTimeMillis();

                        notifyLoaded(recEventFileName);

                        loadingFileName = "";
                    }
                }

            } else if ("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String recEventFileName = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME");

                // A cancelled load clears loadingFileName only when the name matches, allowing a
                // later load of that name.
                if (recEventFileName != null && recEventFileName.equals(loadingFileName)) {

                    notifyCancelled(recEventFileName);

                    loadingFileName = "";
                }

            } else if ("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String recEventFileName = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME");

                // For a merge, a missing file only records the not-found flag; no broadcast is
                // sent and loadingFileName stays as it is.
                boolean mergeCache = intent.getBooleanExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.MERGE_AND_DELETE", false);

                if (mergeCache) {

                    // Remember that this cache file no longer exists
                    markNotFound(AudioCacheService.this, recEventFileName);

                } else if (recEventFileName != null && recEventFileName.equals(loadingFileName)) {

                    // A plain load with a missing file reports ERROR and clears loadingFileName so
                    // a later load of that name can start.
                    notifyError();

                    loadingFileName = "";
                }

            } else if ("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String recEventFileName = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME");

                // A failed merge load sends nothing and leaves loadingFileName untouched.
                boolean mergeCache = intent.getBooleanExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.MERGE_AND_DELETE", false);

                if (mergeCache) {

                    // Errors while merging are ignored

                } else if (recEventFileName != null && recEventFileName.equals(loadingFileName)) {

                    notifyError();

                    loadingFileName = "";
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles the results of SET_DOWNLOADED requests sent for downloads tagged with
            // another cache file. KEY is the source URL and PATH the file. Unlike the downloader
            // receiver, pending here depends only on isPending.
            String action = intent.getAction();
            if ("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String recEventFromUri = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.KEY");

                if (recEventFromUri != null && recEventFromUri.length() > 0) {
                    String recEventToPath = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.PATH");

                    // Autoplay the file (launch the pending intent)
                    boolean autoplay = intent.getBooleanExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.AUTOPLAY", false);

                    // Autoplay comes from the extras copied from the downloader's DOWNLOADED event
                    // into the updater request.
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.AUTOPLAY_INTENT");

                        if (playIntent != null) {
                            try {
                                // Send the intent
                                playIntent.send();

                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }


                    // Read before the URL is removed, since removal would make isPending false.
                    boolean pending = isPending(recEventFromUri);

                    // If this task was an active file download, remove it from the pending downloads
                    if (pending) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(recEventFromUri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                    }

                    // DOWNLOADED is broadcast whether or not the URL was pending; only the counter
                    // depends on it.
                    notifyDownloaded(recEventFromUri, recEventToPath);

                    // If this task was an active download, reduce the count of active downloads
                    if (pending) {
                        // Decrement the task count
                        if (--activeTaskCount <= 0) {
                            // Reset the task count to 0, in case the count fell below 0 somehow
                            activeTaskCount = 0;

                            // Save the cache if it changed since the last save
                            saveIfChanged();

                            // Stop indicating a download is in progress
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String recEventFromUri = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.KEY");

                // Events for URLs that are not pending are ignored entirely, with no broadcast.
                if (recEventFromUri != null && recEventFromUri.length() > 0 && isPending(recEventFromUri)) {

                    if (pendingDownloads != null) {

                        pendingDownloads.remove(recEventFromUri);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }


                    // Decrement the task count
                    if (--activeTaskCount <= 0) {
                        // Reset the task count to 0, in case the count fell below 0 somehow
                        activeTaskCount = 0;

                        // Save the cache if it changed since the last save
                        saveIfChanged();

                        // Stop indicating a download is in progress
                        stopForeground(true);
                    }
                }

            } else if ("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String recEventFromUri = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.KEY");

                // Same handling as CANCELLED: a pending URL leaves the set and lowers the counter,
                // with no broadcast.
                if (recEventFromUri != null && recEventFromUri.length() > 0 && isPending(recEventFromUri)) {

                    if (pendingDownloads != null) {

                        pendingDownloads.remove(recEventFromUri);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }


                    // Decrement the task count
                    if (--activeTaskCount <= 0) {
                        // Reset the task count to 0, in case the count fell below 0 somehow
                        activeTaskCount = 0;

                        // Save the cache if it changed since the last save
                        saveIfChanged();

                        // Stop indicating a download is in progress
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, because the receiver registrations below and every notify method depend on
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8.0 and later we need a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel name: Visible to user via notification settings
            // Importance: Low (does not make noise and does not appear as a heads-up notification)
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // Hide the notification badge (the count number over the app icon)
            notificationChannel.setShowBadge(false);

            // Notification should not appear on the lock screen
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            // Do not vibrate or flash LED
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);

            // Use the channel to generate new notifications for download progress
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Initialize the cache to default size if necessary
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

        // Be notified of cache item progress
        currentCache.statusListener = mapStatusListener;

        // Each receiver is registered only while its field is null, and onDestroy nulls the field
        // after unregistering, so registration and removal stay paired.
        if (downloaderReceiver == null) {

            IntentFilter downloaderIntentFilter = new IntentFilter("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.FileDownloader.broadcast.DOWNLOADING");

            downloaderIntentFilter.addAction("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.FileDownloader.broadcast.ERROR");
            // Each filter lists CATEGORY_DEFAULT, so intents carrying that category still match.
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Listen for file download events
            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }

        if (saverReceiver == null) {
            // Listen for audio cache saver events
            IntentFilter saverIntentFilter = new IntentFilter("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
            // savingFileName is reset only together with registering the saver receiver.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            // Listen for audio cache loader events
            IntentFilter loaderIntentFilter = new IntentFilter("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);


            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
            // loadingFileName starts empty, so the first startLoader call is not blocked.
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            // Listen for audio cache updater events
            IntentFilter updaterIntentFilter = new IntentFilter("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);


            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Expects each start intent to carry an action; an action matching none of the branches is
        // ignored.
        String action = intent.getAction();

        if (action.equals("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCache.action.START")) {

            // Nothing to do

        } else if (action.equals("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCache.action.SAVE_CACHE")) {
            // Save the cache
            String recEventFilename = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME");

            // A missing or empty FILENAME falls back to currentFileName; if both are empty,
            // startSaver does nothing.
            if (recEventFilename == null || recEventFilename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    recEventFilename = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.ONLY_IF_CHANGED", false);

            // Example: with ONLY_IF_CHANGED true and lastChangeTime not later than lastSaveTime,
            // no save starts; with the extra false or missing, the save always runs.
            if (!onlyIfChanged || hasChanges())
                saveCache(recEventFilename);

        } else if (action.equals("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCache.action.LOAD_CACHE")) {
            // Load the cache
            String recEventFilename = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FILENAME");

            if (recEventFilename == null || recEventFilename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    recEventFilename = currentFileName;
            }

            // The same fallback applies to loads; the empty-name guard in startLoader covers the
            // case where both names are empty.
            startLoader(recEventFilename);

        } else if (action.equals("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCache.action.SET_ITEM")) {

            // Nothing to do

        } else if (action.equals("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCache.action.DOWNLOAD")) {

            // Download the requested item
            String recEventFromUri = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent = intent.getParcelableExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.AUTOPLAY_INTENT");

            // The OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT extras are passed through, and the
            // boolean result is discarded.
            requestDownload(recEventFromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCache.action.DELETE")) {
            String recEventFromUri = intent.getStringExtra("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.extra.FROM_URI");
            // The result is discarded; failures show up only as an ERROR broadcast from the delete
            // callback.
            deleteItem(recEventFromUri);
        }

        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new AudioCacheBinder wrapping this instance is returned on each call, giving bound
        // clients access to the public item methods.
        return new AudioCacheBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Allow rebinding
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so no broadcast reaches a handler after currentCache is set
        // to null below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache if it changed
        saveIfChanged();

        // saveIfChanged ran before this point because startSaver registers this map under its file
        // name, so the saver can still reach it after the service drops its reference.
        if (currentCache != null) {
            // Release the cache
            currentCache.statusListener = null;
            // Detaching both listeners stops the still-registered map from calling back into a
            // destroyed service.
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
