/*
 * Stand-in for the NativeX monetization SDK, an ad service that is not rebuilt here: just the
 * members that the advertiser screens call.
 */
package com.nativex.monetization.manager;

public class SessionManager
{
    private static boolean ms_sessionOpen = false;

    public static void createSession()
    {
        ms_sessionOpen = true;
    }

    public static void endSession()
    {
        ms_sessionOpen = false;
    }

    public static boolean isSessionOpen()
    {
        return ms_sessionOpen;
    }
}
