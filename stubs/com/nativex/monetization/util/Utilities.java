/*
 * Stand-in for the NativeX monetization SDK, an ad service that is not rebuilt here: just the
 * members that the advertiser screens call.
 */
package com.nativex.monetization.util;

public class Utilities
{
    /**
     * @return The current UTC time, in milliseconds since the epoch.
     */
    public static String getDateTimeUtcAsString()
    {
        return String.valueOf(System.currentTimeMillis());
    }
}
