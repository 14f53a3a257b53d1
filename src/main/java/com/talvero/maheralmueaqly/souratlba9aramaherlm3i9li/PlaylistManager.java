/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Each step is also stored as a PlaylistStatus in private shared
 * preferences, which the static is… helpers read back without a service instance. Load reads a
 * file through Playlist.PlaylistLoader and rejects it when it is older than a maximum age. Expand
 * rebuilds the current playlist from string-array resources, and save writes the current playlist
 * to a file. The current playlist lives in a static field shared by all three actions. A cancel
 * intent is caught in onStartCommand on the main thread, where it sets volatile flags that the
 * worker checks after each step.
 */
package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
    public static final String PREFIX = "com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.Audioplayer_1600711404_f7f6c651b9.PlaylistManager.";

    public static final String ACTION_LOAD    = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE    = PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND  = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL  = PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR               = PREFIX + "broadcast.ERROR";

    /**
     * Extras use a different prefix from actions and broadcasts, so senders must use these
     * constants rather than build names from PREFIX.
     */
    public static final String EXTRA_FILENAME                     = "com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID                 = "com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID                = "com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID          = "com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID           = "com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS            = "com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID                  = "com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS                       = "com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING         = "com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String SHARED_PREFS_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives one service instance; load and expand set it, save and expand read
     * it, and other classes reach it through the static getter and setter.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
     * cancelled while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public PlaylistManager()
    {
        super(PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, unlike the one-day default used when
     * the extra is missing.
     */
    static Intent newLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader is neither cancelled nor failed and the saved copy
     * is young enough, with status FRESH. Example: with a one-day limit of 86,400,000 ms, a file
     * saved two hours ago (age 7,200,000) is accepted, while a saved time in the future gives a
     * negative age and STALE. On cancel or failure it returns null and leaves the status as
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        try
        {
            playlistLoader = new Playlist.PlaylistLoader();
            // The time is read before loading, so the time spent loading does not count toward the
            // age.
            long currentTimeMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if ((! playlistLoader.isCancelled()) && (playlistLoader.state != Playlist.PlaylistLoader.State.FAILED))
            {
                long playlistAge = currentTimeMillis - playlistLoader.savedTimeMillis;
                if ((maxAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis)))
                {
                    Playlist playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Returns UNKNOWN when nothing is stored. The preferences name must match the one writeStatus
     * uses, and Enum.valueOf throws if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.Audioplayer_1600711404_f7f6c651b9.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null)
            if (statusPrefs.contains(SHARED_PREFS_STATUS))
            {
                String name = statusPrefs.getString(SHARED_PREFS_STATUS, status.name());
                status = PlaylistStatus.valueOf(name);
            }
        return status;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise a new loader replaces playlistLoader, so cancel and onDestroy act on
     * the save, and SAVING tells onDestroy to leave it running.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        try
        {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step: broadcasts read the field, and other components
     * read the preferences.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        writeStatus(SHARED_PREFS_STATUS, status);
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit rather than apply, so the new status is written before the method returns and a
     * receiver reacting to the next broadcast reads it.
     */
    @SuppressLint("ApplySharedPref")
    private void writeStatus(String prefName, PlaylistStatus status)
    {
        SharedPreferences statusPrefs = getSharedPreferences("com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li.Audioplayer_1600711404_f7f6c651b9.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null)
        {
            SharedPreferences.Editor statusPrefsEdit = statusPrefs.edit();
            if (statusPrefsEdit != null)
            {
                statusPrefsEdit.putString(prefName, status.name());
                statusPrefsEdit.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name so receivers can tell which failure it
     * was; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These helpers read only the stored status, so they report the last step written, whichever
     * process or instance wrote it.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is only marked cancelled while it is pending or running, and never while a save
        // is in progress, so a save under way is not cut short.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.state == Playlist.PlaylistLoader.State.PENDING) || (playlistLoader.state == Playlist.PlaylistLoader.State.RUNNING)))
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if ((playlistExpander != null) && ((playlistExpander.state == Playlist.PlaylistExpander.State.PENDING) || (playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING)))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is stored before the filename is checked, so even a bad request passes
            // through LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || ("".equals(filename)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation wins over the result: a playlist that loaded in full is still dropped
            // and reported as CANCELLED_LOADING.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast goes out, so a receiver calling getLoadedPlaylist
                // gets this playlist.
                loadedPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name()); // STALE, NOT_FOUND, ERROR_LOADING or still LOADING
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
            return;
        }

        if (ACTION_EXPAND.equals(action))
        {
            // Expansion needs a playlist already held in loadedPlaylist; without one it fails at
            // once with ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = loadedPlaylist;
            if (sourcePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
            String playlistId = sourcePlaylist.id;
            // Each of the four array resource ids must be set by the sender; 0 is the fallback and
            // is not a usable resource id.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename that is not the empty string; a null filename
            // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
            }
            else
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // A new expander replaces the field so that a cancel arriving during expand
                    // reaches this one.
                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // Track, shuffle, repeat and position are copied so that playback state
                    // carries over to the expanded playlist.
                    playlistExpander.currentTrack = sourcePlaylist.currentTrack;
                    playlistExpander.shuffle = sourcePlaylist.shuffle;
                    playlistExpander.repeat = sourcePlaylist.repeat;
                    playlistExpander.position = sourcePlaylist.position;
                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
            // Checked before the result, so a cancel during expand is reported even if a playlist
            // was built.
            if ((playlistExpander != null) && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before the static field is replaced and
                // the broadcast is sent.
                AudioService.onPlaylistExpanded(playlist);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = playlist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
                // The save runs after the expanded broadcast, so receivers hear of the expansion
                // before any saved or error broadcast.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            }
            else // error
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }

        if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
            return;
        }

        // The cancel intent still reaches the worker queue after onStartCommand has acted on it,
        // and there is nothing left to do with it here.
        if (ACTION_CANCEL.equals(action))
        {
            // cancellation is handled in onStartCommand
        }
        // Here intent is either ACTION_CANCEL or invalid
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so a cancel takes effect while the
     * worker is still busy with an earlier intent. cancelled is never reset, so any intent this
     * instance handles later takes a cancelled path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);
        String action = intent.getAction();
        if (ACTION_CANCEL.equals(action))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
