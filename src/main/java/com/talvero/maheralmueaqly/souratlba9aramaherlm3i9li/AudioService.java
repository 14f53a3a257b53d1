package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

/**
 * The player's side of the playlists: it keeps the playlist that the player has. The player
 * itself is not part of this code.
 */
public class AudioService
{

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }
}
