/*
 * Stand-in for Facebook's Android SDK 3.x, a sign-in service that is not rebuilt here: just the
 * members that the game calls. Its sign-in screen is the host's part: see Session.
 */
package com.facebook;

public class Response
{
    private final FacebookRequestError m_error;

    Response(FacebookRequestError error)
    {
        m_error = error;
    }

    public FacebookRequestError getError()
    {
        return m_error;
    }
}
