/*
 * Stand-in for the NativeX monetization SDK, an ad service that is not rebuilt here: just the
 * members that the advertiser screens call.
 */
package com.nativex.common.billingtracking;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each tracked purchase with its fields, for a test or run to read.
 */
public class BillingCallback
{
    private static final List<String> ms_purchases = new ArrayList<String>();

    public static void trackPurchase(String itemName, String transactionId, String transactionDateTime,
        float localPrice, String currencyLocale, int quantity, String title)
    {
        ms_purchases.add(itemName + " " + transactionId + " " + transactionDateTime + " "
            + localPrice + " " + currencyLocale + " " + quantity + " " + title);
    }

    public static List<String> getTrackedPurchases()
    {
        return ms_purchases;
    }
}
