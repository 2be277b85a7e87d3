/*
 * Robolectric tests of install tracking. The install referrer broadcast is sent twice to
 * InstallReferrerReceiver, and the test checks what is stored in the Analytics and MdotM
 * preferences. MdotM's install report is checked as the URL loaded by the WebView it adds to the
 * ad container, built from the app id, the secure Android id and the IMEI, and also through the
 * getters of the activity's private MdotM field. The offer wall test drives
 * TrialpayWebViewActivity's WebViewClient and the back key to check which links open outside the
 * app, which load in place, and when the activity finishes.
 */
package sts.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.apps.analytics.AnalyticsReceiver;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackingTest
{
	@Test
	public void installReferrerIsKeptForBothTrackers()
	{
		Application application = RuntimeEnvironment.getApplication();
		Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER");
		// A copy of the broadcast carries the referrer, and the original without the extra is sent
		// second. The stored value must survive that second broadcast.
		new InstallReferrerReceiver().onReceive(application, new Intent(broadcast).putExtra("referrer", "utm_source=test"));
		new InstallReferrerReceiver().onReceive(application, broadcast);
		// One referrer broadcast fills both the Analytics and the MdotM preferences.
		assertEquals("utm_source=test", application.getSharedPreferences(AnalyticsReceiver.PREFERENCES_NAME, Context.MODE_PRIVATE).getString(AnalyticsReceiver.REFERRER_KEY, null));
		assertEquals("utm_source=test", application.getSharedPreferences(MdotMReceiver.ms_preferencesName, Context.MODE_PRIVATE).getString(MdotMReceiver.ms_referrerKey, null));
	}

	@Test
	public void mdotmReportsTheInstallAtStart() throws Exception
	{
		// Robolectric's getDeviceId answers without any granted permission (real Android 10+ throws)
		Application application = RuntimeEnvironment.getApplication();
		// The spaces make the encoding visible: the id is sent as deviceid=an+id+with+spaces, and
		// transactionid is sent empty.
		Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "an id with spaces");
		shadowOf(application.getSystemService(TelephonyManager.class)).setDeviceId("350000000000001");
		GameActivity game = Host.start(null, null).get();
		ViewGroup ads = game.findViewById(sts.dl.R.id.ad_container);
		// MdotM adds exactly one view, a WebView, and loads the install event in it.
		assertEquals(1, ads.getChildCount());
		assertEquals("http://ads.mdotm.com/ads/event.php?appid=" + URLEncoder.encode(game.getString(sts.dl.R.string.mdotm_app_id), "UTF-8")
			+ "&eventid=install&transactionid=&deviceid=an+id+with+spaces&imei=350000000000001", shadowOf((WebView) ads.getChildAt(0)).getLastLoadedUrl());
		MdotM mdotM = Host.field(game, "m_mdotM");
		assertEquals("an id with spaces", mdotM.getDeviceId());
		assertEquals("350000000000001", mdotM.getImei());
	}

	@Test
	public void offerWallOpensTpbowLinksOutsideAndGoesBack()
	{
		// ShadowWebView.loadUrl keeps no history: the test commits each loaded page as a browser would
		Activity wall = Robolectric.buildActivity(TrialpayWebViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://offers.example/wall"))).setup().get();
		// The web view is the first child of the activity's content frame.
		WebView view = (WebView) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
		ShadowWebView page = shadowOf(view);
		assertEquals("http://offers.example/wall", page.getLastLoadedUrl());
		page.pushEntryToHistory(page.getLastLoadedUrl());
		WebViewClient client = page.getWebViewClient();
		// A link whose scheme has "tpbow" in front of http is handled by the client. The prefix is
		// dropped, the rest opens in a new ACTION_VIEW activity, and the wall page stays loaded.
		assertTrue(client.shouldOverrideUrlLoading(view, "tpbowhttp://market.example/app"));
		Intent outside = shadowOf(wall).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://market.example/app", outside.getDataString());
		assertEquals("http://offers.example/wall", page.getLastLoadedUrl());
		// An ordinary link is also handled by the client, but it loads in the same view.
		assertTrue(client.shouldOverrideUrlLoading(view, "http://offers.example/next"));
		assertEquals("http://offers.example/next", page.getLastLoadedUrl());
		page.pushEntryToHistory(page.getLastLoadedUrl());
		// The first back press returns the view to the wall page and leaves the activity open,
		// with no history left to go back to.
		wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("http://offers.example/wall", view.getOriginalUrl());
		assertFalse(view.canGoBack() || wall.isFinishing());
		// With no history left, back finishes the activity, and goBack has been called only once
		// in all.
		wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, page.getGoBackInvocations());
		assertTrue(wall.isFinishing());
	}
}
