/*
 * Starts the native engine's OpenGL view and the game's platform services, and hands their events
 * to the engine. onCreate records the package name and resources for getResource, builds the
 * render view with a Renderer that forwards each GL callback to Jni, and creates the Amazon, Beam,
 * Facebook and MdotM helpers. It then registers this activity for billing notifications and binds
 * the billing service. Beam data and billing notifications arrive off the render thread, so each
 * is wrapped in a Runnable and queued on the render view, and the native call runs on the GL
 * thread with drawing. Activity results go to a callback registered under their request code, and
 * any other code goes to the Facebook session.
 */
package sts.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import sts.dl.R;
import sts.game.amazon.AmazonProductList;
import sts.game.amazon.AmazonPurchaseObserver;
import sts.game.amazon.AmazonPurchaseService;
import sts.game.androidmarket.AndroidMarketBillingService;
import sts.game.androidmarket.AndroidMarketServiceConnection;

/**
 * The game's activity: it starts the engine's render view and the platform services, and relays
 * their events to the engine on the render thread.
 */
public class GameActivity extends Activity implements AndroidMarketBillingService.NotificationReceiver
{
	// types

	public interface RequestCallback
	{
		/**
		 * Called from onActivityResult with the result of the activity started under the request
		 * code this callback was registered with.
		 */
		void execute(int resultCode, Intent data);
	}

	/**
	 * The native engine.
	 */
	public static class Jni
	{
		static
		{
			// Runs the first time Jni is used, so the library is loaded before any of the native
			// methods below can be called.
			System.loadLibrary("game");
		}

		public static native void onSurfaceCreated();
		public static native void onSurfaceChanged(int width, int height);
		public static native void onDrawFrame();

		public static native String getBeamData();
		public static native void onBeamDataReceived(String beamData);
		public static native void updatePushNotificationDeviceToken(String deviceToken);

		public static native void onFacebookLogin(String uid);
		public static native void onFacebookLogout();

		public static native void onAmazonInAppPurchaseSkusReceived(AmazonProductList productList);
		public static native void onAmazonInAppPurchaseReceiptReceived(String userId, String sku, String purchaseToken, String requestId);
		public static native void onAmazonInAppPurchaseInvalidSkuReported(String sku);

		public static native void onAndroidMarketRequestSent(UUID transactionId, long requestId, String requestType);
		public static native void onAndroidMarketPurchaseStateChanged(String notificationId);
		public static native void onAndroidMarketPurchaseDataReceived(String signedData, String signature);
		public static native void onAndroidMarketResponseReceived(long requestId, int responseCodeIndex);
		public static native void onAndroidMarketNotificationConfirmed(String notificationId);
	}

	/**
	 * Its methods run on the GLSurfaceView's render thread, which is where every Jni call in this
	 * activity is made.
	 */
	private class Renderer implements GLSurfaceView.Renderer
	{
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			Jni.onSurfaceCreated();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			Jni.onSurfaceChanged(width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl)
		{
			// Amazon work is done on the render thread once per frame, before the engine draws.
			// The service is created in onCreate before setRenderer, so it already exists when the
			// first frame runs.
			m_amazonPurchaseService.update();
			Jni.onDrawFrame();
		}
	}

	// data

	public static String ms_packageName;
	/**
	 * Set in onCreate, so getResource needs an activity to have been created first.
	 */
	private static Resources ms_resources;

	private GLSurfaceView m_renderView;
	/**
	 * Request codes map to callbacks. Entries are only added and never removed, so the size-based
	 * codes from registerRequestCallback stay distinct.
	 */
	private Map<Integer, RequestCallback> m_requestCallbacks = new HashMap<Integer, RequestCallback>();
	private BeamInterface m_beamInterface;
	private FacebookSession m_facebookSession;
	private MdotM m_mdotM;
	private AmazonPurchaseService m_amazonPurchaseService;
	private AndroidMarketServiceConnection m_androidMarketServiceConnection;

	// methods

	public static int getResource(String type, String name)
	{
		// Resolves a resource id by name at run time, for example getResource("id",
		// "ad_container"). Android's getIdentifier gives 0 when no such resource exists.
		return ms_resources.getIdentifier(name, type, ms_packageName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before any helper is built, so getResource already works for the code that onCreate
		// starts.
		ms_packageName = getPackageName();
		ms_resources = getResources();

		setContentView(R.layout.game);
		m_renderView = (GLSurfaceView) findViewById(R.id.render_view);
		m_amazonPurchaseService = new AmazonPurchaseService(getFilesDir().getPath());
		// Starts the render thread. Renderer.onDrawFrame reads m_amazonPurchaseService, which is
		// why that field is assigned first.
		m_renderView.setRenderer(new Renderer());

		m_beamInterface = new BeamInterface(this);
		// The intent that launched the activity may itself carry beamed data.
		m_beamInterface.processBeamIntent(getIntent());

		m_facebookSession = new FacebookSession(this, getString(R.string.facebook_app_id));
		m_mdotM = new MdotM(this, getString(R.string.mdotm_app_id));

		// The observer gets the service so that answers from the purchasing SDK reach it.
		PurchasingManager.registerObserver(new AmazonPurchaseObserver(this, m_amazonPurchaseService));

		m_androidMarketServiceConnection = new AndroidMarketServiceConnection();
		// The receiver is registered before the bind so that notifications the service sends once
		// it is connected find this activity.
		m_androidMarketServiceConnection.registerNotificationReceiver(this);
		bindService(new Intent(this, AndroidMarketBillingService.class),
			m_androidMarketServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the bindService call in onCreate.
		unbindService(m_androidMarketServiceConnection);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A new intent delivered to the running activity may also carry beamed data.
		m_beamInterface.processBeamIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A code without a registered callback is passed on to the Facebook session, which handles
		// its own sign-in results.
		RequestCallback requestCallback = m_requestCallbacks.get(requestCode);
		if (requestCallback != null)
		{
			requestCallback.execute(resultCode, data);
		}
		else
		{
			m_facebookSession.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * @return A request code of the callback's own, to start an activity for a result with.
	 */
	public int registerRequestCallback(RequestCallback requestCallback)
	{
		// Codes count up from 1. With two callbacks already registered, the next one gets 3.
		int requestCode = m_requestCallbacks.size() + 1;
		m_requestCallbacks.put(requestCode, requestCallback);
		return requestCode;
	}

	public GLSurfaceView getRenderView()
	{
		return m_renderView;
	}

	public void onBeamDataReceived(final String beamData)
	{
		// The call into the engine is posted to the render thread rather than made on the calling
		// thread.
		m_renderView.queueEvent(new Runnable() {
			public void run() {
				Jni.onBeamDataReceived(beamData);
			}
		});
	}

	// android market notifications, handed to the engine on the render thread

	@Override
	public void onRequestSent(final AndroidMarketBillingService.RequestData requestData)
	{
		m_renderView.queueEvent(new Runnable() {
			public void run() {
				// The requestData fields are read when the Runnable runs on the render thread, not
				// when it is queued.
				Jni.onAndroidMarketRequestSent(requestData.m_transactionId, requestData.m_requestId, requestData.m_requestType);
			}
		});
	}

	@Override
	public void onPurchaseStateChanged(final String notificationId)
	{
		m_renderView.queueEvent(new Runnable() {
			public void run() {
				Jni.onAndroidMarketPurchaseStateChanged(notificationId);
			}
		});
	}

	@Override
	public void onPurchaseDataReceived(final AndroidMarketBillingService.PurchaseData purchaseData)
	{
		m_renderView.queueEvent(new Runnable() {
			public void run() {
				Jni.onAndroidMarketPurchaseDataReceived(purchaseData.m_signedData, purchaseData.m_signature);
			}
		});
	}

	@Override
	public void onResponseReceived(final AndroidMarketBillingService.ResponseData responseData)
	{
		m_renderView.queueEvent(new Runnable() {
			public void run() {
				// The engine receives the response code as its enum ordinal, so reordering that
				// enum's constants changes the value the engine sees.
				Jni.onAndroidMarketResponseReceived(responseData.m_requestId, responseData.m_responseCode.ordinal());
			}
		});
	}

	@Override
	public void onNotificationConfirmed(final String notificationId)
	{
		m_renderView.queueEvent(new Runnable() {
			public void run() {
				Jni.onAndroidMarketNotificationConfirmed(notificationId);
			}
		});
	}
}
