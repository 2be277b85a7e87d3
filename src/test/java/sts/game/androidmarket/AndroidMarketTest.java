/*
 * Robolectric tests of the Android Market billing path, run against the MarketBillingService stub
 * that Host.start binds into a GameActivity. The first test sends store broadcasts, replays by
 * hand the services they start into Host.ms_billingService, and checks the engine calls that
 * JniShadow records. The second drives AndroidMarketServiceConnection and checks both the request
 * bundles the stub received and the engine calls. The third makes requests while disconnected and
 * checks that they are sent on reconnect and that destroying the activity unbinds the connection.
 */
package sts.game.androidmarket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import sts.engine.JniShadow;
import sts.game.GameActivity;
import sts.game.Host;

@RunWith(RobolectricTestRunner.class)
public class AndroidMarketTest
{
	/**
	 * JUnit builds a new instance per test, so each test gets a fresh stub whose request ids
	 * restart at 1; MarketBillingService.markPaid is static, though, so a paid item stays paid in
	 * later tests.
	 */
	private final Application m_application = RuntimeEnvironment.getApplication();
	private final MarketBillingService m_store = new MarketBillingService(m_application);
	private final UUID m_transaction = UUID.randomUUID();

	/**
	 * Returns the BILLING_REQUEST name of each bundle the stub has received, in arrival order.
	 */
	private List<String> requestMethods()
	{
		List<String> methods = new ArrayList<String>();
		for (Bundle request : m_store.getRequests())
		{
			methods.add(request.getString("BILLING_REQUEST"));
		}
		return methods;
	}

	@Test
	public void billingBroadcastsAreRelayedToTheEngine()
	{
		GameActivity game = Host.start(m_store, null).get();
		// Clears the services recorded during start-up so that the loop below replays only those
		// started by the broadcasts.
		shadowOf(m_application).clearStartedServices();
		m_application.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n-1"));
		m_application.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", "{data}").putExtra("inapp_signature", "sig"));
		m_application.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", 7L).putExtra("response_code", 1));
		// Called directly rather than broadcast; the assertion at the end expects an unknown
		// action to be logged, not relayed.
		new AndroidMarketBillingReceiver().onReceive(m_application, new Intent("com.android.vending.billing.UNKNOWN"));
		// Broadcasts are delivered on the main looper, so they reach the receiver only when it
		// idles.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records startService intents without running the service, so each one is
		// handed to onStartCommand in the order it was started.
		for (Intent command; (command = shadowOf(m_application).getNextStartedService()) != null; )
		{
			Host.ms_billingService.onStartCommand(command, 0, 1);
		}
		Host.settle(game);
		// One engine call per broadcast, in send order, with the extras passed through: request_id
		// 7 and response_code 1 give (7, 1).
		assertEquals(Arrays.asList("onAndroidMarketPurchaseStateChanged(n-1)", "onAndroidMarketPurchaseDataReceived({data}, sig)", "onAndroidMarketResponseReceived(7, 1)"), JniShadow.calls());
		assertTrue(ShadowLog.getLogsForTag("sts.game").stream().anyMatch(log -> log.msg.equals("Received unexpected broadcast action [com.android.vending.billing.UNKNOWN]")));
	}

	@Test
	public void billingRequestsReachTheStoreAndTheEngine()
	{
		// Starting with a null store leaves the market unsupported.
		assertFalse(Host.<AndroidMarketServiceConnection>field(Host.start(null, null).get(), "m_androidMarketServiceConnection").isMarketSupported());
		GameActivity game = Host.start(m_store, null).get();
		AndroidMarketServiceConnection connection = Host.field(game, "m_androidMarketServiceConnection");
		assertTrue(connection.isMarketSupported());

		// "shield" was never marked paid, so the stub answers response code 1 with no request id,
		// and the expected engine calls below contain no entry for it.
		connection.initiatePurchase(m_transaction, "shield");
		MarketBillingService.markPaid("sword");
		// "sword" is paid, so the stub gives it request id 1 and a PURCHASE pending intent, which
		// is what starts the activity checked next.
		connection.initiatePurchase(m_transaction, "sword");
		assertEquals("com.android.vending.billing.PURCHASE", shadowOf(m_application).getNextStartedActivity().getAction());
		connection.retrievePurchaseData(new AndroidMarketBillingService.PurchaseRequestData("n-1", 42L));
		// The newest bundle is the GET_PURCHASE_INFORMATION request, carrying the notification id
		// and nonce.
		Bundle request = m_store.getRequests().get(m_store.getRequests().size() - 1);
		assertArrayEquals(new String[] { "n-1" }, request.getStringArray("NOTIFY_IDS"));
		assertEquals(42L, request.getLong("NONCE"));
		connection.acknowledgeNotification(new AndroidMarketBillingService.NotificationData(m_transaction, "n-2", "sig"));
		assertEquals(Arrays.asList("CHECK_BILLING_SUPPORTED", "REQUEST_PURCHASE", "REQUEST_PURCHASE", "GET_PURCHASE_INFORMATION", "CONFIRM_NOTIFICATIONS"), requestMethods());
		Host.settle(game);
		// Ids follow the stub's counter: the purchase gets 1, the purchase-information request
		// gets 2 (which sends nothing to the engine), and the confirmation gets 3.
		assertEquals(Arrays.asList("onAndroidMarketRequestSent(" + m_transaction + ", 1, initiatePurchase)",
			"onAndroidMarketRequestSent(" + m_transaction + ", 3, confirmNotifications)", "onAndroidMarketNotificationConfirmed(n-2)"), JniShadow.calls());
	}

	@Test
	public void requestsMadeWhileUnboundAreSentOnceOnConnect()
	{
		ActivityController<GameActivity> game = Host.start(m_store, null);
		AndroidMarketServiceConnection connection = Host.field(game.get(), "m_androidMarketServiceConnection");
		// Simulates losing the binding, so the calls that follow cannot reach the store.
		connection.onServiceDisconnected(null);
		MarketBillingService.markPaid("sword");
		connection.initiatePurchase(m_transaction, "sword");
		connection.requestAcknowledged(5L);
		connection.retrievePurchaseData(new AndroidMarketBillingService.PurchaseRequestData("n-1", 42L));
		connection.acknowledgeNotification(new AndroidMarketBillingService.NotificationData(m_transaction, "n-2", "sig"));
		// Nothing reaches the store while unbound.
		assertEquals(Collections.emptyList(), requestMethods());

		connection.onServiceConnected(null, Host.ms_billingService.onBind(null));
		// The second connect must not resend what the first one flushed.
		connection.onServiceConnected(null, Host.ms_billingService.onBind(null));
		// The purchase made while unbound is not replayed; only the purchase-information and
		// confirmation requests are sent, once each.
		assertEquals(Arrays.asList("GET_PURCHASE_INFORMATION", "CONFIRM_NOTIFICATIONS"), requestMethods());
		// The acknowledgement of request 5 is logged once, even though the service connected
		// twice.
		assertEquals(1, ShadowLog.getLogsForTag("sts.game").stream().filter(log -> log.msg.equals("request 5 was acknowledged")).count());
		assertNull(shadowOf(m_application).getNextStartedActivity());
		Host.settle(game.get());
		// The confirmation is the engine's second call.
		assertEquals("onAndroidMarketNotificationConfirmed(n-2)", JniShadow.calls().get(1));

		game.destroy();
		// Destroying the activity unbinds the same connection object.
		assertTrue(shadowOf(m_application).getUnboundServiceConnections().contains(connection));
	}
}
