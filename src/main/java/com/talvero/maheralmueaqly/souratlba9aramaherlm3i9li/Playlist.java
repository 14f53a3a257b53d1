/*
 * Holds a playlist and two helpers that produce one off the main thread. PlaylistLoader reads a
 * saved playlist from a private file, and the Playlist(loader, context) constructor copies it into
 * a new object; PlaylistExpander builds one from four parallel string arrays, and build() stamps
 * the playback state onto it. Each helper has a volatile state that another thread may set to
 * CANCELLED, and neither helper moves a cancelled state to FINISHED.
 */
package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and where the player stands in them.
 */
public class Playlist implements Serializable
{

    /**
     * Serializable because save writes the tracks inside the playlist.
     */
    public static class Track implements Serializable
    {
        public final String file, title, description, type;

        Track(String file, String title, String description, String type)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id, name;
    public final List<Track> tracks = new ArrayList<>();
    public int currentTrack;
    public boolean shuffle, repeat;
    public long position;

    private Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    // The playlist that the loader read
    Playlist(PlaylistLoader loader, Context context)
    {
        // Valid only after a successful load, since a failed one leaves loader.playlist null; the
        // new object shares the Track instances, and the context is not used.
        this(loader.playlist.id, loader.playlist.name);
        tracks.addAll(loader.playlist.tracks);
        currentTrack = loader.playlist.currentTrack;
        shuffle = loader.playlist.shuffle;
        repeat = loader.playlist.repeat;
        position = loader.playlist.position;
    }

    /**
     * Reads and writes a playlist file in the app's private files: the time of saving, then the
     * playlist, with Java serialization.
     */
    static class PlaylistLoader
    {

        enum State
        {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        volatile State state = State.PENDING;
        /**
         * Wall-clock milliseconds from the file header; callers compare it with the current time
         * to judge the playlist's age.
         */
        long savedTimeMillis;
        private Playlist playlist;

        PlaylistLoader()
        {
        }

        PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        // A missing file throws; content that can't be read ends in FAILED
        void load(Context context, String filename) throws FileNotFoundException
        {
            state = State.RUNNING;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename)))
            {
                // Read in the order save writes: the long first, then the object.
                savedTimeMillis = in.readLong();
                playlist = (Playlist) in.readObject();
                // A cancel during the read keeps CANCELLED, though the playlist is still stored.
                if (state == State.RUNNING)
                    state = State.FINISHED;
            }
            catch (FileNotFoundException e)
            {
                state = State.FAILED;
                throw e;
            }
            catch (IOException | ClassNotFoundException | ClassCastException e)
            {
                // The playlist stays null for a new loader.
                state = State.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException
        {
            // MODE_PRIVATE replaces any file of that name.
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
            {
                out.writeLong(System.currentTimeMillis());
                out.writeObject(playlist);
            }
        }
    }

    /**
     * Builds a playlist whose tracks are taken, one from each array, from the four arrays.
     */
    static class PlaylistExpander
    {

        enum State
        {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        volatile State state = State.PENDING;
        /**
         * Copied onto the playlist by build.
         */
        int currentTrack;
        boolean shuffle, repeat;
        long position;
        private final Playlist playlist;

        PlaylistExpander(String id, String name)
        {
            playlist = new Playlist(id, name);
        }

        void cancel()
        {
            state = State.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            state = State.RUNNING;
            // The loop runs files.length times, so the other arrays must be at least that long:
            // files of 3 and titles of 2 throw ArrayIndexOutOfBoundsException at i = 2. A cancel
            // stops it before the next track.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            // After a cancel the tracks added so far stay in the playlist.
            if (state == State.RUNNING)
                state = State.FINISHED;
            return this;
        }

        /**
         * Returns the same object on every call, with the playback fields as set at that call.
         */
        Playlist build()
        {
            playlist.currentTrack = currentTrack;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.position = position;
            return playlist;
        }
    }
}
