/*
 * Names each stage of the manager's load, expand and save jobs, with its in-progress, success and
 * error outcomes, and cancellation for load and expand; because values are kept by name, renaming
 * a constant leaves earlier saved values unmatched.
 */
package com.mivorio.dev546104.app989479;

/**
 * The state of a playlist manager's last job, kept in its SharedPreferences under "STATUS"
 * (by name) and sent in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
