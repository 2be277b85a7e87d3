package sts.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import sts.engine.JniShadow;
import sts.game.androidmarket.AndroidMarketBillingService;

/**
 * The host's part, shared by the start example and the tests: what Android does to start the game.
 */
public final class Host
{
	private static final Intent ms_marketBind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");

	public static AndroidMarketBillingService ms_billingService;

	/**
	 * Serves the store (when not null) for the market's BIND intent, runs the game's billing service
	 * for its own binding, and starts GameActivity with the intent (when not null), the engine's
	 * stand-in having received nothing yet.
	 */
	public static ActivityController<GameActivity> start(MarketBillingService store, Intent intent)
	{
		JniShadow.reset();
		Application application = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(application);
		if (store != null)
		{
			host.setComponentNameAndServiceForBindServiceForIntent(ms_marketBind, new ComponentName("com.android.vending", "MarketBillingService"), store);
		}
		ms_billingService = Robolectric.setupService(AndroidMarketBillingService.class);
		Intent bind = new Intent(application, AndroidMarketBillingService.class);
		host.setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), ms_billingService.onBind(bind));
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		settle(game.get());
		return game;
	}

	/**
	 * Runs what the main thread and the background tasks queue for each other, a few rounds, then
	 * what the render thread has queued.
	 */
	public static void settle(GameActivity game)
	{
		for (int round = 0; round < 3; ++round)
		{
			shadowOf(Looper.getMainLooper()).idle();
			drain(AsyncTask.SERIAL_EXECUTOR::execute);
		}
		shadowOf(Looper.getMainLooper()).idle();
		drain(game.getRenderView()::queueEvent);
	}

	private static void drain(java.util.function.Consumer<Runnable> queue)
	{
		CountDownLatch done = new CountDownLatch(1);
		queue.accept(done::countDown);
		try
		{
			done.await(10, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static <T> T field(Object owner, String name)
	{
		return ReflectionHelpers.getField(owner, name);
	}
}
