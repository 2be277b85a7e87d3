/*
 * Stand-in for Amazon's In-App Purchasing SDK 1.0, a billing service that is not rebuilt here:
 * just the members that the game calls. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Receives the store's answers; each does nothing until overridden.
 */
public abstract class BasePurchasingObserver
{
    public BasePurchasingObserver(Context context)
    {
    }

    public void onSdkAvailable(boolean isSandboxMode) {}
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {}
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {}
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {}
}
