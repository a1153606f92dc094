/*
 * Lists the statuses a playlist job moves through. Loading, expanding and saving each have an
 * in-progress state and their own ending states.
 */
package com.mivorio.dev794332.app1024037;

/**
 * Status of a playlist manager's job. Persisted and broadcast by name, so the constants keep their
 * spelling. UNKNOWN is read when none is stored; LOADING, EXPANDING and SAVING are in progress;
 * the others end a job.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
