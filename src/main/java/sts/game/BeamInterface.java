package sts.game;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

import java.nio.charset.Charset;

public class BeamInterface implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback
{
	// data

	private GameActivity m_activity;
	private NfcAdapter m_nfcAdapter;

	// methods

	public BeamInterface(GameActivity activity)
	{
		m_activity = activity;
		m_nfcAdapter = NfcAdapter.getDefaultAdapter(m_activity);
		
		if (m_nfcAdapter != null)
		{
			m_nfcAdapter.setNdefPushMessageCallback(this, m_activity);
			m_nfcAdapter.setOnNdefPushCompleteCallback(this, m_activity);
		}
	}

   public void processBeamIntent(Intent intent)
   {
		// TODO: the nfc data should be encrypted

		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
		{
			try
			{
		      // Retrieve beamed message:
				NdefMessage msg = (NdefMessage) intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)[0];

				// Record 0 contains the MIME type, record 1 is the AAR, if present:
				String beamedData = new String(msg.getRecords()[0].getPayload());

				m_activity.onBeamDataReceived(beamedData);
			} 
			catch (Exception e)
			{
				// Format error - the data sent over does not strictly adhere to the NDEF data model, so we are risking failure. 
				// In this case we won't show a failure.
			}

		}
	}

	/** 
	 * Callback function that allows us to override the NFC dialog's default behavior
	 */
	public NdefMessage createNdefMessage(NfcEvent event)
	{
		// TODO: the nfc data should be encrypted

		String beamData = GameActivity.Jni.getBeamData();

		// Beam our JNI data's
		NdefMessage msg = new NdefMessage( new NdefRecord[] { createMimeRecord(
			"application/" + GameActivity.ms_packageName, beamData.getBytes() ) });

		return msg;
	}

	@Override public void onNdefPushComplete(NfcEvent event) 
	{
		// should disable this event handler if nothing is supposed to be done
	}

	/** 
	 * Creates a custom MIME type encapsulated in an NDEF record
	 * 
	 * @param	mimeType Encoded as byte[] (converted from a String, below)
	 */
	private NdefRecord createMimeRecord(String mimeType, byte[] payload)
	{
		byte[] mimeBytes = mimeType.getBytes( Charset.forName("US-ASCII") );
		NdefRecord mimeRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
		return mimeRecord;
	}
}
