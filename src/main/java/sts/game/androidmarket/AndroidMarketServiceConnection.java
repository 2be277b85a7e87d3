/*
 * Routes billing calls from the game to the bound market billing service, using the binder handed
 * over in onServiceConnected. Acknowledgments, purchase-data requests and notification
 * confirmations made while no service is bound are held in sets, then replayed and cleared when a
 * connection arrives. Purchase initiation and the support check are not queued: while unbound they
 * do nothing or report false. The notification receiver kept here is registered on each new
 * connection, so it can be set before or after binding.
 */
package sts.game.androidmarket;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AndroidMarketServiceConnection implements ServiceConnection
{
    /**
     * Used only as the log tag.
     */
    private static final String ms_packageName = "sts.game";

    /**
     * Request ids waiting to be acknowledged while unbound; because this is a set, an id queued
     * twice is forwarded once.
     */
    private Set<Long> m_pendingRequestAcknowledgments;
    private Set<Long> m_pendingResponseAcknowledgments;
    private Set<AndroidMarketBillingService.PurchaseRequestData> m_pendingPurchaseDataRequests;
    private Set<AndroidMarketBillingService.NotificationData> m_pendingNotificationConfirmations;
    private AndroidMarketBillingService.NotificationReceiver m_notificationReceiver;
    private AndroidMarketBillingService m_service;

    public AndroidMarketServiceConnection()
    {
        m_pendingRequestAcknowledgments = new HashSet<Long>();
        m_pendingResponseAcknowledgments = new HashSet<Long>();
        m_pendingPurchaseDataRequests = new HashSet<AndroidMarketBillingService.PurchaseRequestData>();
        m_pendingNotificationConfirmations = new HashSet<AndroidMarketBillingService.NotificationData>();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        Log.i(ms_packageName, "android market billing service has been connected");
        // The cast assumes the binder is the billing service's MarketBinder; any other binder type
        // throws ClassCastException.
        m_service = ((AndroidMarketBillingService.MarketBinder) service).getBillingService();
        // If the getter yields null, every queue is left untouched and waits for a later
        // connection.
        if (m_service != null)
        {
            if (m_notificationReceiver != null)
            {
                m_service.registerNotificationReceiver(m_notificationReceiver);
            }

            // if there is anything in workflow, forward it to the android market billing service
            for (Long requestId : m_pendingRequestAcknowledgments)
            {
                m_service.requestAcknowledged(requestId);
            }
            // Each set is cleared after its loop, not during it, which avoids a
            // ConcurrentModificationException. HashSets iterate in no fixed order, so replayed
            // items may reach the service in a different order than they were queued.
            m_pendingRequestAcknowledgments.clear();

            for (Long requestId : m_pendingResponseAcknowledgments)
            {
                m_service.responseAcknowledged(requestId);
            }
            m_pendingResponseAcknowledgments.clear();

            for (AndroidMarketBillingService.PurchaseRequestData requestData : m_pendingPurchaseDataRequests)
            {
                m_service.retrievePurchaseData(requestData);
            }
            m_pendingPurchaseDataRequests.clear();

            for (AndroidMarketBillingService.NotificationData notificationData : m_pendingNotificationConfirmations)
            {
                m_service.confirmNotification(notificationData);
            }
            m_pendingNotificationConfirmations.clear();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        Log.i(ms_packageName, "android market billing service has been disconnected");
        // The receiver field is kept after unregistering, so the next onServiceConnected registers
        // it again.
        if (m_notificationReceiver != null && m_service != null)
        {
            m_service.unregisterNotificationReceiver(m_notificationReceiver);
        }
        m_service = null;
    }

    public void registerNotificationReceiver(AndroidMarketBillingService.NotificationReceiver receiver)
    {
        // Stored even while unbound so that onServiceConnected can register it later; passing null
        // only clears the stored receiver and unregisters nothing.
        m_notificationReceiver = receiver;
        if (m_service != null && m_notificationReceiver != null)
        {
            m_service.registerNotificationReceiver(m_notificationReceiver);
        }
    }

    public void unregisterNotificationReceiver(AndroidMarketBillingService.NotificationReceiver receiver)
    {
        // Unregisters the receiver stored here, whatever receiver is passed in, and then forgets
        // it.
        if (m_service != null && m_notificationReceiver != null)
        {
            m_service.unregisterNotificationReceiver(m_notificationReceiver);
        }
        m_notificationReceiver = null;
    }

    public boolean isMarketSupported()
    {
        // Returns false while unbound, so a caller checking before the connection arrives sees the
        // market as unsupported.
        if (m_service != null)
        {
            return m_service.isMarketSupported();
        }
        return false;
    }

    public void initiatePurchase(UUID appRequestId, String productId)
    {
        // initiate the purchase on the market
        if (m_service != null)
        {
            // Unlike the acknowledgment methods, a purchase started while unbound is dropped
            // without being queued or logged.
            m_service.initiatePurchase(appRequestId, productId);
        }
    }

    public void requestAcknowledged(long requestId)
    {
        Log.d(ms_packageName, "Forwarding request acknowledgment to android market billing service");
        // This and the three methods below share one pattern: forward the call now if bound,
        // otherwise queue it for onServiceConnected.
        if (m_service != null)
        {
            m_service.requestAcknowledged(requestId);
        }
        else
        {
            m_pendingRequestAcknowledgments.add(requestId);
        }
    }

    public void responseAcknowledged(long requestId)
    {
        Log.d(ms_packageName, "Forwarding response acknowledgment to android market billing service");
        if (m_service != null)
        {
            m_service.responseAcknowledged(requestId);
        }
        else
        {
            m_pendingResponseAcknowledgments.add(requestId);
        }
    }

    public void retrievePurchaseData(AndroidMarketBillingService.PurchaseRequestData requestData)
    {
        Log.d(ms_packageName, "Forwarding instruction to retrieve purchase data to android market billing service");
        if (m_service != null)
        {
            m_service.retrievePurchaseData(requestData);
        }
        else
        {
            m_pendingPurchaseDataRequests.add(requestData);
        }
    }

    public void acknowledgeNotification(AndroidMarketBillingService.NotificationData notificationData)
    {
        Log.d(ms_packageName, "Forwarding purchase data confirmation to android market billing service");
        if (m_service != null)
        {
            m_service.confirmNotification(notificationData);
        }
        else
        {
            m_pendingNotificationConfirmations.add(notificationData);
        }
    }
}
