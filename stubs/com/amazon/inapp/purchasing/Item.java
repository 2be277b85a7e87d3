/*
 * Stand-in for Amazon's In-App Purchasing SDK 1.0, a billing service that is not rebuilt here:
 * just the members that the game calls. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

/**
 * A catalogue entry.
 */
public class Item
{
    public enum ItemType { CONSUMABLE, ENTITLED }

    private final String m_sku;
    private final String m_price;
    private final ItemType m_itemType;

    public Item(String sku, String price, ItemType itemType)
    {
        m_sku = sku;
        m_price = price;
        m_itemType = itemType;
    }

    public String getSku() { return m_sku; }
    public String getPrice() { return m_price; }
    public ItemType getItemType() { return m_itemType; }
}
