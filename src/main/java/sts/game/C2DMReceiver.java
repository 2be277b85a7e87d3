package sts.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

public abstract class C2DMReceiver extends BroadcastReceiver 
{
	// data

	private final static String ms_packageName = "sts.game";

	public static Class ms_notificationLaunchClass = null;
	public static int ms_notificationIcon = 0;

	private static int ms_notificationId = 0;
	private static String ms_c2dmPushNotificationDeviceToken; // cached copy of registration id

	// methods

	public static void register(Context context, String c2dmAccountEmailAddress)
	{
		Log.w(ms_packageName, "C2DMReceiver::register");

		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");

      // Sets the app name to be notified as..
      registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0)); 

      // Sets the email address of the accound which would handle the push notifications
		registrationIntent.putExtra("sender", c2dmAccountEmailAddress);

		// Use this to register to C2DM
		context.startService(registrationIntent); 
	}

	public static void unregister(Context context)
	{
		Intent regIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER").setPackage("com.google.android.gsf");

		// Sets the app name to be notified as..
		regIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0)); 
		context.startService(regIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		Log.w(ms_packageName, String.format("C2DMReceiver::onReceive [%s]", action));

		// registration

		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
		{
			handleRegistration(context, intent);
		}
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
		{
			handleMessage(context, intent);
		}
		else
		{
			Log.w(ms_packageName, String.format("C2DMReceiver::received unexpected broadcast action [%s]", action));
		}
	}

	private void handleRegistration(Context context, Intent intent)
	{
		String registration = intent.getStringExtra("registration_id"); 

      if (intent.getStringExtra("error") != null)
      {
       	// registration failed, try again later
       	// TODO: the OS should re-initiate the registration by calling register() again

       	String error = intent.getStringExtra("error"); 
       	
       	if (error.equals("SERVICE_NOT_AVAILABLE")) 
       	{
       		Log.w(ms_packageName, "C2DMReceiver::SERVICE_NOT_AVAILABLE");
       	}

       	else if (error.equals("ACCOUNT_MISSING")) 
       	{
           	Log.w(ms_packageName, "C2DMReceiver::ACCOUNT_MISSING");
       	}

       	else if (error.equals("AUTHENTICATION_FAILED")) 
       	{
           	Log.w(ms_packageName, "C2DMReceiver::AUTHENTICATION_FAILED");
       	}

       	else if (error.equals("TOO_MANY_REGISTRATIONS")) 
       	{
           	Log.w(ms_packageName, "C2DMReceiver::TOO_MANY_REGISTRATIONS");
       	}

       	else if (error.equals("INVALID_SENDER")) 
       	{
           	Log.w(ms_packageName, "C2DMReceiver::INVALID_SENDER");
       	}

       	else if (error.equals("PHONE_REGISTRATION_ERROR")) 
       	{
           	Log.w(ms_packageName, "C2DMReceiver::PHONE_REGISTRATION_ERROR");
       	}

       	else
       	{
           	Log.w(ms_packageName, "C2DMReceiver::UNHANDLED_ERROR");
       	}
      }
      
      // unregister
      
      else if (intent.getStringExtra("unregistered") != null)
      {
      	// unregistration done, new messages from the authorized sender will be rejected

      	Log.w(ms_packageName, String.format("C2DMReceiver::unregistered"));
      } 
      
      // registered

      else if (registration != null)
      {
      	ms_c2dmPushNotificationDeviceToken = registration;

      	GameActivity.Jni.updatePushNotificationDeviceToken(ms_c2dmPushNotificationDeviceToken);
      }
	}

	private void handleMessage(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();

		if (extras != null)
		{
			// display a notification to announce the message

			// get access to text
			Resources resources = context.getResources();
			CharSequence applicationName = resources.getText(
				resources.getIdentifier("app_name", "string", context.getPackageName()));

			// get the string
			CharSequence charSequenceText = extras.get("message").toString();

			// create the notification
			Notification notification = new Notification(
				ms_notificationIcon, charSequenceText, System.currentTimeMillis());

			// Set the intent to launch the activity
			Intent notificationIntent = new Intent(context, ms_notificationLaunchClass);

			// the game could be running and this should be treated as a new entry into the app
			notificationIntent.setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// run the activity
			PendingIntent contentIntent = PendingIntent.getActivity(				
				context, ms_notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			// set as a latest event & update notification
			notification.setLatestEventInfo(context, applicationName, charSequenceText, contentIntent);

			// use the default sound, vibration and lights
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_LIGHTS;

			// notification gets removed when clicking it
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// increase - there is no such method 'clear or remove notifications' - the UI is in charge of it
			ms_notificationId++; 

			// get the notification service and send the notification (to be handled by the android os)
			NotificationManager notificationManager = (NotificationManager)					
				context.getSystemService(Context.NOTIFICATION_SERVICE);					
			notificationManager.notify(ms_notificationId, notification);
		}
	}
}
