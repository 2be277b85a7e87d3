/*
 * Stand-in for Amazon's In-App Purchasing SDK 1.0, a billing service that is not rebuilt here:
 * just the members that the game calls. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse
{
    public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU }

    private final String m_requestId;
    private final String m_userId;
    private final PurchaseRequestStatus m_status;
    private final Receipt m_receipt;

    public PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, Receipt receipt)
    {
        m_requestId = requestId;
        m_userId = userId;
        m_status = status;
        m_receipt = receipt;
    }

    public String getRequestId() { return m_requestId; }
    public String getUserId() { return m_userId; }
    public PurchaseRequestStatus getPurchaseRequestStatus() { return m_status; }
    public Receipt getReceipt() { return m_receipt; }
}
