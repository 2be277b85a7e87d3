/*
 * Stand-in for the NativeX monetization SDK, an ad service that is not rebuilt here: just the
 * members that the advertiser screens call.
 */
package com.nativex.monetization.manager;

import android.content.Context;

public class DensityManager
{
    /**
     * @return The pixels of dp density-independent pixels on the context's display.
     */
    public static int getDIP(Context context, float dp)
    {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
