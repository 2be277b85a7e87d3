/*
 * Stores the referrer extra of a received broadcast in the private "mdotm" preferences under
 * "referrer". A broadcast without that extra leaves any stored referrer as it is.
 */
package sts.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the install referrer for MdotM's install tracking.
 */
public class MdotMReceiver extends BroadcastReceiver {

	public static final String ms_preferencesName = "mdotm";
	public static final String ms_referrerKey = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra( "referrer" );
		if( referrer != null )
		{
			context.getSharedPreferences( ms_preferencesName, Context.MODE_PRIVATE ).edit().putString( ms_referrerKey, referrer ).commit();
		}
	}
}
