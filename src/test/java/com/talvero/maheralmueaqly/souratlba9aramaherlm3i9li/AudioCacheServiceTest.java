/*
 * Tests AudioCacheService's downloads, deletions, capacity limit, network check, autoplay and
 * bound-client calls. Downloads go to a local HTTP server made by serve(), which answers according
 * to the request path. The server is created once and its address kept in base, so every test in
 * the JVM shares the same port. Results are checked through the service's own state, the files on
 * disk, and the broadcasts that AppHost records.
 */
package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AppHost.PKG;
import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AppHost.runUntilIdle;
import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AppHost.sent;
import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AppHost.start;
import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.CacheItem.CacheItemStatus.DOWNLOADED;
import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.CacheItem.CacheItemStatus.DOWNLOADING;
import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.CacheItem.CacheItemStatus.ERROR;
import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.CacheItem.CacheItemStatus.QUEUED;
import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.CacheItem.CacheItemStatus.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static String base;
    private final Application app = RuntimeEnvironment.getApplication();

    // A server on 127.0.0.1: a file's body is its path, as audio; *.html is a page; missing* is 404
    static String serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from server.getAddress()
        // once the server has started.
        if (base == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The body is the request path itself, so a request for "/one/a.mp3" returns the
                // 10 bytes "/one/a.mp3".
                byte[] body = exchange.getRequestURI().getPath().getBytes();
                exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // Any path containing "missing" gets 404, still with the path as its body; every
                // other path gets 200. The length passed is the exact body length.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return base;
    }

    static Intent cacheIntent(String action) {
        // Builds "<PKG>.AudioCache.action.<name>", with the class set explicitly because
        // AppHost.start looks up the service from the intent's component.
        return new Intent(PKG + ".AudioCache.action." + action).setClass(RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    private static Intent download(String path) throws IOException {
        // FROM_URI holds the full URL, for example base + "/c.mp3".
        return cacheIntent("DOWNLOAD").putExtra(PKG + ".extra.FROM_URI", serve() + path);
    }

    @Before
    public void reset() {
        AppHost.reset();
    }

    /**
     * Returns the same instance until AppHost.reset clears AppHost.services, so repeated calls
     * within one test share state.
     */
    private static AudioCacheService service() {
        return AppHost.service(AudioCacheService.class);
    }

    @Test
    public void downloadsEachUrlIntoItsOwnFileOnce() throws Exception {
        // The two URLs share the file name a.mp3, so the test also checks how the two files are
        // named apart.
        String one = serve() + "/one/a.mp3", two = serve() + "/two/a.mp3";
        // An item that is known but has no file yet is still downloaded
        service().setItemCount(one, 1);

        start(download("/one/a.mp3"));
        start(download("/two/a.mp3"));
        runUntilIdle();

        for (String url : new String[] {one, two}) {
            assertTrue(service().isCached(url));
            assertEquals(DOWNLOADED, service().getItem(url).status);
            // Stripping base from the URL leaves the path, which is exactly what the server sent
            // as the file's body.
            assertEquals(url.substring(base.length()), new String(Files.readAllBytes(new File(service().getItemPath(url)).toPath())));
        }
        assertEquals(2, sent("AudioCache.broadcast.DOWNLOADING").size());
        assertEquals(2, sent("AudioCache.broadcast.DOWNLOADED").size());
        // The second URL with the same file name is stored under "1_a.mp3".
        assertEquals("1_a.mp3", service().getItemName(two));

        // A third request for a URL already downloaded adds no DOWNLOADED broadcast; it sends
        // ALREADY_IN_CACHE carrying the existing path.
        start(download("/one/a.mp3"));
        runUntilIdle();
        assertEquals(2, sent("AudioCache.broadcast.DOWNLOADED").size());
        assertEquals(service().getItemPath(one), sent("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(PKG + ".extra.TO_PATH"));
        // Nothing is downloading, so no download notification stays up
        assertNull(shadowOf(service()).getLastForegroundNotification());
    }

    @Test
    public void anHttpErrorOrAPageEndsInErrorWithNoFile() throws Exception {
        // One 404 response and one text/html response; each must leave the item in ERROR and no
        // file at its path.
        start(download("/missing.mp3"));
        start(download("/page.html"));
        runUntilIdle();

        assertEquals(2, sent("AudioCache.broadcast.ERROR").size());
        for (String url : new String[] {serve() + "/missing.mp3", serve() + "/page.html"}) {
            assertEquals(ERROR, service().getItem(url).status);
            assertFalse(new File(service().getItemPath(url)).exists());
        }
    }

    @Test
    public void nothingIsQueuedWithoutANetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is saved so the finally block can put it back.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The connectivity broadcast is sent so the service learns about the change; runUntilIdle
        // then delivers it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        try {
            runUntilIdle();
            // Without a network, downloadItem returns false and starts nothing: no foreground
            // notification and no pending service start.
            assertFalse(service().downloadItem(serve() + "/a.mp3"));
            assertNull(shadowOf(service()).getLastForegroundNotification());
            assertNull(shadowOf(app).peekNextStartedService());
        } finally {
            // This runs even when an assertion fails, so the network is restored and announced
            // again before the final check that a download can be queued.
            shadowOf(connectivity).setActiveNetworkInfo(network);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            runUntilIdle();
        }
        assertTrue(service().downloadItem(serve() + "/a.mp3"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String url = serve() + "/c.mp3";
        start(download("/c.mp3"));
        runUntilIdle();
        String path = service().getItemPath(url);

        // DELETE clears the file and marks the item not cached, but the item stays in the map, now
        // with status READY.
        start(cacheIntent("DELETE").putExtra(PKG + ".extra.FROM_URI", url));
        runUntilIdle();

        assertFalse(new File(path).exists());
        assertFalse(service().isCached(url));
        assertEquals(READY, service().getItem(url).status);
        assertEquals(path, sent("AudioCache.broadcast.DELETED").get(0).getStringExtra(PKG + ".extra.TO_PATH"));
    }

    @Test
    public void autoplaySendsItsIntentOnceDownloaded() throws Exception {
        // An immutable broadcast PendingIntent; its action "play" is what the assertion looks for
        // among the app's broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        start(download("/d.mp3").putExtra(PKG + ".extra.AUTOPLAY", true).putExtra(PKG + ".extra.AUTOPLAY_INTENT", play));
        runUntilIdle();

        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientSetsItemsAndHearsEachStatusChange() {
        // Calls go through the AudioCacheApi from the binder, as a bound client would make them,
        // not through service starts.
        AudioCacheApi cache = ((AudioCacheBinder<AudioCacheService>) service().onBind(cacheIntent("START"))).getService();
        List<String> heard = new ArrayList<>();
        cache.setStatusListener((url, status) -> heard.add(url + " " + status));

        // The count and status are set together here; the two DOWNLOADING calls that follow show
        // that repeating a status notifies no one, and setItemPinned does not notify either.
        cache.setItemCountAndState("u", 3, QUEUED);
        cache.setItemState("u", DOWNLOADING);
        cache.setItemState("u", DOWNLOADING);
        cache.setItemPinned("u", true);

        assertEquals(3, cache.getItem("u").count);
        assertEquals(DOWNLOADING, cache.getItem("u").status);
        assertTrue(cache.isCached("u"));
        assertTrue(cache.hasItem("u"));
        assertFalse(cache.hasItem("v"));
        // An item that was never downloaded has an empty name and an empty path.
        assertEquals("", cache.getItemName("u"));
        assertEquals("", cache.getItemPath("u"));
        // Two status changes give two listener calls and two STATUS_CHANGE broadcasts; the second
        // broadcast carries "DOWNLOADING" as a string.
        assertEquals(Arrays.asList("u QUEUED", "u DOWNLOADING"), heard);
        assertEquals(2, sent("AudioCache.broadcast.STATUS_CHANGE").size());
        assertEquals("DOWNLOADING", sent("AudioCache.broadcast.STATUS_CHANGE").get(1).getStringExtra(PKG + ".extra.STATUS"));
    }

    @Test
    public void anItemPastTheCapacityIsDroppedWithItsFile() throws Exception {
        String url = serve() + "/e.mp3";
        start(download("/e.mp3"));
        runUntilIdle();
        String path = service().getItemPath(url);

        // Adds defaultCacheSize new items with counts 0, 1, 2 and so on, after the downloaded item
        // is already in the map.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
            service().setItemCount("item" + i, i);
        runUntilIdle();

        // The downloaded item is the one dropped, its file is deleted and DELETED reports its
        // path, while "item0", with count 0, is kept.
        assertFalse(service().hasItem(url));
        assertTrue(service().hasItem("item0"));
        assertFalse(new File(path).exists());
        assertEquals(path, sent("AudioCache.broadcast.DELETED").get(0).getStringExtra(PKG + ".extra.TO_PATH"));
    }

    @Test
    public void mergeKeepsTheItemsAlreadyThere() {
        // Both maps hold up to 4 items and have no listener.
        AudioCacheMap cache = new AudioCacheMap(4, null), other = new AudioCacheMap(4, null);
        cache.setCount("a", 1);
        other.setCount("a", 2);
        other.setCount("b", 3);

        cache.merge(other);

        // "a", present in both maps, keeps this map's count of 1 rather than the 2 from other;
        // "b", found only in other, joins with its count of 3.
        assertEquals(1, cache.getItem("a").count);
        assertEquals(3, cache.getItem("b").count);
    }
}
