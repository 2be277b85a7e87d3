/*
 * Stand-in for the NativeX monetization SDK, an ad service that is not rebuilt here: just the
 * members that the advertiser screens call.
 */
package com.nativex.monetization.dialogs.custom;

import android.app.Dialog;
import android.content.Context;

/**
 * The SDK's call-to-action dialog: a plain Dialog.
 */
public class CTADialog extends Dialog
{
    public CTADialog(Context context)
    {
        super(context);
    }
}
