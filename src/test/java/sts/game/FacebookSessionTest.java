/*
 * Robolectric tests of FacebookSession inside a running GameActivity. setUp starts the game
 * through Host and reads the session from the activity's private field. answerSignIn takes the
 * sign-in screen that login started, returns a result with a token, id, name and email to it, and
 * settles the activity so that the engine calls queued on the render thread have run. The tests
 * check the login state, the user's details, the request code used and the engine calls, including
 * the import of a token stored in the older "facebook-session" preferences.
 */
package sts.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.AppEventsLogger;
import com.facebook.Session;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import sts.dl.R;
import sts.engine.JniShadow;

@RunWith(RobolectricTestRunner.class)
public class FacebookSessionTest
{
	private GameActivity m_game;
	private FacebookSession m_facebook;

	@Before
	public void setUp()
	{
		m_game = Host.start(null, null).get();
		m_facebook = Host.field(m_game, "m_facebookSession");
	}

	/**
	 * The sign-in screen's answer, for the request it was started with; returns that request's code.
	 */
	private int answerSignIn(int resultCode)
	{
		// login() must already have started the screen. The request code it used is returned so
		// the tests can tell the two sign-in paths apart.
		IntentForResult screen = shadowOf(m_game).getNextStartedActivityForResult();
		Intent user = new Intent().putExtra(Session.EXTRA_TOKEN, "token-1").putExtra(Session.EXTRA_ID, "1001")
			.putExtra(Session.EXTRA_NAME, "Ann Smith").putExtra(Session.EXTRA_EMAIL, "ann@example.com");
		shadowOf(m_game).receiveResult(screen.intent, resultCode, user);
		// The engine is told about the login on the render thread, so the calls appear only after
		// settling.
		Host.settle(m_game);
		return screen.requestCode;
	}

	@Test
	public void loginSignsInThroughTheScreenUnlessCancelled()
	{
		m_facebook.login();
		answerSignIn(Activity.RESULT_CANCELED);
		assertFalse(m_facebook.isLoggedIn());
		// A cancelled sign-in leaves the user logged out and sends nothing to the engine.
		assertEquals(Collections.emptyList(), JniShadow.calls());

		m_facebook.login();
		// A sign-in without a stored token is expected to use a request code other than the SDK's
		// default.
		assertNotEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, answerSignIn(Activity.RESULT_OK));
		assertTrue(m_facebook.isLoggedIn());
		assertEquals(Arrays.asList("token-1", "Ann Smith", "ann@example.com"), Arrays.asList(m_facebook.getAuthToken(), m_facebook.getName(), m_facebook.getEmail()));
		assertEquals(Arrays.asList("onFacebookLogin(1001)"), JniShadow.calls());
	}

	@Test
	public void loginImportsAStoredV2TokenOnceThenAsksForEmail()
	{
		// A token stored here before login is taken into the session once and removed from the
		// preferences. The sign-in that follows then uses the default request code.
		SharedPreferences v2 = m_game.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		v2.edit().putString("access_token", "v2-token").commit();
		m_facebook.login();
		assertEquals("v2-token", m_facebook.getAuthToken());
		assertNull(v2.getString("access_token", null));
		assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, answerSignIn(Activity.RESULT_OK));
		assertTrue(m_facebook.isLoggedIn());
		assertEquals(Arrays.asList("onFacebookLogin(1001)"), JniShadow.calls());

		// After logout the stored token is gone, so the next login starts with no token and again
		// uses the non-default code.
		m_facebook.logout();
		m_facebook.login();
		assertNull(m_facebook.getAuthToken());
		assertNotEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, shadowOf(m_game).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void logoutForgetsTheUserAndTellsTheEngine()
	{
		m_facebook.login();
		answerSignIn(Activity.RESULT_OK);
		m_facebook.logout();
		Host.settle(m_game);
		assertFalse(m_facebook.isLoggedIn());
		// Logout clears all three user fields, not only the login flag.
		assertEquals(Arrays.asList(null, null, null), Arrays.asList(m_facebook.getAuthToken(), m_facebook.getName(), m_facebook.getEmail()));
		assertEquals(Arrays.asList("onFacebookLogin(1001)", "onFacebookLogout()"), JniShadow.calls());
	}

	@Test
	public void trackInstallActivatesTheAppId()
	{
		m_facebook.trackInstall();
		List<String> activated = AppEventsLogger.getActivatedAppIds();
		// The app id activated most recently must be the one from the facebook_app_id string.
		assertEquals(m_game.getString(R.string.facebook_app_id), activated.get(activated.size() - 1));
	}
}
