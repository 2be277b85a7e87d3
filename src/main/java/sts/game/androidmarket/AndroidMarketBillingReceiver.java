/*
 * Forwards market billing broadcasts to AndroidMarketBillingService as start commands, copying
 * each broadcast's extras under the service's own action and key constants. Three actions are
 * recognised: a purchase-state-change notice that carries a notification id, signed purchase data
 * with its signature, and a response code for an earlier request. Any other action is only logged.
 * The service's onStartCommand must read the same keys that the three handler methods write here.
 */
package sts.game.androidmarket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The Android market billing broadcast receiver. 
 */
public class AndroidMarketBillingReceiver extends BroadcastReceiver
{
	// data

	private static final String ms_packageName = "sts.game";

	// methods

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The action is compared by calling equals on it, so a broadcast with no action would
		// throw a NullPointerException here.
		String action = intent.getAction();

		// handle the purchase state change notification
		if (action.equals("com.android.vending.billing.IN_APP_NOTIFY"))
		{
			String notificationId = intent.getStringExtra("notification_id");
			handlePurchaseStateChangeNotification(context, notificationId);
		}

		// handle the purchase state data notification
		else if (action.equals("com.android.vending.billing.PURCHASE_STATE_CHANGED"))
		{
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			handlePurchaseStateDataNotification(context, signedData, signature);
		}

		// handle the market response notification
		else if (action.equals("com.android.vending.billing.RESPONSE_CODE"))
		{
			// A value of -1 marks a broadcast that carries no request id.
			long requestId = intent.getLongExtra("request_id", -1);
			// A missing code falls back to the ordinal of ERROR, which is 6 because it is the
			// seventh constant. The code travels to the service as an int, and the service turns
			// it back into a ResponseCode by position.
			int responseCodeIndex = intent.getIntExtra("response_code", 
				AndroidMarketBillingService.ResponseCode.ERROR.ordinal());
			handleReceivedResponseNotification(context, requestId, responseCodeIndex);
		}

		// unknown notification
		else
		{
			Log.w(ms_packageName, String.format("Received unexpected broadcast action [%s]", action));
		}
	}

	private void handlePurchaseStateChangeNotification(Context context, String notificationId)
	{
		Intent intent = new Intent(AndroidMarketBillingService.ms_purchaseStateChangeAction);
		// setClass makes the intent explicit, so it reaches only the billing service. The custom
		// action string is what onStartCommand dispatches on.
		intent.setClass(context, AndroidMarketBillingService.class);
		intent.putExtra(AndroidMarketBillingService.ms_purchaseStateChange_notificationId, notificationId);
		context.startService(intent);
	}

	private void handlePurchaseStateDataNotification(Context context, String signedData, String signature)
	{
		Intent intent = new Intent(AndroidMarketBillingService.ms_receivePurchaseDataAction);
		intent.setClass(context, AndroidMarketBillingService.class);
		intent.putExtra(AndroidMarketBillingService.ms_receivePurchaseData_signedData, signedData);
		// The signed data and the signature are passed on unchanged and kept as a pair.
		intent.putExtra(AndroidMarketBillingService.ms_receivePurchaseData_signature, signature);
		context.startService(intent);
	}

	private void handleReceivedResponseNotification(Context context, long requestId, int responseCodeIndex)
	{
		Intent intent = new Intent(AndroidMarketBillingService.ms_handleReceivedResponseAction);
		intent.setClass(context, AndroidMarketBillingService.class);
		intent.putExtra(AndroidMarketBillingService.ms_handleReceivedResponse_requestId, requestId);
		intent.putExtra(AndroidMarketBillingService.ms_handleReceivedResponse_responseCodeIndex, responseCodeIndex);
		context.startService(intent);
	}
}
