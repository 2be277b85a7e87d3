/*
 * Stand-in for Facebook's Android SDK 3.x, a sign-in service that is not rebuilt here: just the
 * members that the game calls. Its sign-in screen is the host's part: see Session.
 */
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken
{
    private final String m_token;

    private AccessToken(String token)
    {
        m_token = token;
    }

    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
        Date lastRefreshTime, Object accessTokenSource, List<String> permissions)
    {
        return new AccessToken(accessToken);
    }

    public String getToken()
    {
        return m_token;
    }
}
