/*
 * Stand-in for the Facebook SDK's SessionState (sign-in service, not rebuilt): the states the app names.
 */
package com.facebook;

/**
 * The SDK also has OPENED_TOKEN_UPDATED.
 */
public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENING,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED,
}
