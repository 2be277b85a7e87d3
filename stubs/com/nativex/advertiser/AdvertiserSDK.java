/*
 * Stand-in for the NativeX monetization SDK, an ad service that is not rebuilt here: just the
 * members that the advertiser screens call.
 */
package com.nativex.advertiser;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each report with its id, for a test or run to read, and tells the listener it succeeded.
 */
public class AdvertiserSDK
{
    private static final List<String> ms_reports = new ArrayList<String>();

    private final AdvertiserListener m_listener;

    public AdvertiserSDK(Context context)
    {
        this(context, false, null);
    }

    /**
     * @param option A setting of the SDK's own, which the stand-in does not use.
     */
    public AdvertiserSDK(Context context, boolean option, AdvertiserListener listener)
    {
        m_listener = listener;
    }

    public void appWasRun(int appId)
    {
        report("appWasRun(" + appId + ")");
    }

    public void actionTaken(int actionId)
    {
        report("actionTaken(" + actionId + ")");
    }

    public static synchronized List<String> getReports()
    {
        return new ArrayList<String>(ms_reports);
    }

    private void report(String report)
    {
        synchronized (AdvertiserSDK.class)
        {
            ms_reports.add(report);
        }
        if (m_listener != null)
        {
            m_listener.onActionComplete(true);
        }
    }
}
