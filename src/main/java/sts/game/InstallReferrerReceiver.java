/*
 * Forwards each install-referrer broadcast first to Google Analytics' receiver and then to
 * MdotMReceiver. Each call has its own try block, so a failure in the first still lets the second
 * run, and all exceptions are swallowed.
 */
package sts.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.apps.analytics.AnalyticsReceiver;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	// Account for multiple vendor trackers
    	try
    	{
    		AnalyticsReceiver googleAnalytics = new AnalyticsReceiver();
    		googleAnalytics.onReceive(context, intent);
    	}
    	catch (Exception ex) {
    		
    	}

    	try
    	{
			final MdotMReceiver mdotMReceiver = new MdotMReceiver();
			mdotMReceiver.onReceive(context, intent);
    	}
    	catch (Exception ex) {
    		
    	}
    }
}
