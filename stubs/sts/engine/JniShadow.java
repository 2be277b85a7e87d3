/*
 * Stand-in for the game's native engine: a Robolectric shadow of GameActivity.Jni, named in
 * robolectric.properties. It records each call with its arguments in order, prints it, and answers
 * getBeamData with the data that a test or run gives it.
 */
package sts.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import sts.game.GameActivity;
import sts.game.amazon.AmazonProduct;
import sts.game.amazon.AmazonProductList;

/**
 * Replaces each engine method with a static one that adds a formatted line to one list shared by
 * all calls and guarded by the class lock; the list and the beam data stay set across tests until
 * reset() clears both. The Amazon SKU callback records its products as sorted "sku=price" entries,
 * so the recorded line does not depend on the order of the product list.
 */
@Implements(GameActivity.Jni.class)
public class JniShadow
{
	private static final List<String> ms_calls = new ArrayList<String>();
	private static String ms_beamData = "";

	public static void setBeamData(String beamData)
	{
		ms_beamData = beamData;
	}

	/**
	 * @return Each call so far, as "name(argument, ...)".
	 */
	public static synchronized List<String> calls()
	{
		return new ArrayList<String>(ms_calls);
	}

	public static synchronized void reset()
	{
		ms_calls.clear();
		ms_beamData = "";
	}

	private static synchronized void record(String name, Object... arguments)
	{
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < arguments.length; ++i)
		{
			call.append(i == 0 ? "" : ", ").append(arguments[i]);
		}
		ms_calls.add(call.append(')').toString());
		System.out.println("engine: " + call);
	}

	@Implementation protected static void onSurfaceCreated() { record("onSurfaceCreated"); }
	@Implementation protected static void onSurfaceChanged(int width, int height) { record("onSurfaceChanged", width, height); }
	@Implementation protected static void onDrawFrame() { record("onDrawFrame"); }

	@Implementation
	protected static String getBeamData()
	{
		record("getBeamData");
		return ms_beamData;
	}

	@Implementation protected static void onBeamDataReceived(String beamData) { record("onBeamDataReceived", beamData); }
	@Implementation protected static void updatePushNotificationDeviceToken(String deviceToken) { record("updatePushNotificationDeviceToken", deviceToken); }

	@Implementation protected static void onFacebookLogin(String uid) { record("onFacebookLogin", uid); }
	@Implementation protected static void onFacebookLogout() { record("onFacebookLogout"); }

	@Implementation
	protected static void onAmazonInAppPurchaseSkusReceived(AmazonProductList productList)
	{
		List<String> products = new ArrayList<String>();
		for (int i = 0; i < productList.getNumberOfProducts(); ++i)
		{
			AmazonProduct product = productList.getProduct(i);
			products.add(product.getSku() + "=" + product.getPrice());
		}
		Collections.sort(products);
		record("onAmazonInAppPurchaseSkusReceived", products);
	}

	@Implementation
	protected static void onAmazonInAppPurchaseReceiptReceived(String userId, String sku, String purchaseToken, String requestId)
	{
		record("onAmazonInAppPurchaseReceiptReceived", userId, sku, purchaseToken, requestId);
	}

	@Implementation protected static void onAmazonInAppPurchaseInvalidSkuReported(String sku) { record("onAmazonInAppPurchaseInvalidSkuReported", sku); }

	@Implementation
	protected static void onAndroidMarketRequestSent(UUID transactionId, long requestId, String requestType)
	{
		record("onAndroidMarketRequestSent", transactionId, requestId, requestType);
	}

	@Implementation protected static void onAndroidMarketPurchaseStateChanged(String notificationId) { record("onAndroidMarketPurchaseStateChanged", notificationId); }

	@Implementation
	protected static void onAndroidMarketPurchaseDataReceived(String signedData, String signature)
	{
		record("onAndroidMarketPurchaseDataReceived", signedData, signature);
	}

	@Implementation protected static void onAndroidMarketResponseReceived(long requestId, int responseCodeIndex) { record("onAndroidMarketResponseReceived", requestId, responseCodeIndex); }
	@Implementation protected static void onAndroidMarketNotificationConfirmed(String notificationId) { record("onAndroidMarketNotificationConfirmed", notificationId); }
}
