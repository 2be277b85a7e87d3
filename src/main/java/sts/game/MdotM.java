/*
 * Reports an "install" event to MdotM as soon as an instance is built. It loads an event URL in a
 * zero-size WebView added to the activity's ad_container layout. The query carries the app id,
 * event, transaction id, ANDROID_ID and the telephony device id, using "0" when either id is null
 * or cannot be read. The public getters read the same two ids but return "" when the lookup
 * throws.
 */
package sts.game;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class MdotM {

	private GameActivity m_activity;
	private String m_appId;


	public MdotM( GameActivity p_activity, String p_appId ) {
		m_activity = p_activity;
		m_appId = p_appId;

		// The constructor sends the report, so the layout holding ad_container must already be
		// set. Otherwise addView fails inside the swallowed try.
		reportMdotMAppEvent( m_appId, "install", "" );
	}


	public String getDeviceId() {
		String deviceId = "";

		try {
			deviceId = Settings.Secure.getString( m_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			if( deviceId==null )
				deviceId = "0";
		} catch (Exception e) {
			deviceId = "";
		}

		return deviceId;
	}


	public String getImei() {
		String imei = "";

		try {
			final TelephonyManager tm = ( TelephonyManager ) m_activity.getBaseContext().getSystemService( Context.TELEPHONY_SERVICE );
			imei = tm.getDeviceId();
			if( imei==null )
				imei = "0";
		} catch (Exception e) {
			imei = "";
		}

		return imei;
	}


	private void reportMdotMAppEvent( String appid, String eventid, String transactionid )
	{
		// Because this flag is always true, both ids are always read.
		boolean useDeviceid = true;
		String deviceid = "";
		String imei = "";

		RelativeLayout layoutMain = ( RelativeLayout )m_activity.findViewById( GameActivity.getResource( "id", "ad_container" ) );

		WebView mdotmwebview = new WebView( m_activity );
		// A 0 by 0 size keeps the view from taking up any visible space in the layout.
		mdotmwebview.setLayoutParams(new ViewGroup.LayoutParams( 0, 0 ) );

		if( useDeviceid )
		{
			try {
				final TelephonyManager tm = ( TelephonyManager ) m_activity.getBaseContext().getSystemService( Context.TELEPHONY_SERVICE );
				imei = tm.getDeviceId();
				if( imei==null )
					imei = "0";
			} catch (Exception e) {
				imei = "0";
			}
			
			try {
			    deviceid = Settings.Secure.getString( m_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
				if( deviceid==null )
					deviceid = "0";
			} catch (Exception e) {
				deviceid = "0";
			}
		}

		// Each value is URL-encoded, so an empty transaction id is sent as an empty parameter.
		String urlstring = "http://ads.mdotm.com/ads/event.php"
			+ "?appid=" + java.net.URLEncoder.encode( appid )
			+ "&eventid=" + java.net.URLEncoder.encode( eventid )
			+ "&transactionid=" + java.net.URLEncoder.encode( transactionid );
		
		urlstring = urlstring
			+ "&deviceid=" + java.net.URLEncoder.encode( deviceid )
			+ "&imei=" + java.net.URLEncoder.encode( imei );
		
		mdotmwebview.getSettings().setJavaScriptEnabled(true);
		try
		{
			// An exception from loading or attaching the view is swallowed, so construction never
			// fails because of the report.
			mdotmwebview.loadUrl(urlstring);
			layoutMain.addView(mdotmwebview);
		}
		catch (Exception e)
		{

		}

		return;
	}

}
