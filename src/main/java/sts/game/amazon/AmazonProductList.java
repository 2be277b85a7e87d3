/*
 * Wraps a list of products so callers can index into it without range checks.
 */
package sts.game.amazon;

import java.util.List;

public class AmazonProductList
{
    private static final AmazonProduct ms_unknownProduct =
        new AmazonProduct("unknown", "unknown");

    private final List<AmazonProduct> m_productList;

    public AmazonProductList(final List<AmazonProduct> productList)
    {
        // The list reference is stored as given, not copied.
        m_productList = productList;
    }

    public int getNumberOfProducts()
    {
        return m_productList.size();
    }

    /**
     * Any index below zero or at or past the size (for example 3 in a three-item list) returns the
     * shared placeholder whose SKU and price are both "unknown".
     */
    public AmazonProduct getProduct(int productIndex)
    {
        final int numberOfProducts = getNumberOfProducts();
        return ((productIndex >= 0) && (productIndex < numberOfProducts))
                    ? m_productList.get(productIndex)
                    : ms_unknownProduct;
    }
}
