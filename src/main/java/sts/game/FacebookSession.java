/*
 * Wraps a Facebook session for the game. login builds a session on the UI thread and opens it
 * either with a token imported from old V2 preferences or through a read-permission request that
 * uses the request code registered with the activity. The status callbacks lead to
 * requestCredentials, whose /me request fills uid, name and email and then queues onFacebookLogin
 * onto the render view. logout clears the session and the user fields and queues onFacebookLogout.
 * Activity results reach the session through onActivityResult or AuthorizationRequestCallback.
 */
package sts.game;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FacebookSession {
	private GameActivity m_activity;
	private List<String> m_readPermissions = new ArrayList<String>();

	private String m_appId;
	private String m_uid;
	private String m_name;
	private String m_email;
	private Session m_facebookSession;
	/**
	 * This request code comes from the activity in the constructor and is used both to open the
	 * session and to forward the authorization result.
	 */
	private int m_facebookAuthorizationRequestId;

	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String PERMISSION_EMAIL = "email";
	private static final String EMAIL = "email";
	
	private static final boolean DEBUG_ENABLED = false;

	public FacebookSession(GameActivity activity, String appId) {
		m_activity = activity;
		m_appId = appId;
		m_readPermissions.add(PERMISSION_EMAIL);
		// The callback is registered at construction, so the request code exists before login uses
		// it.
		m_facebookAuthorizationRequestId = m_activity.registerRequestCallback(new AuthorizationRequestCallback());
	}

	public void trackInstall() {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.w("FacebookSession", "Facebook install tracking initiated.");
				AppEventsLogger.activateApp(m_activity , m_appId);
			}
		});
	}

	public void login() {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Session.Builder sessionBuilder = new Session.Builder(m_activity);
				sessionBuilder.setApplicationId(m_appId);
				// Each login builds a new session and replaces any earlier reference.
				m_facebookSession = sessionBuilder.build();

				Session.setActiveSession(m_facebookSession);

				if (!m_facebookSession.isOpened()) {
					// importV2Token clears the stored token, so only the first login after an old
					// token was saved takes this branch.
					AccessToken v2token = importV2Token();
					if (v2token != null) {
						m_facebookSession.open(v2token, new TokenImportStatusCallback());
					} else {
						Session.OpenRequest request = new Session.OpenRequest(m_activity);
						request.setCallback(new DefaultStatusCallback());
						request.setPermissions(m_readPermissions);
						request.setRequestCode(m_facebookAuthorizationRequestId);
						m_facebookSession.openForRead(request);
					}
				}
			}
		});
	}

	/**
	 * An open session is not enough: the /me callback must also have filled a non-empty uid and
	 * name.
	 */
	public boolean isLoggedIn() {
		return 	m_facebookSession != null && 
				m_facebookSession.isOpened() &&
				m_uid != null && !m_uid.equals("") &&
				m_name != null && !m_name.equals("");
	}
	
	public String getAuthToken() {
		return m_facebookSession != null ? m_facebookSession.getAccessToken() : null;
	}
	
	public String getName() {
		return m_name;
	}
	
	public String getEmail() {
		return m_email;
	}

	public void logout() {
		if (m_facebookSession != null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// All state changes run on the UI thread, the same thread that login and the
					// other callbacks use.
					m_facebookSession.closeAndClearTokenInformation();
					m_facebookSession = null;
					Session.setActiveSession(m_facebookSession);
					m_uid = null;
					m_name = null;
					m_email = null;
					// The native logout notice is posted to the render view's event queue rather
					// than called from the UI thread.
					m_activity.getRenderView().queueEvent(new Runnable() {
						public void run() {
							GameActivity.Jni.onFacebookLogout();
						}
					});
				}
			});
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_facebookSession != null) {
			m_facebookSession.onActivityResult(m_activity, requestCode, resultCode, data);
		}
	}

	private void requestCredentials() {
		if (m_facebookSession != null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Request request = Request.newMeRequest(m_facebookSession, new UserCallback());
					request.executeAsync();
				}
			});
		}
	}

	/**
	 * If the session reports no permission list, the check passes only when nothing is required.
	 * For example, a required list of ["email"] gives false.
	 */
	private boolean hasPermissions(List<String> requiredPermissions) {
		boolean hasPermissions = false;
		if (m_facebookSession != null) {
			List<String> permissions = m_facebookSession.getPermissions();
			hasPermissions = (permissions == null) ? requiredPermissions.isEmpty() : permissions.containsAll(requiredPermissions);
		}
		return hasPermissions;
	}

	// This method reads a Facebook Android SDK V2 preference key and if found creates a matching Facebook Android SDK V3 access token
	private AccessToken importV2Token() {
		// Mode 0 is MODE_PRIVATE. A stored expiry of 0 means none was saved, and it becomes a null
		// expiration date below.
		SharedPreferences v2FacebookPreferences = m_activity.getSharedPreferences(KEY, 0);
		String token = v2FacebookPreferences.getString(TOKEN, null);
		long expires = v2FacebookPreferences.getLong(EXPIRES, 0);

		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		debugLog(String.format("loadPreferences: token: [%s] expiration: %s", token, dateFormatter.format(new Date(expires))));

		//Make sure we only read it once to avoid creating a new token from this one every time
		if (token != null) {
			SharedPreferences.Editor editor = v2FacebookPreferences.edit();
			// Putting null for a key removes it on commit, so a later call returns null here.
			editor.putString(TOKEN, null);
			editor.commit();
			
			return AccessToken.createFromExistingAccessToken(token, (expires != 0) ? new Date(expires) : null, null, null, null);
		} else {
			return null;
		}
	}
	
	private class AuthorizationRequestCallback implements GameActivity.RequestCallback {
		@Override
		public void execute(int resultCode, Intent data) {
			// The result is forwarded with the stored authorization code rather than a code passed
			// in, because this callback is bound to that request.
			m_facebookSession.onActivityResult(m_activity, m_facebookAuthorizationRequestId, resultCode, data);
		}
	}

	//This callback is called if importing from Facebook Android SDK V2
	public class TokenImportStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// When the session opens with an imported token that lacks the email permission, that
			// permission is requested, and DefaultStatusCallback then continues to
			// requestCredentials.
			if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
				if (hasPermissions(m_readPermissions)) {
					requestCredentials();
				} else {
					Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(m_activity, m_readPermissions);
					request.setCallback(new DefaultStatusCallback());
					m_facebookSession.requestNewReadPermissions(request);
				}
			}
		}
	}

	//This callback is called when authorizing with Facebook
	public class DefaultStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
				debugLog(String.format("FacebookSession.DefaultStatusCallback.call: session status changed to %s.  The session %s be used to make requests.", state.toString(), state.isOpened() ? "can" : "can not"));
				requestCredentials();
			}
		}
	}

	public class UserCallback implements Request.GraphUserCallback {
		@Override
		public void onCompleted(GraphUser user, Response response) {
			// A reply is ignored if the session was replaced or logged out while the request was
			// in flight.
			if (m_facebookSession == Session.getActiveSession() && user != null) {
				m_uid = user.getId();
				m_name = user.getName();
				// If the user map has no email entry, m_email is left null.
				m_email = (String)user.asMap().get(EMAIL);
				// An empty uid skips the native login notice.
				if (!"".equals(m_uid)) {
					m_activity.getRenderView().queueEvent(new Runnable() {
						public void run() {
							GameActivity.Jni.onFacebookLogin(m_uid);
						}
					});
				}
			}
			FacebookRequestError error = response.getError();
			if (error != null) {
				debugLog(String.format("FacebookSession.UserIdCallback.onCompleted: Request error: %s", error.toString()));
			}
		}
	}

	private void debugLog(String text) {
		// With DEBUG_ENABLED set to false, debugLog prints nothing.
		if (DEBUG_ENABLED) {
			Log.d("FacebookSession", text);
		}        
	}	
}
