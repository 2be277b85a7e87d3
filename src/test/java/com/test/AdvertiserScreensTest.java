/*
 * Robolectric tests of the advertiser screens. They build AdvertiserActionsActivity and
 * AdvertiserTestActivity, click their buttons and check the reports recorded by AdvertiserSDK, the
 * log lines under the "NativeX" tag, the tracked purchases and the session state. The theme test
 * opens ThemeDialog twice and clicks a different grid item each time. logged searches the captured
 * log by level and exact message, and last gives the newest report.
 */
package com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.widget.EditText;
import android.widget.GridView;

import com.nativex.advertiser.AdvertiserSDK;
import com.nativex.common.billingtracking.BillingCallback;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.dialogs.custom.CTADialog;
import com.nativex.monetization.manager.SessionManager;
import com.nativex.monetization.theme.DarkTheme;
import com.nativex.monetization.theme.OriginalTheme;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import sts.dl.R;

@RunWith(RobolectricTestRunner.class)
public class AdvertiserScreensTest
{
	private static boolean logged(int type, String msg)
	{
		// Both the level and the whole message must match, so a message with one character changed
		// is not found.
		return ShadowLog.getLogsForTag("NativeX").stream().anyMatch(l -> l.type == type && l.msg.equals(msg));
	}

	private static String last()
	{
		List<String> reports = AdvertiserSDK.getReports();
		// Throws when nothing has been reported, so callers use it only after an action that
		// records a report.
		return reports.get(reports.size() - 1);
	}

	// App Was Run on its thread, Action Taken (bad and good id), Track Purchase, session on resume/pause
	@Test
	public void actionsActivity() throws Exception
	{
		// Turns on the SDK's logging so the messages the test waits for and checks are written to
		// the captured log.
		com.nativex.common.Log.enableLogging(true);
		ActivityController<AdvertiserActionsActivity> controller = Robolectric.buildActivity(AdvertiserActionsActivity.class).setup();
		Activity a = controller.get();
		// setup() takes the activity through resume, which opens the session. The pause at the end
		// checks that it closes.
		assertTrue(SessionManager.isSessionOpen());
		((EditText) a.findViewById(R.id.appId)).setText("77");
		a.findViewById(R.id.appWasRun).performClick();
		// App Was Run logs and reports from another thread, so the test polls every 10 ms for up
		// to 5 seconds. If the time runs out the loop just ends, and the asserts below report the
		// failure.
		for (long end = System.currentTimeMillis() + 5000; !logged(Log.DEBUG, "AdvertiserActionsActivity: Running AppWasRun request with AppId 77") && System.currentTimeMillis() < end; )
		{
			Thread.sleep(10);
		}
		assertEquals("appWasRun(77)", last());
		assertTrue(logged(Log.INFO, "W3iAdvertiser: Action successful."));
		// The count is taken before the bad id so the test can show that "x" added no report.
		int reports = AdvertiserSDK.getReports().size();
		((EditText) a.findViewById(R.id.actionId)).setText("x");
		a.findViewById(R.id.actionTaken).performClick();
		// A non-numeric action id is caught and logged as an error instead of being reported.
		assertTrue(logged(Log.ERROR, "AdvertiserActionsActivity: Unexpected exception caught in onActionTaken listener."));
		assertEquals(reports, AdvertiserSDK.getReports().size());
		((EditText) a.findViewById(R.id.actionId)).setText("8");
		a.findViewById(R.id.actionTaken).performClick();
		assertEquals("actionTaken(8)", last());
		a.findViewById(R.id.btnTrackPurchase).performClick();
		List<String> purchases = BillingCallback.getTrackedPurchases();
		String purchase = purchases.get(purchases.size() - 1);
		// Only the fixed prefix and the amount, currency, quantity and name are compared, because
		// the text after "/Date(" depends on when the test runs.
		assertTrue(purchase, purchase.startsWith("ls 123 /Date(") && purchase.contains("1.2 BGN 5 Long Sword"));
		controller.pause();
		assertFalse(SessionManager.isSessionOpen());
	}

	// App Was Run, Action Taken, Show Dialog dismissed on destroy
	@Test
	public void testActivity()
	{
		ActivityController<AdvertiserTestActivity> controller = Robolectric.buildActivity(AdvertiserTestActivity.class).setup();
		Activity a = controller.get();
		a.findViewById(R.id.appWasRun).performClick();
		// With no input, the test activity reports app id 5010 and action id 0.
		assertEquals("appWasRun(5010)", last());
		a.findViewById(R.id.actionTaken).performClick();
		assertEquals("actionTaken(0)", last());
		a.findViewById(R.id.showDialog).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CTADialog && dialog.isShowing());
		assertEquals("Custom Alert Dialog", shadowOf(dialog).getTitle());
		// Taking the activity through destroy must dismiss the dialog it showed.
		controller.pause().stop().destroy();
		assertFalse(dialog.isShowing());
	}

	// two theme images; first click sets OriginalTheme, second DarkTheme, each closes the dialog
	@Test
	public void themeDialog()
	{
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		int[] images = {R.drawable.theme_original, R.drawable.theme_dark};
		Class<?>[] themes = {OriginalTheme.class, DarkTheme.class};
		// Round i opens a fresh dialog and clicks item i, so the first round selects OriginalTheme
		// and the second DarkTheme.
		for (int i = 0; i < 2; i++)
		{
			ThemeDialog dialog = new ThemeDialog(a);
			dialog.show();
			GridView grid = dialog.findViewById(R.id.grdThemes);
			assertEquals(2, grid.getAdapter().getCount());
			for (int j = 0; j < 2; j++)
			{
				// Each item view carries its drawable id as its tag, in the same order as images.
				assertEquals(images[j], grid.getAdapter().getView(j, null, grid).getTag());
			}
			// After the click the dialog is expected to have set the theme and closed.
			grid.performItemClick(null, i, i);
			assertTrue(themes[i].isInstance(MonetizationManager.getTheme()));
			assertFalse(dialog.isShowing());
		}
	}
}
