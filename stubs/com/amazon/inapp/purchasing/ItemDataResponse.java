/*
 * Stand-in for Amazon's In-App Purchasing SDK 1.0, a billing service that is not rebuilt here:
 * just the members that the game calls. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse
{
    public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

    private final ItemDataRequestStatus m_status;
    private final Map<String, Item> m_itemData;
    private final Set<String> m_unavailableSkus;

    public ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> itemData, Set<String> unavailableSkus)
    {
        m_status = status;
        m_itemData = itemData;
        m_unavailableSkus = unavailableSkus;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() { return m_status; }
    public Map<String, Item> getItemData() { return m_itemData; }
    public Set<String> getUnavailableSkus() { return m_unavailableSkus; }
}
