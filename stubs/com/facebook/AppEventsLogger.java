/*
 * Stand-in for Facebook's Android SDK 3.x, a sign-in service that is not rebuilt here: just the
 * members that the game calls. Its sign-in screen is the host's part: see Session.
 */
package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each app id activated, for a test or run to read.
 */
public class AppEventsLogger
{
    private static final List<String> ms_activatedAppIds = new ArrayList<String>();

    public static void activateApp(Context context, String applicationId)
    {
        ms_activatedAppIds.add(applicationId);
    }

    public static List<String> getActivatedAppIds()
    {
        return ms_activatedAppIds;
    }
}
