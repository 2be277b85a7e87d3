/*
 * Receives Amazon purchasing SDK callbacks and forwards each one to an AmazonPurchaseService
 * through a separate AsyncTask, so the service work runs in doInBackground on a background thread
 * rather than inside the callback. Startup runs in order: SDK available, then the service is
 * marked available and a user-id request is sent, then the user-id response stores the id.
 * Item-data responses either publish the product list or disable the service. Purchase responses
 * go to receipt processing, failure cleanup or invalid-SKU reporting. Every task holds only the
 * service reference that was passed to the observer.
 */
package sts.game.amazon;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.Map;

public class AmazonPurchaseObserver extends BasePurchasingObserver
{
    /**
     * Serves only as the log tag for the observer and its nested tasks.
     */
    private static String ms_packageName = "sts.game.amazon";

    private final AmazonPurchaseService m_purchaseService;

    /**
     * The activity goes to the SDK base observer, and every forwarded response goes to the
     * service.
     */
    public AmazonPurchaseObserver(Activity parentActivity, AmazonPurchaseService purchaseService)
    {
        super(parentActivity);
        m_purchaseService = purchaseService;
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode)
    {
        Log.v(ms_packageName, "Amazon purchase sdk available" + (isSandboxMode ? " (sandbox mode)." : "."));
        // Starts the chain that ends in a user-id request; see SdkAvailableTask.
        new SdkAvailableTask(m_purchaseService).execute();
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse)
    {
        Log.v(ms_packageName, "Received Amazon user id response.");
        new UserIdResponseTask(m_purchaseService).execute(getUserIdResponse);
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse)
    {
        Log.v(ms_packageName, "Received Amazon item data.");
        new ItemDataResponseTask(m_purchaseService).execute(itemDataResponse);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse)
    {
        Log.v(ms_packageName, "Received Amazon purchase response.");

        // Hand off to async task to get off of UI thread.
        new PurchaseResponseTask(m_purchaseService).execute(purchaseResponse);
    }

    /**
     * Dispatches on purchase status. A successful purchase hands the request id, user id and
     * receipt to processReceipt, a failure clears the pending request, and an invalid SKU lets the
     * service report which SKU was asked for. A status matching none of these cases does nothing.
     */
    private static class PurchaseResponseTask
    extends AsyncTask<PurchaseResponse, Void, Void>
    {
        private final AmazonPurchaseService m_purchaseService;

        public PurchaseResponseTask(AmazonPurchaseService purchaseService)
        {
            m_purchaseService = purchaseService;
        }

        @Override
        protected Void doInBackground(PurchaseResponse... params)
        {
            // Each execute call in this observer passes exactly one response, so only params[0] is
            // read.
            final PurchaseResponse purchaseResponse = params[0];
            final String requestId = purchaseResponse.getRequestId();

            switch (purchaseResponse.getPurchaseRequestStatus())
            {
                case SUCCESSFUL:
                    Log.v(ms_packageName, "Received receipt for amazon in-app purchase " + requestId);
                    m_purchaseService.processReceipt(requestId, purchaseResponse.getUserId(), purchaseResponse.getReceipt());
                    break;
                case FAILED:
                    Log.v(ms_packageName, "Amazon in-app purchase " + requestId + " failed.");
                    m_purchaseService.purchaseFailed(requestId);
                    break;
                case INVALID_SKU:
                    Log.v(ms_packageName, "Amazon in-app purchase " + requestId + " was for an invalid SKU.");
                    m_purchaseService.reportInvalidSku(requestId);
                    break;
            }

            return null;
        }
    }

    /**
     * Both successful outcomes publish the returned item map, and the unavailable-SKU case first
     * logs each SKU that is missing from it. A failed request disables the service, which clears
     * its user id so that isSupported turns false.
     */
    private static class ItemDataResponseTask
    extends AsyncTask<ItemDataResponse, Void, Void>
    {
        private final AmazonPurchaseService m_purchaseService;

        public ItemDataResponseTask(AmazonPurchaseService purchaseService)
        {
            m_purchaseService = purchaseService;
        }

        @Override
        protected Void doInBackground(ItemDataResponse... params)
        {
            // Only the first argument is used, matching the single response passed by
            // onItemDataResponse.
            final ItemDataResponse itemDataResponse = params[0];
            switch (itemDataResponse.getItemDataRequestStatus())
            {
                case SUCCESSFUL:
                    // Get the returned data from the itemDataResponse.
                    final Map<String, Item> items = itemDataResponse.getItemData();
                    Log.v(ms_packageName, "Received data for " + items.size() + " SKUs.");

                    m_purchaseService.setPurchasableSkus(items);
                    break;
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    // Get the List of unavailable SKUs.
                    for (String sku : itemDataResponse.getUnavailableSkus())
                    {
                        Log.v(ms_packageName, "Sku unavailable:  " + sku );
                    }

                    // Get the returned data from the itemDataResponse.
                    final Map<String, Item> items2 = itemDataResponse.getItemData();
                    Log.v(ms_packageName, "Received data for " + items2.size() + " SKUs.");

                    m_purchaseService.setPurchasableSkus(items2);
                    break;
                case FAILED:
                    Log.v(ms_packageName, "Request for SKU data failed - disabling Amazon in-app purchases.");
                    m_purchaseService.disable();
                    break;
            }

            return null;
        }
    }

    /**
     * Only a successful status stores the id. On failure the service keeps whatever id it already
     * had, possibly null, so isSupported stays as it was.
     */
    private static class UserIdResponseTask
    extends AsyncTask<GetUserIdResponse, Void, Void>
    {
        private final AmazonPurchaseService m_purchaseService;

        public UserIdResponseTask(AmazonPurchaseService purchaseService)
        {
            m_purchaseService = purchaseService;
        }

        @Override
        protected Void doInBackground(GetUserIdResponse... params)
        {
            final GetUserIdResponse getUserIdResponse = params[0];
            if (getUserIdResponse.getUserIdRequestStatus() ==
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
            {
                final String userId = getUserIdResponse.getUserId();
                Log.v(ms_packageName, "Received amazon user id " + userId);
                m_purchaseService.setUserId(userId);
            }
            else
            {
                Log.v(ms_packageName, "Unable to retrieve user id.");
            }
            return null;
        }
    }

    /**
     * Marking the service available before asking for the user id lets a price request already
     * stored by retrieveAmazonProductPrices go out now. Any later price request then goes out at
     * once.
     */
    private static class SdkAvailableTask
    extends AsyncTask<Void, Void, Void>
    {
        private final AmazonPurchaseService m_purchaseService;

        public SdkAvailableTask(AmazonPurchaseService purchaseService)
        {
            m_purchaseService = purchaseService;
        }

        @Override
        protected Void doInBackground(Void... notUsed)
        {
            m_purchaseService.reportServiceAvailable();

            // Request the user's ID
            PurchasingManager.initiateGetUserIdRequest();

            return null;
        }
    }
}
