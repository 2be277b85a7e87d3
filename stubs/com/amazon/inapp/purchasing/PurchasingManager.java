/*
 * Stand-in for Amazon's In-App Purchasing SDK 1.0, a billing service that is not rebuilt here:
 * just the members that the game calls. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The store. It answers unpaid: a purchase succeeds only after a test's own call to markPaid.
 * Every answer reaches the registered observer on the main thread.
 */
public final class PurchasingManager
{
    private static BasePurchasingObserver ms_observer;
    private static String ms_userId;
    private static final Map<String, Item> ms_catalogue = new HashMap<String, Item>();
    private static final Set<String> ms_paidSkus = new HashSet<String>();

    /**
     * Signs a user in, or out with null.
     */
    public static void setUserId(String userId)
    {
        ms_userId = userId;
    }

    public static void addItem(Item item)
    {
        ms_catalogue.put(item.getSku(), item);
    }

    public static void markPaid(String sku)
    {
        ms_paidSkus.add(sku);
    }

    public static void registerObserver(final BasePurchasingObserver observer)
    {
        ms_observer = observer;
        // The stub always reports sandbox mode; the SDK passes true only when the app runs against
        // its tester.
        deliver(new Runnable() {
            public void run() {
                observer.onSdkAvailable(true);
            }
        });
    }

    public static void initiateGetUserIdRequest()
    {
        final GetUserIdResponse response = new GetUserIdResponse(ms_userId == null
            ? GetUserIdResponse.GetUserIdRequestStatus.FAILED
            : GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, ms_userId);
        deliver(new Runnable() {
            public void run() {
                ms_observer.onGetUserIdResponse(response);
            }
        });
    }

    public static void initiateItemDataRequest(Set<String> skus)
    {
        final Map<String, Item> items = new HashMap<String, Item>();
        final Set<String> unavailableSkus = new HashSet<String>();
        for (String sku : skus)
        {
            if (ms_catalogue.containsKey(sku))
            {
                items.put(sku, ms_catalogue.get(sku));
            }
            else
            {
                unavailableSkus.add(sku);
            }
        }
        ItemDataResponse.ItemDataRequestStatus status = ms_userId == null
            ? ItemDataResponse.ItemDataRequestStatus.FAILED
            : unavailableSkus.isEmpty()
                ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
        final ItemDataResponse response = new ItemDataResponse(status, items, unavailableSkus);
        deliver(new Runnable() {
            public void run() {
                ms_observer.onItemDataResponse(response);
            }
        });
    }

    /**
     * The stub answers at once without showing a purchase screen. It answers FAILED unless a test
     * called markPaid for the SKU, whereas the SDK asks the user to buy first.
     */
    public static String initiatePurchaseRequest(String sku)
    {
        final String requestId = UUID.randomUUID().toString();
        final Item item = ms_catalogue.get(sku);
        final PurchaseResponse response;
        if (item == null)
        {
            response = new PurchaseResponse(requestId, ms_userId, PurchaseResponse.PurchaseRequestStatus.INVALID_SKU, null);
        }
        else if (!ms_paidSkus.contains(sku))
        {
            response = new PurchaseResponse(requestId, ms_userId, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        }
        else
        {
            Receipt receipt = new Receipt(sku, item.getItemType(), UUID.randomUUID().toString());
            response = new PurchaseResponse(requestId, ms_userId, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt);
        }
        deliver(new Runnable() {
            public void run() {
                ms_observer.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    private static void deliver(Runnable answer)
    {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
