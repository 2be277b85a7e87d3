/*
 * Pairs a SKU string with its price string; both are set once in the constructor and never change.
 */
package sts.game.amazon;

public class AmazonProduct
{
    private final String m_sku;
    private final String m_price;

    public AmazonProduct(String sku, String price)
    {
        m_sku = sku;
        m_price = price;
    }

    public String getSku() { return m_sku; }
    public String getPrice() { return m_price; }
}
