/*
 * Stand-in for the install-referrer receiver of Google Analytics' old SDK, which no registry here
 * serves: it keeps the install referrer for the tracker, as that receiver does.
 */
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnalyticsReceiver extends BroadcastReceiver
{
    public static final String PREFERENCES_NAME = "google_analytics";
    public static final String REFERRER_KEY = "referrer";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null)
        {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(REFERRER_KEY, referrer).commit();
        }
    }
}
