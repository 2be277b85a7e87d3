/*
 * Stand-in for the NativeX monetization SDK, an ad service that is not rebuilt here: just the
 * members that the advertiser screens call.
 */
package com.nativex.common;

/**
 * Writes to android.util.Log under the tag "NativeX", once logging is enabled.
 */
public class Log
{
    private static final String ms_tag = "NativeX";
    private static boolean ms_enabled = false;

    public static void enableLogging(boolean enabled)
    {
        ms_enabled = enabled;
    }

    public static void d(String message)
    {
        if (ms_enabled)
        {
            android.util.Log.d(ms_tag, message);
        }
    }

    public static void i(String message)
    {
        if (ms_enabled)
        {
            android.util.Log.i(ms_tag, message);
        }
    }

    public static void e(String message, Exception exception)
    {
        if (ms_enabled)
        {
            android.util.Log.e(ms_tag, message, exception);
        }
    }
}
