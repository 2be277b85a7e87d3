package sts.dl;

import sts.game.C2DMReceiver;
import sts.game.GameActivity;

/**
 * The app's C2DM receiver: its notifications show the app's icon and open the game.
 */
public class GameC2DMReceiver extends C2DMReceiver
{
	static
	{
		ms_notificationLaunchClass = GameActivity.class;
		ms_notificationIcon = R.drawable.icon;
	}
}
