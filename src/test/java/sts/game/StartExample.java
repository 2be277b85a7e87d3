package sts.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sts.engine.JniShadow;

/**
 * Starts the game as Android does, with Robolectric as the device, and prints what the engine
 * received. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start()
	{
		GameActivity game = Host.start(null, null).get();
		System.out.println("GameActivity started: " + game.getClass().getName() + " in " + GameActivity.ms_packageName);
		System.out.println("the engine received: " + JniShadow.calls());
	}
}
