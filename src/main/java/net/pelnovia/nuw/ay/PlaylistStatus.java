/*
 * Lists the states a playlist load, expansion or save can be in, from UNKNOWN to each outcome.
 */
package net.pelnovia.nuw.ay;

/**
 * Status of the playlist service, as stored by PlaylistManager.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
