/*
 * Statuses fall into three groups, one for each job (loading, expanding, saving). Each group has a
 * running state and its outcomes, and UNKNOWN stands outside them.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

/**
 * What a playlist manager is doing or how its last job ended. The managers store the name in
 * their preferences and send it with their broadcasts.
 */
public enum PlaylistManagerStatus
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
