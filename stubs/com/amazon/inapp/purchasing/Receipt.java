/*
 * Stand-in for Amazon's In-App Purchasing SDK 1.0, a billing service that is not rebuilt here:
 * just the members that the game calls. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public class Receipt
{
    private final String m_sku;
    private final Item.ItemType m_itemType;
    private final String m_purchaseToken;

    public Receipt(String sku, Item.ItemType itemType, String purchaseToken)
    {
        m_sku = sku;
        m_itemType = itemType;
        m_purchaseToken = purchaseToken;
    }

    public String getSku() { return m_sku; }
    public Item.ItemType getItemType() { return m_itemType; }
    public String getPurchaseToken() { return m_purchaseToken; }
}
