/*
 * Wraps the market's in-app billing interface in a local Service. onCreate binds to the vending
 * app's billing service, and BillingServiceConnection stores the remote interface in
 * m_billingService on connect and clears it on disconnect. Each outgoing call (availability,
 * purchase, purchase-data retrieval, confirmation) builds a Bundle through createRequestBundle and
 * sends it through sendRequest, which returns null while no connection exists. Market broadcasts
 * arrive as start commands from AndroidMarketBillingReceiver and are relayed to every registered
 * NotificationReceiver. Clients bind to obtain a MarketBinder and register a receiver; requests
 * only reach the market after the asynchronous bind has completed.
 */
package sts.game.androidmarket;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The Android market billing service for the application.
 */
public class AndroidMarketBillingService extends Service
{
	// types

	public static enum ResponseCode
	{
		/**
		 * These constants are matched by ordinal against the numeric codes in market bundles. OK
		 * must stay first (ordinal 0) and the order must not change. ERROR (ordinal 6) is the
		 * default whenever a code is missing.
		 */
		OK,
		USER_CANCELED,
		SERVICE_UNAVAILABLE,
		BILLING_UNAVAILABLE,
		ITEM_UNAVAILABLE,
		DEVELOPER_ERROR,
		ERROR
	}

	/**
	 * These callbacks run synchronously on the thread that executes the service method that
	 * triggers them. During a confirmation, each receiver gets onRequestSent before
	 * onNotificationConfirmed.
	 */
	public static interface NotificationReceiver
	{
		void onRequestSent(RequestData requestData);
		void onPurchaseStateChanged(String notificationId);
		void onPurchaseDataReceived(PurchaseData purchaseData);
		void onResponseReceived(ResponseData responseData);
		void onNotificationConfirmed(String notificationId);
	}

	/**
	 * Links a market request id to the game's transaction UUID, with a label naming the call that
	 * produced it ("initiatePurchase" or "confirmNotifications").
	 */
	public static class RequestData
	{
		public final long m_requestId;
		public final UUID m_transactionId;
		public final String m_requestType;

		public RequestData(UUID transactionId, long requestId, String requestType)
		{
			m_requestId = requestId;
			m_transactionId = transactionId;
			m_requestType = requestType;
		}

		@Override
		public int hashCode()
		{
			// Folds the 64-bit id into 32 bits in the same way as Long.hashCode. For example, id
			// 0x100000001 gives 0x100000001 ^ 1 = 0x100000000, whose low 32 bits are 0.
			return (int)(m_requestId ^ (m_requestId >>> 32));
		}
	}

	public static class PurchaseRequestData
	{
		public final String m_notificationId;
		/**
		 * This value is sent unchanged as NONCE in the GET_PURCHASE_INFORMATION request.
		 */
		public final long m_nonce;

		public PurchaseRequestData(String notificationId, long nonce)
		{
			m_notificationId = notificationId;
			m_nonce = nonce;
		}

		@Override
		public int hashCode()
		{
			return m_notificationId.hashCode();
		}
	}

	public static class PurchaseData
	{
		public final String m_signedData;
		public final String m_signature;

		public PurchaseData(String signedData, String signature)
		{
			m_signedData = signedData;
			m_signature = signature;
		}

		@Override
		public int hashCode()
		{
			return m_signature.hashCode();
		}
	}

	public static class ResponseData
	{
		public final long m_requestId;
		public final ResponseCode m_responseCode;

		public ResponseData(long requestId, ResponseCode responseCode)
		{
			m_requestId = requestId;
			m_responseCode = responseCode;
		}

		@Override
		public int hashCode()
		{
			return (int)(m_requestId ^ (m_requestId >>> 32));
		}
	}

	public static class NotificationData
	{
		public final UUID m_transactionId;
		public final String m_notificationId;
		public final String m_notificationSignature;

		public NotificationData(UUID transactionId, String notificationId, String notificationSignature)
		{
			m_transactionId = transactionId;
			m_notificationId = notificationId;
			m_notificationSignature = notificationSignature;
		}

		@Override
		public int hashCode()
		{
			return m_notificationSignature.hashCode(); // TODO: is this correct?
		}
	}

	/**
	 * onBind hands this binder to local clients. Because the service is held only weakly,
	 * getBillingService can return null once the service object has been collected.
	 */
	public static class MarketBinder extends Binder
	{
		// data

		private WeakReference<AndroidMarketBillingService> m_service;

		// methods

		public MarketBinder(AndroidMarketBillingService service)
		{
			m_service = new WeakReference<AndroidMarketBillingService>(service);
		}

		public AndroidMarketBillingService getBillingService()
		{
			return m_service.get();
		}
	}

	/**
	 * Class for interacting with the main interface of the android vending service. 
	 */
	public class BillingServiceConnection implements ServiceConnection
	{
		// methods

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Log.i(ms_packageName, "Service connected:  com.android.vending.billing.MarketBillingService.BIND");
			// asInterface turns the raw binder into the AIDL proxy. Until this runs, sendRequest
			// returns null for every request.
			m_billingService = IMarketBillingService.Stub.asInterface(service);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Log.i(ms_packageName, "Service disconnected:  com.android.vending.billing.MarketBillingService.BIND");
			// Clearing the field makes later requests return null instead of calling a dead proxy.
			m_billingService = null;
		}
	}

	// data

	private static final String ms_packageName = "sts.game";

	/**
	 * These action names and extra keys are shared with AndroidMarketBillingReceiver, which writes
	 * them; onStartCommand reads them back.
	 */
	public final static String ms_purchaseStateChangeAction = "purchaseStateChangeAction";
	public final static String ms_purchaseStateChange_notificationId = "purchaseStateChange_notificationId";

	public final static String ms_receivePurchaseDataAction = "receivePurchaseDataAction";
	public final static String ms_receivePurchaseData_signedData = "receivePurchaseData_signedData";
	public final static String ms_receivePurchaseData_signature = "receivePurchaseData_signature";

	public final static String ms_handleReceivedResponseAction = "handleReceivedResponseAction";
	public final static String ms_handleReceivedResponse_requestId = "handleReceivedResponse_requestId";
	public final static String ms_handleReceivedResponse_responseCodeIndex = "handleReceivedResponse_responseCodeIndex";

	private IMarketBillingService m_billingService;
	private BillingServiceConnection m_billingServiceConnection;
	private Set<NotificationReceiver> m_notificationReceivers; // TODO: access must be synchronized somehow
	private MarketBinder m_binder;

	// methods

	public AndroidMarketBillingService()
	{
		Log.d(ms_packageName, "Android market billing service initiated");
		// The set is created in the constructor, so receivers can be registered at any point after
		// construction.
		m_notificationReceivers = new HashSet<NotificationReceiver>();
	}

	@Override public void onCreate()
	{
		m_binder = new MarketBinder(this);
		m_billingServiceConnection = new BillingServiceConnection();
		Log.d(ms_packageName, "Binding to service:  com.android.vending.billing.MarketBillingService.BIND");
		// Binding is asynchronous: onCreate returns before onServiceConnected fires. Requests made
		// right after creation therefore find m_billingService null and get no response.
		bindService(
			new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
			m_billingServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override public void onDestroy()
	{
		Log.d(ms_packageName, "Android market billing service destroyed");

		m_notificationReceivers.clear();
		// This releases the connection made in onCreate. Receivers are cleared first, so nothing
		// is relayed after destruction.
		unbindService(m_billingServiceConnection);
	}

	@Override public IBinder onBind(Intent intent)
	{
		// Every client gets the same binder, created once in onCreate.
		return m_binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		// purchase state change notification
		if (action.equals(ms_purchaseStateChangeAction))
		{
			String notificationId = intent.getExtras().getString(ms_purchaseStateChange_notificationId);
			handlePurchaseStateChange(notificationId);
		}

		// purchase state data notification
		else if (action.equals(ms_receivePurchaseDataAction))
		{
			String signedData = intent.getExtras().getString(ms_receivePurchaseData_signedData);
			String signature = intent.getExtras().getString(ms_receivePurchaseData_signature);
			handleReceivePurchaseData(signedData, signature);
		}

		// received response notification
		else if (action.equals(ms_handleReceivedResponseAction))
		{
			long requestId = intent.getExtras().getLong(ms_handleReceivedResponse_requestId);
			int responseCodeIndex = intent.getExtras().getInt(ms_handleReceivedResponse_responseCodeIndex);
			// The int index is mapped back by position, so an index outside 0 to 6 throws
			// ArrayIndexOutOfBoundsException.
			ResponseCode responseCode = ResponseCode.values()[responseCodeIndex];
			handleReceivedResponse(requestId, responseCode);
		}

		// unknown command
		else
		{
			Log.w(ms_packageName, String.format("android market billing service received unknown command [%s]", action));
		}

		// Each command is handled synchronously, so the service asks to stop at once.
		// stopSelf(startId) stops only if no later start has arrived, and START_NOT_STICKY means
		// the service is not recreated just to redeliver nothing.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public void registerNotificationReceiver(NotificationReceiver notificationReceiver)
	{
		Log.d(ms_packageName, "Notification receiver registered with android market billing service");
		// The HashSet ignores a receiver that is already present, so registering twice still
		// delivers each callback once.
		m_notificationReceivers.add(notificationReceiver);
	}

	public void unregisterNotificationReceiver(NotificationReceiver notificationReceiver)
	{
		Log.d(ms_packageName, "Android market billing service notification receiver unregistered");
		m_notificationReceivers.remove(notificationReceiver);
	}

	/**
	 * Check if android market is available on the phone.
	 * 
	 * @return True if this phone is capable of communicating with the android market, false if it is not.
	 */
	public boolean isMarketSupported()
	{
		boolean availability = false;

		Bundle request = createAvailabilityRequestBundle();
		// A null response, meaning not bound or a remote failure, leaves availability false.
		Bundle response = sendRequest(request);

		if (response != null)
		{
			// A missing RESPONSE_CODE counts as ERROR, so only an explicit 0 (OK) reports the
			// market as available.
			int responseCode = response.getInt("RESPONSE_CODE", ResponseCode.ERROR.ordinal());

			if (responseCode == ResponseCode.OK.ordinal())
			{
				availability = true;
			}
			else
			{
				availability = false;
			}
		}

		Log.i(ms_packageName, String.format(
			"android market availability check: %s", availability ? "available" : "not available"));

		return availability;
	}

	/**
	 * Call to notify that a request made was acknowledged.
	 */
	public void requestAcknowledged(long requestId)
	{
		Log.d(ms_packageName, String.format("request %d was acknowledged", requestId));
	}

	/**
	 * Call to notify that a response was acknowledged.
	 */
	public void responseAcknowledged(long requestId)
	{
		Log.d(ms_packageName, String.format("response %d was acknowledged", requestId));
	}

	/**
	 * Triggers a market purchase sequence.
	 */
	public void initiatePurchase(UUID transactionId, String productId)
	{
		Log.i(ms_packageName, String.format("requesting android market purchase for transaction %s", transactionId));

		Bundle request = createPurchaseRequestBundle(transactionId, productId);
		Bundle response = sendRequest(request);

		if (response != null)
		{
			int responseCode = response.getInt("RESPONSE_CODE", ResponseCode.ERROR.ordinal());
			// This is -1 if the response carries no request id; the value is still passed on to
			// receivers.
			long requestId = response.getLong("REQUEST_ID", -1);
			PendingIntent pendingIntent = (PendingIntent)response.getParcelable("PURCHASE_INTENT");

			// A purchase proceeds only when the market returns both OK and a launchable pending
			// intent.
			if (pendingIntent == null || responseCode != ResponseCode.OK.ordinal())
			{
				Log.e(ms_packageName, "unable to request purchase using android market");
			}
			else
			{
				// notify the receivers that the request was sent
				RequestData requestData = new RequestData(transactionId, requestId, "initiatePurchase");
				// Receivers learn the request id and its transaction before the market purchase
				// screen is started.
				for (NotificationReceiver notificationReceiver : m_notificationReceivers)
				{
					notificationReceiver.onRequestSent(requestData);
				}

				// start the android market purchase activity
				Log.d(ms_packageName, String.format("starting android market activity for transaction %s", transactionId));
				try 
				{  
					// Launches the market purchase screen from the pending intent. The empty
					// Intent adds no extras, and all flag arguments are 0.
					startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
				} 
				catch (IntentSender.SendIntentException e) 
				{
					Log.e(ms_packageName, "unable to create the android market ui"); 
				}
			}
		}
	}

	/**
	 * Retrieves the receipt signature and signed data related to the purchase.
	 */
	public void retrievePurchaseData(PurchaseRequestData requestData)
	{
		Log.d(ms_packageName, String.format(
			"retrieving purchase data for notification %s", requestData.m_notificationId));

		Bundle request = createRetrievePurchaseDataBundle(requestData.m_notificationId, requestData.m_nonce);
		Bundle response = sendRequest(request);

		if (response != null)
		{
			int responseCode = response.getInt("RESPONSE_CODE", ResponseCode.ERROR.ordinal());

			// Only a failure is logged here. The purchase data itself arrives later as a
			// PURCHASE_STATE_CHANGED broadcast, which is relayed through
			// handleReceivePurchaseData.
			if (responseCode != ResponseCode.OK.ordinal())
			{
				Log.e(ms_packageName, "unable to request purchase data from android market");
			}
		}
	}

	/**
	 * Call to make android vending close the vending transaction.
	 */
	public void confirmNotification(NotificationData notificationData)
	{
		Log.d(ms_packageName, String.format(
			"confirming receipt of purchase data related to notifications %s", notificationData.m_notificationId));

		Bundle request = createNotificationConfirmationRequestBundle(notificationData.m_notificationId);
		Bundle response = sendRequest(request);

		if (response != null)
		{
			int responseCode = response.getInt("RESPONSE_CODE", ResponseCode.ERROR.ordinal());
			long requestId = response.getLong("REQUEST_ID", -1);

			if (responseCode != ResponseCode.OK.ordinal())
			{
				Log.e(ms_packageName, "unable to confirm notifications using android market");
			}
			else
			{
				// notify the receivers that the request was sent and the notification confirmed
				RequestData requestData = new RequestData(notificationData.m_transactionId, requestId, "confirmNotifications");
				// Confirmation is reported to receivers as soon as the market accepts the request,
				// without waiting for any RESPONSE_CODE broadcast for that request id.
				for (NotificationReceiver notificationReceiver : m_notificationReceivers)
				{
					notificationReceiver.onRequestSent(requestData);
					notificationReceiver.onNotificationConfirmed(notificationData.m_notificationId);
				}
			}
		}
	}

	// broadcast sending

	private void handlePurchaseStateChange(String notificationId)
	{
		Log.d(ms_packageName, String.format("relaying notification %s to account services", notificationId));
		// Relays only the notification id. A receiver is expected to follow up with
		// retrievePurchaseData to obtain the signed details.
		for (NotificationReceiver notificationReceiver : m_notificationReceivers)
		{
			notificationReceiver.onPurchaseStateChanged(notificationId);
		}
	}

	private void handleReceivePurchaseData(String signedData, String signature)
	{
		Log.d(ms_packageName, "relaying purchase data to account services");
		PurchaseData purchaseData = new PurchaseData(signedData, signature);
		for (NotificationReceiver notificationReceiver : m_notificationReceivers)
		{
			notificationReceiver.onPurchaseDataReceived(purchaseData);
		}
	}

	private void handleReceivedResponse(long requestId, ResponseCode responseCode)
	{
		Log.d(ms_packageName, String.format("relaying response code for request %d to account services", requestId));
		ResponseData responseData = new ResponseData(requestId, responseCode);
		for (NotificationReceiver notificationReceiver : m_notificationReceivers)
		{
			notificationReceiver.onResponseReceived(responseData);
		}
	}

	// request builders

	private Bundle createAvailabilityRequestBundle()
	{
		return createRequestBundle("CHECK_BILLING_SUPPORTED");		
	}

	private Bundle createPurchaseRequestBundle(UUID transactionId, String productId)
	{
		Bundle request = createRequestBundle("REQUEST_PURCHASE");
		request.putString("ITEM_ID", productId);
		// The transaction UUID travels as DEVELOPER_PAYLOAD, which ties the market purchase to the
		// game's own transaction.
		request.putString("DEVELOPER_PAYLOAD", transactionId.toString());
		return request;
	}

	private Bundle createRetrievePurchaseDataBundle(String notificationId, long nonce)
	{
		Bundle request = createRequestBundle("GET_PURCHASE_INFORMATION");
		// The market expects an array of ids; only one notification is sent per request here.
		String[] notificationIds = { notificationId };
		request.putStringArray("NOTIFY_IDS", notificationIds);
		request.putLong("NONCE", nonce);
		return request;
	}

	private Bundle createNotificationConfirmationRequestBundle(String notificationId)
	{
		Bundle request = createRequestBundle("CONFIRM_NOTIFICATIONS");
		String[] notificationIds = { notificationId };
		request.putStringArray("NOTIFY_IDS", notificationIds);
		return request;
	}

	// request common

	private Bundle createRequestBundle(String requestMethod)
	{
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", requestMethod);
		// Every request declares billing API version 1 and the package name from getPackageName.
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", getPackageName());
		return request;
	}

	/**
	 * Send a request to android market. 
	 * 
	 * @param request Billing request fields. 
	 * @return The data received in the response, or null if market is not supported or didn't respond. 
	 */
	private Bundle sendRequest(Bundle request)
	{
		Bundle response = null;

		// When the service is not bound, null is returned without any remote call.
		if (m_billingService != null)
		{
			try 
			{
				response = m_billingService.sendBillingRequest(request);
			} 
			catch (RemoteException e)
			{
				// A remote failure leaves the response null, which callers treat the same as not
				// being bound.
				Log.e(ms_packageName, "Unable to send android market request");
			}
		}

		return response;
	}
}
