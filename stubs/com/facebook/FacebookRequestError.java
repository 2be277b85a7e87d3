/*
 * Stand-in for Facebook's Android SDK 3.x, a sign-in service that is not rebuilt here: just the
 * members that the game calls. Its sign-in screen is the host's part: see Session.
 */
package com.facebook;

public class FacebookRequestError
{
    private final String m_message;

    FacebookRequestError(String message)
    {
        m_message = message;
    }

    @Override
    public String toString()
    {
        return m_message;
    }
}
