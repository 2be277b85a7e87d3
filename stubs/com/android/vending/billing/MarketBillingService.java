/*
 * Stand-in for the Play Store's in-app billing service (version 1), a billing service that is not
 * rebuilt here. It answers unpaid: a purchase request succeeds only after a test's own call to
 * markPaid. A run or test binds it for "com.android.vending.billing.MarketBillingService.BIND".
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MarketBillingService extends IMarketBillingService.Stub
{
    private static final int ms_ok = 0;
    private static final int ms_userCanceled = 1;
    private static final int ms_developerError = 5;

    private static final Set<String> ms_paidItems = new HashSet<String>();

    private final Context m_context;
    private final List<Bundle> m_requests = new ArrayList<Bundle>();
    private long m_lastRequestId = 0;

    public MarketBillingService(Context context)
    {
        m_context = context;
    }

    public static void markPaid(String itemId)
    {
        ms_paidItems.add(itemId);
    }

    /**
     * @return Each request received so far, in order.
     */
    public List<Bundle> getRequests()
    {
        return m_requests;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request)
    {
        m_requests.add(request);
        String method = request.getString("BILLING_REQUEST");
        Bundle response = new Bundle();
        int responseCode = ms_ok;

        if ("REQUEST_PURCHASE".equals(method))
        {
            String itemId = request.getString("ITEM_ID");
            if (ms_paidItems.contains(itemId))
            {
                response.putLong("REQUEST_ID", ++m_lastRequestId);
                Intent purchase = new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", itemId);
                response.putParcelable("PURCHASE_INTENT",
                    PendingIntent.getActivity(m_context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
            }
            else
            {
                responseCode = ms_userCanceled;
            }
        }
        else if ("GET_PURCHASE_INFORMATION".equals(method) || "CONFIRM_NOTIFICATIONS".equals(method))
        {
            response.putLong("REQUEST_ID", ++m_lastRequestId);
        }
        else if (!"CHECK_BILLING_SUPPORTED".equals(method))
        {
            responseCode = ms_developerError;
        }

        response.putInt("RESPONSE_CODE", responseCode);
        return response;
    }
}
