/*
 * Tests that cache files are saved, read back, merged and deleted, and that the right broadcasts
 * are sent. The tests drive AudioCacheService and its loader and saver services through AppHost.
 * Each step is either a service start or a direct call, followed by runUntilIdle so worker threads
 * and chained service starts finish before the assertions. Each test begins with AppHost.reset, so
 * no service, broadcast or LocalBroadcastManager instance is carried over from an earlier test.
 */
package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AppHost.PKG;
import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AppHost.runUntilIdle;
import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AppHost.sent;
import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AppHost.start;
import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AudioCacheServiceTest.cacheIntent;
import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.CacheItem.CacheItemStatus.DOWNLOADED;
import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.CacheItem.CacheItemStatus.QUEUED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        AppHost.reset();
    }

    /**
     * The extra key carries the package prefix, as AppHost.parse would add it, so "saved" travels
     * as PKG + ".extra.FILENAME" = "saved".
     */
    private static Intent named(String action, String fileName) {
        return cacheIntent(action).putExtra(PKG + ".extra.FILENAME", fileName);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSavedCacheComesBackInAFreshService() throws Exception {
        AudioCacheService service = AppHost.service(AudioCacheService.class);
        // Two items with different fields set, so the reload can show that both the status and the
        // count survive the file.
        service.setItemCountAndState("u1", 1, QUEUED);
        service.setItemCount("u2", 2);
        start(named("SAVE_CACHE", "saved"));
        runUntilIdle();
        assertEquals("saved", sent("AudioCache.broadcast.SAVED").get(0).getStringExtra(PKG + ".extra.FILENAME"));

        // Destroying the service and clearing AppHost.services makes the next AppHost.service call
        // build a new instance instead of returning the old one.
        service.onDestroy();
        AppHost.services.clear();
        // With null registered under the name, the fresh service has to read "saved" from disk,
        // which the single LOADED broadcast confirms.
        AudioCacheService.registerCache("saved", null);
        // Binding with the START intent returns an AudioCacheBinder, and getService hands back the
        // same instance the test then calls.
        AudioCacheService fresh = ((AudioCacheBinder<AudioCacheService>) AppHost.service(AudioCacheService.class).onBind(cacheIntent("START"))).getService();
        fresh.selectCache("saved", true);
        runUntilIdle();

        assertEquals(1, sent("AudioCache.broadcast.LOADED").size());
        assertEquals(QUEUED, fresh.getItem("u1").status);
        assertEquals(2, fresh.getItem("u2").count);

        // The same file loaded again by intent: afterwards the registered cache and the service's
        // current cache must be one object, not two copies.
        AudioCacheService.registerCache("saved", null);
        start(named("LOAD_CACHE", "saved"));
        runUntilIdle();
        assertEquals(2, AudioCacheService.getCache("saved").getItem("u2").count);
        assertSame(AudioCacheService.getCache("saved"), fresh.currentCache);
    }

    /**
     * A file that is absent and one that is present but not in cache form take different loader
     * broadcasts, but each still ends in one AudioCache ERROR, which makes two.
     */
    @Test
    public void aMissingOrUnreadableFileEndsInError() throws Exception {
        // Plain text bytes, written straight into app storage so the loader finds a file that
        // cannot be parsed.
        try (OutputStream out = app.openFileOutput("unreadable", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        start(named("LOAD_CACHE", "missing"));
        runUntilIdle();
        start(named("LOAD_CACHE", "unreadable"));
        runUntilIdle();

        assertEquals(1, sent("AudioCacheLoader.broadcast.FILE_NOT_FOUND").size());
        assertEquals(1, sent("AudioCacheLoader.broadcast.ERROR").size());
        assertEquals(2, sent("AudioCache.broadcast.ERROR").size());
        assertNull(AudioCacheService.getCache("missing"));
    }

    /**
     * Both starts use the same file name; only the second comes after setItemState, so only the
     * second may create the file.
     */
    @Test
    public void onlyIfChangedSavesOnlyAfterAChange() throws Exception {
        AudioCacheService service = AppHost.service(AudioCacheService.class);
        start(named("SAVE_CACHE", "unchanged").putExtra(PKG + ".extra.ONLY_IF_CHANGED", true));
        runUntilIdle();
        assertFalse(app.getFileStreamPath("unchanged").exists());

        service.setItemState("u", QUEUED);
        start(named("SAVE_CACHE", "unchanged").putExtra(PKG + ".extra.ONLY_IF_CHANGED", true));
        runUntilIdle();
        assertTrue(app.getFileStreamPath("unchanged").exists());
    }

    @Test
    public void aFileMergedAndDeletedJoinsTheCurrentCache() throws Exception {
        // A second map with room for 8 items, written to its own file by AudioCacheSaver, not by
        // the service.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setCount("old", 5);
        AudioCacheSaver.write(app, "other", other);
        AudioCacheService service = AppHost.service(AudioCacheService.class);
        service.setItemCount("current", 1);

        // The loader is started directly, with MERGE_AND_DELETE, rather than through an
        // AudioCacheService action.
        start(new Intent(app, AudioCacheLoader.class).putExtra(PKG + ".extra.FILENAME", "other").putExtra(PKG + ".extra.MERGE_AND_DELETE", true));
        runUntilIdle();

        // The file's item joins the current cache, the current item keeps its count of 1, and the
        // file leaves neither a file on disk nor a registered cache.
        assertEquals(5, service.getItem("old").count);
        assertEquals(1, service.getItem("current").count);
        assertFalse(app.getFileStreamPath("other").exists());
        assertNull(AudioCacheService.getCache("other"));
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentIsRecordedInIt() throws Exception {
        String url = AudioCacheServiceTest.serve() + "/f.mp3";
        AudioCacheService service = AppHost.service(AudioCacheService.class);
        // The download is queued while "first" is current, and "second" is selected before
        // runUntilIdle, so the download ends only after the switch.
        service.selectCache("first", false);
        service.downloadItem(url);
        service.selectCache("second", false);
        runUntilIdle();

        // The result is read back from the "first" file itself, because the service now holds
        // "second" and no longer has the URL.
        CacheItem item = AudioCacheLoader.read(app, "first").getItem(url);
        assertTrue(item.cached);
        assertEquals(DOWNLOADED, item.status);
        assertFalse(service.hasItem(url));
        assertEquals(1, sent("AudioCacheUpdater.broadcast.SAVED").size());
        // The last task's end saves the current cache, which changed
        assertTrue(app.getFileStreamPath("second").exists());
        assertEquals(url, sent("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(PKG + ".extra.FROM_URI"));
    }
}
