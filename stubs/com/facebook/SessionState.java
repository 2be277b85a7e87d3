/*
 * Stand-in for Facebook's Android SDK 3.x, a sign-in service that is not rebuilt here: just the
 * members that the game calls. Its sign-in screen is the host's part: see Session.
 */
package com.facebook;

public enum SessionState
{
    CREATED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isOpened()
    {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }
}
