/*
 * Robolectric tests of GameActivity and of the C2DM receiver declared for the app. They start the
 * game through Host and check the layout and the render queue, NFC beam output and input, the
 * service intents that register and unregister for push messages, and the handling of broadcasts.
 * Engine calls are read from JniShadow after Host.settle has run what was queued on the render
 * thread. The broadcast helper sends a C2DM intent in the app's category and runs the main looper
 * so that the receiver handles it before the checks.
 */
package sts.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sts.dl.R;
import sts.engine.JniShadow;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
	private final Application m_application = RuntimeEnvironment.getApplication();

	@Test
	public void startsWithRenderViewAndAdContainer()
	{
		GameActivity game = Host.start(null, null).get();
		assertSame(game.getRenderView(), game.findViewById(R.id.render_view));
		// The ad container is looked up by name through getResource rather than through R, which
		// tests the package name and resources set in onCreate.
		assertTrue(game.findViewById(GameActivity.getResource("id", "ad_container")) instanceof RelativeLayout);
		AtomicBoolean ran = new AtomicBoolean();
		// A queued event runs only when settle drains the render thread, and the flag shows that
		// it ran.
		game.getRenderView().queueEvent(() -> ran.set(true));
		Host.settle(game);
		assertTrue(ran.get());
	}

	@Test
	public void beamSendsTheEngineDataAsOneMimeRecord()
	{
		// NFC is reported as present before the start so that the activity's beam setup finds an
		// adapter to register its push callback with.
		shadowOf(m_application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		GameActivity game = Host.start(null, null).get();
		// The engine's beam data is read when the message is built, so setting it after the start
		// still takes effect.
		JniShadow.setBeamData("level 3");
		NdefMessage message = shadowOf(NfcAdapter.getDefaultAdapter(game)).getNdefPushMessageCallback().createNdefMessage(null);
		assertEquals(1, message.getRecords().length);
		assertEquals("application/sts.dl", message.getRecords()[0].toMimeType());
		assertEquals("level 3", new String(message.getRecords()[0].getPayload()));
	}

	@Test
	public void beamReceivesTheFirstRecordAndIgnoresAnEmptyIntent()
	{
		// A MIME record followed by an application record. Only the first record's payload is
		// expected to reach the engine.
		NdefMessage message = new NdefMessage(NdefRecord.createMime("application/sts.dl", "gift 7".getBytes()), NdefRecord.createApplicationRecord("sts.dl"));
		Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
		ActivityController<GameActivity> game = Host.start(null, discovered);
		// An NDEF intent with no messages adds no call. The launch intent and the second
		// discovered intent give the two calls expected below.
		game.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED));
		game.newIntent(discovered);
		Host.settle(game.get());
		assertEquals(Arrays.asList("onBeamDataReceived(gift 7)", "onBeamDataReceived(gift 7)"), JniShadow.calls());
	}

	@Test
	public void c2dmRegisterAndUnregisterStartTheServiceIntents()
	{
		C2DMReceiver.register(m_application, "push@example.com");
		Intent register = shadowOf(m_application).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("push@example.com", register.getStringExtra("sender"));
		assertEquals("sts.dl", ((PendingIntent) register.getParcelableExtra("app")).getCreatorPackage());
		C2DMReceiver.unregister(m_application);
		Intent unregister = shadowOf(m_application).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", unregister.getAction());
		assertTrue(unregister.getParcelableExtra("app") instanceof PendingIntent);
	}

	@Test
	public void c2dmRegistrationReachesTheEngineUnlessAnError()
	{
		// The test does not start the game through Host, so the recorded calls are cleared here.
		JniShadow.reset();
		// A registration broadcast carrying an error reaches the engine with nothing, and only the
		// broadcast with a registration id passes its token on.
		broadcast("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		broadcast("REGISTRATION", "registration_id", "device-token-1");
		assertEquals(Arrays.asList("updatePushNotificationDeviceToken(device-token-1)"), JniShadow.calls());
	}

	@Test
	public void c2dmMessagesPostNotificationsThatOpenTheGame()
	{
		broadcast("RECEIVE", "message", "Your castle is ready");
		broadcast("RECEIVE", "message", "A gift arrived");
		List<String> texts = new ArrayList<String>();
		// Each notification must have the title "DL", cancel itself when tapped, and open
		// GameActivity, the launch class set by GameC2DMReceiver.
		for (Notification notification : shadowOf((NotificationManager) m_application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
		{
			texts.add(shadowOf(notification).getContentText().toString());
			assertEquals("DL", shadowOf(notification).getContentTitle());
			assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
			assertEquals(GameActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		// The order of the posted notifications is not relied on, so the texts are sorted before
		// they are compared.
		Collections.sort(texts);
		assertEquals(Arrays.asList("A gift arrived", "Your castle is ready"), texts);
	}

	private void broadcast(String action, String key, String value)
	{
		// The receiver matches on the app's package as the category. Idling the main looper
		// delivers the broadcast before the test goes on.
		m_application.sendBroadcast(new Intent("com.google.android.c2dm.intent." + action).addCategory("sts.dl").putExtra(key, value));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
