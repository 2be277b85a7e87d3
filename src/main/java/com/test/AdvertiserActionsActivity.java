/*
 * A test screen that sends advertiser SDK calls from three buttons wired in onCreate. The
 * app-was-run and action-taken listeners parse an id from their text box, build a new
 * AdvertiserSDK with this activity as its listener, and send one request, so every result comes
 * back to onActionComplete. The app-was-run request runs on a new worker thread for each click,
 * while action-taken runs on the UI thread. The purchase listener reports one purchase through
 * BillingCallback. onResume and onPause open and close a monetization session around each period
 * the screen is in the foreground.
 */
package com.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.nativex.advertiser.AdvertiserListener;
import com.nativex.advertiser.AdvertiserSDK;
import com.nativex.common.Log;
import com.nativex.common.billingtracking.BillingCallback;
import com.nativex.monetization.manager.SessionManager;
import com.nativex.monetization.util.Utilities;

import sts.dl.R;

public class AdvertiserActionsActivity extends Activity implements AdvertiserListener {
	
	/**
	 * These views are bound in onCreate, and the listeners read them only at click time, so they
	 * are set before any click can happen.
	 */
	private Button actionTaken;
	private Button appWasRun;
	private Button trackPurchase;
	private EditText appId;
	private EditText actionId;
	private EditText storeProductId;
	private EditText storeTransactionId;
	private EditText costPerItem;
	private EditText currencyLocale;
	private EditText quantity;
	private EditText productTitle;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before the findViewById calls, because those lookups search the
        // content view.
        setContentView(R.layout.advertiser_actions);
        
        appWasRun = (Button) findViewById(R.id.appWasRun);
        actionTaken = (Button) findViewById(R.id.actionTaken);
        appId = (EditText) findViewById(R.id.appId);
        actionId = (EditText) findViewById(R.id.actionId);
        trackPurchase = (Button) findViewById(R.id.btnTrackPurchase);
        storeProductId = (EditText) findViewById(R.id.storeProductId);
        storeTransactionId = (EditText) findViewById(R.id.storeTransactionId);
        costPerItem = (EditText) findViewById(R.id.costPerItem);
        currencyLocale = (EditText) findViewById(R.id.currencyLocale);
        quantity = (EditText) findViewById(R.id.quantity);
        productTitle = (EditText) findViewById(R.id.productTitle);
        
        // The listener fields are set by their initializers while the activity is being
        // constructed, which is before onCreate, so none of them is null here.
        appWasRun.setOnClickListener(onAppWasRun);
        actionTaken.setOnClickListener(onActionTaken);
        trackPurchase.setOnClickListener(onTrackPurchase);
        
    }
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    
    	// Each resume opens a session and each pause ends it, so one session covers one foreground
    	// period.
    	SessionManager.createSession();
    }
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	    
    	SessionManager.endSession();
    }
	
	private OnClickListener onTrackPurchase = new OnClickListener() {    	
        @Override
        public void onClick(View v) {
        	
        	try
        	{
        	
        		String itemName = storeProductId.getText().toString();
        		String transactionId = storeTransactionId.getText().toString();
        		// The UTC time string is wrapped in the form "/Date(...)/".
        		String transactionDateTime = "/Date(" + Utilities.getDateTimeUtcAsString() + ")/";
        		// An empty or non-numeric field becomes 0.0 through stringToFloat instead of
        		// throwing.
        		float localPrice = stringToFloat(costPerItem.getText().toString());
        		String locale = currencyLocale.getText().toString();
        		int quant = stringToInteger(quantity.getText().toString());
        		String title = productTitle.getText().toString();
        		
        		// Test a purchase
        		itemName = "ls";
        		transactionId = "123";
        		transactionDateTime = "/Date(" + Utilities.getDateTimeUtcAsString() + ")/";
        		localPrice = 1.20f;
        		locale = "BGN";
        		quant = 5;
        		title = "Long Sword";
        		BillingCallback.trackPurchase(itemName, transactionId, transactionDateTime, localPrice, locale, quant, title);
        	}
        	catch (Exception ex)
        	{
        		// The exception is logged and not rethrown, so a failed click does not crash the
        		// activity.
        		Log.e("AdvertiserActionsActivity: Unexpected exception caught in onTrackPurchase listener.", ex);
        	}
        } 
        
        // The result is a boxed Float that is unboxed into a float at the call site. For example,
        // "1.5" gives 1.5, while "abc" or null makes parseFloat throw, and the result is 0.0f.
        private Float stringToFloat(String val)
        {
        	Float retValue;
        	
        	try {
        		retValue = Float.parseFloat(val);
        	}
        	catch (Exception ex)
        	{
        		Log.e("AdvertiserActionsActivity: Caught unexpected exception in stringToFloat()", ex);
        		retValue = 0.0f;
        	}
        	
        	return retValue;
        }
        
        // For example, "12" gives 12, but "12.5" or "" makes parseInt throw, and the result is 0.
        private Integer stringToInteger(String val)
        {
        	Integer retValue;
        	
        	try {
        		retValue = Integer.parseInt(val);
        	}
        	catch (Exception ex)
        	{
        		Log.e("AdvertiserActionsActivity: Caught unexpected exception in stringToInteger()", ex);
        		retValue = 0;
        	}
        	
        	return retValue;
        }
    };
    
    private OnClickListener onAppWasRun = new OnClickListener() {
    	// All clicks share this one Runnable, and each click starts a fresh Thread with it, so
    	// quick repeated clicks can run it at the same time.
    	Runnable runnable = new Runnable()  {
            public void run()  {
            	try
            	{
            		if (appId != null)
            		{
            			// Empty or non-numeric text throws NumberFormatException, which the catch
            			// below logs, so no request is sent.
            			int id = Integer.parseInt(appId.getText().toString());
		            	// A new SDK object is made for each request, and passing this activity as
		            	// the listener routes the result to onActionComplete.
		            	AdvertiserSDK adver = new AdvertiserSDK(AdvertiserActionsActivity.this, true, AdvertiserActionsActivity.this);
		            	adver.appWasRun(id);    	
		            	Log.d("AdvertiserActionsActivity: Running AppWasRun request with AppId " + id);
            		}
            		else
            		{
            			Log.d("AdvertiserActionsActivity: Cannot find AppId editbox");
            		}
            		
            	} 
            	catch (Exception ex)
            	{
            		Log.e("AdvertiserActionsActivity: Unexpected exception caught in onAppWasRun listener.", ex);
            	}
            }
        };

    	// Each click replaces this reference with the newest thread, and earlier threads keep
    	// running without being joined.
    	Thread thread;
        @Override
        public void onClick(View v) {
        	thread = new Thread(runnable); 
            thread.start();
        } 
    };
    
    /**
     * Unlike onAppWasRun, this listener builds and sends its request directly on the UI thread.
     */
    private OnClickListener onActionTaken = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	
        	try
        	{
        		if (actionId != null)
        		{
            		int id = Integer.parseInt(actionId.getText().toString());
	            	AdvertiserSDK adver = new AdvertiserSDK(AdvertiserActionsActivity.this, true, AdvertiserActionsActivity.this);
	            	adver.actionTaken(id);
	            	Log.d("AdvertiserActionsActivity: Running ActionTaken request with ActionId " + id);
        		}
        		else
        		{
        			Log.d("AdvertiserActionsActivity: Cannot find ActionTaken editbox");
        		}
        		
        	} 
        	catch (Exception ex)
        	{
        		Log.e("AdvertiserActionsActivity: Unexpected exception caught in onActionTaken listener.", ex);
        	}
        }        
    };
    
    @Override
	public void onActionComplete(Boolean successful) {
    	// Both SDK requests report here, because both pass this activity as their listener.
    	Log.i("W3iAdvertiser: Action " + (successful ? "successful." : "failed."));
	}

}
