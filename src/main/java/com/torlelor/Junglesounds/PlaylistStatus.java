/*
 * Names the stages a playlist goes through while being loaded, expanded and saved, with the
 * outcomes of each stage.
 */
package com.torlelor.Junglesounds;

/**
 * Where the playlist manager's load, expand and save cycle stands; kept in preferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
