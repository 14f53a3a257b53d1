/*
 * Robolectric tests drive PlaylistManager through intents started with AppHost. They judge it by
 * the broadcasts AppHost records, the static loaded playlist and the status helpers. Each test
 * starts from a reset host with nothing loaded and sends save, load, expand or cancel requests. It
 * drains the work with runUntilIdle, then checks the newest broadcast's action and extra, the
 * stored status, and whether AudioService holds the same playlist. The cases are a save-then-load
 * round trip, stale, missing and empty file names, expansion from resource arrays with saving,
 * failures with nothing loaded, and cancellation.
 */
package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AppHost.runUntilIdle;
import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.AppHost.start;
import static com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // The loaded playlist is reached through static methods, so the host and the playlist are
        // cleared before each test to keep one test's state out of the next.
        AppHost.reset();
        setLoadedPlaylist(null);
    }

    private Intent request(String action, String filename) {
        // Requests name PlaylistManager as their explicit class. The file name extra is put even
        // when null, as the cancel test does.
        return new Intent(action).setClass(app, PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    // The last broadcast of the manager, with its action shortened
    private static String last(String extra) {
        Intent intent = AppHost.broadcasts.get(AppHost.broadcasts.size() - 1);
        // An action of PREFIX + "broadcast.PLAYLIST_SAVED" with filename "saved" becomes
        // "PLAYLIST_SAVED saved". Only the newest broadcast is read, so earlier ones in a test do
        // not count.
        return intent.getAction().replace(PREFIX + "broadcast.", "") + " " + intent.getStringExtra(extra);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks)
            titles.add(track.title);
        return titles;
    }

    private static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list1", "List");
        // Track 1 and shuffle differ from the plain values, so the tests can see that both survive
        // a save and load or an expand.
        expander.currentTrack = 1;
        expander.shuffle = true;
        return expander.expand(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"audio", "audio"}).build();
    }

    @Test
    public void aSavedPlaylistLoadsBack() throws Exception {
        setLoadedPlaylist(playlist());
        start(request(ACTION_SAVE, "saved"));
        runUntilIdle();
        assertEquals("PLAYLIST_SAVED saved", last(EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));

        // Clearing the playlist before loading makes the checks below see the one read from the
        // file, not the one just saved.
        setLoadedPlaylist(null);
        start(newLoadIntent(app, "saved"));
        runUntilIdle();

        assertEquals("PLAYLIST_LOADED list1", last(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        assertFalse(isLoadingOrExpanding(app));
        assertEquals(titles(playlist()), titles(getLoadedPlaylist()));
        assertEquals(1, getLoadedPlaylist().currentTrack);
        assertTrue(getLoadedPlaylist().shuffle);
        assertSame(getLoadedPlaylist(), AudioService.playlist);
    }

    @Test
    public void aStaleMissingOrUnnamedPlaylistIsNotLoaded() throws Exception {
        setLoadedPlaylist(playlist());
        start(request(ACTION_SAVE, "stale"));
        runUntilIdle();
        // Sleeping 20 ms makes the file older than the 10 ms maximum age passed next, so that load
        // is expected to report STALE.
        Thread.sleep(20);

        start(newLoadIntent(app, "stale").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        runUntilIdle();
        assertEquals("PLAYLIST_NOT_LOADED STALE", last(EXTRA_STATUS));

        start(newLoadIntent(app, "nothing"));
        runUntilIdle();
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last(EXTRA_STATUS));

        // An empty name is expected to yield an ERROR broadcast rather than NOT_FOUND.
        start(newLoadIntent(app, ""));
        runUntilIdle();
        assertEquals("ERROR ERROR_LOADING", last(EXTRA_STATUS));
    }

    @Test
    public void expandingTakesTheTracksFromTheArraysAndSaves() throws Exception {
        setLoadedPlaylist(playlist());
        // The four arrays come from the test resources. The titles "Track 1" to "Track 3" and the
        // file "003.mp3" asserted below are taken from them.
        start(request(ACTION_EXPAND, "expanded")
                .putExtra(EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        runUntilIdle();

        // The first broadcast is the expansion and the last is the save, so the save is expected
        // to follow the expand.
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, AppHost.broadcasts.get(0).getAction());
        assertEquals("PLAYLIST_SAVED expanded", last(EXTRA_FILENAME));
        assertEquals("[Track 1, Track 2, Track 3]", titles(getLoadedPlaylist()).toString());
        assertEquals("003.mp3", getLoadedPlaylist().tracks.get(2).file);
        // The current track of 1 is kept from the playlist that was loaded before expanding.
        assertEquals(1, getLoadedPlaylist().currentTrack);
        assertSame(getLoadedPlaylist(), AudioService.playlist);
        assertFalse(isSavingOrExpanding(app));
    }

    @Test
    public void withNothingLoadedExpandAndSaveFail() throws Exception {
        start(request(ACTION_EXPAND, "x"));
        runUntilIdle();
        assertEquals("ERROR ERROR_EXPANDING", last(EXTRA_STATUS));

        start(request(ACTION_SAVE, "x"));
        runUntilIdle();
        assertEquals("ERROR ERROR_SAVING", last(EXTRA_STATUS));
        // A failed save must leave no file named x in the app's files directory.
        assertFalse(app.getFileStreamPath("x").exists());
    }

    @Test
    public void aCancelEndsTheLoadOrExpandThatRuns() throws Exception {
        setLoadedPlaylist(playlist());
        // The test expects a cancel started just before a load to end that load as
        // CANCELLED_LOADING.
        start(request(ACTION_CANCEL, null));
        start(newLoadIntent(app, "any"));
        runUntilIdle();
        assertEquals("ERROR CANCELLED_LOADING", last(EXTRA_STATUS));

        // Clearing makes index 0 the expand request's first broadcast.
        AppHost.broadcasts.clear();
        start(request(ACTION_EXPAND, "any"));
        runUntilIdle();
        // This expand carries no array ids. The test still expects its first broadcast to report
        // CANCELLED_EXPANDING and the expanding flag to be cleared.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), AppHost.broadcasts.get(0).getStringExtra(EXTRA_STATUS));
        assertFalse(isExpanding(app));
    }
}
