package net.pelnovia.nuw.ay;

/**
 * Status of the playlist service, as stored by Audioplayer_1582097132_7a7baf7f99_PlaylistManager.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
