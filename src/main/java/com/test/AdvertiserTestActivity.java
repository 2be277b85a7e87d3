/*
 * A minimal advertiser test screen that shares one AdvertiserSDK, created in onCreate, across all
 * of its buttons. One button sends appWasRun with the appId field, one sends actionTaken with the
 * actionId field, and one opens a custom CTADialog titled for testing. onDestroy dismisses the
 * dialog so it is not left attached to a destroyed activity.
 */
package com.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.nativex.advertiser.AdvertiserSDK;
import com.nativex.common.Log;
import com.nativex.monetization.dialogs.custom.CTADialog;

import sts.dl.R;

public class AdvertiserTestActivity extends Activity {
	
	int actionId;
	/**
	 * This object is created once in onCreate and reused by both the appWasRun and actionTaken
	 * clicks.
	 */
	AdvertiserSDK advertiser = null;
	Button appWasRun = null;
	Button actionTaken = null;
	Button showDialog = null;
	CTADialog dialog;
	/**
	 * This is the fixed app id sent by the AppWasRun button.
	 */
	int appId = 5010;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        advertiser = new AdvertiserSDK(this);
        
        setContentView(R.layout.advertiser_test);
        Log.enableLogging(true);
        appWasRun = (Button) findViewById(R.id.appWasRun);
        actionTaken = (Button) findViewById(R.id.actionTaken);
        showDialog = (Button) findViewById(R.id.showDialog);
        
        appWasRun.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("AppWasRun button clicked");
				advertiser.appWasRun(appId );
				
			}
		});
        
        actionTaken.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				advertiser.actionTaken(actionId);
				
			}
		});
        
        showDialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
					// Each click builds a new dialog and overwrites this field, so only the most
					// recently opened dialog is tracked.
					dialog = new CTADialog(AdvertiserTestActivity.this);
					dialog.setTitle("Custom Alert Dialog");
					dialog.show();
			}
		});
    }
	
	@Override
	protected void onDestroy() {
		
	    super.onDestroy();  // Always call the superclass
	    // Only the last dialog stored in the field is dismissed, and the null check covers the
	    // case where no dialog was ever opened.
	    if (dialog != null)
	    {
	    	dialog.dismiss();
	    }
	}
}
