/*
 * Stand-in for Amazon's In-App Purchasing SDK 1.0, a billing service that is not rebuilt here:
 * just the members that the game calls. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse
{
    public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

    private final GetUserIdRequestStatus m_status;
    private final String m_userId;

    public GetUserIdResponse(GetUserIdRequestStatus status, String userId)
    {
        m_status = status;
        m_userId = userId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() { return m_status; }
    public String getUserId() { return m_userId; }
}
