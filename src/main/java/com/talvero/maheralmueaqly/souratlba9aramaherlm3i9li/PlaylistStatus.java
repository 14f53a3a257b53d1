package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

/**
 * What the playlist manager is doing, or how its last request ended.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
