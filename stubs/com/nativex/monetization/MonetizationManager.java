/*
 * Stand-in for the NativeX monetization SDK, an ad service that is not rebuilt here: just the
 * members that the advertiser screens call.
 */
package com.nativex.monetization;

import com.nativex.monetization.theme.Theme;

public class MonetizationManager
{
    private static Theme ms_theme;

    public static void setTheme(Theme theme)
    {
        ms_theme = theme;
    }

    public static Theme getTheme()
    {
        return ms_theme;
    }
}
