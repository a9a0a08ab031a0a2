package com.mivorio.dev698216.app750107;

/**
 * State of a screen's playlist manager, stored in its preferences by name (so the names are
 * fixed). UNKNOWN means nothing stored yet.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
