/*
 * Stand-in for Facebook's Android SDK 3.x, a sign-in service that is not rebuilt here: just the
 * members that the game calls. Its sign-in screen is the host's part: see Session.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * A sign-in session. openForRead and requestNew*Permissions start the sign-in screen for a
 * result; its answer, handed to onActivityResult, carries the token and the user in the extras
 * named here.
 */
public class Session
{
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    public static final String ACTION_SIGN_IN = "com.facebook.SIGN_IN";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";

    public interface StatusCallback
    {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder
    {
        private String m_applicationId;

        /**
         * The context is ignored, so an unset application id stays null; the SDK would read the id
         * from the app's manifest metadata.
         */
        public Builder(Context context)
        {
        }

        public Builder setApplicationId(String applicationId)
        {
            m_applicationId = applicationId;
            return this;
        }

        public Session build()
        {
            return new Session(m_applicationId);
        }
    }

    private static class AuthorizationRequest
    {
        final Activity m_activity;
        List<String> m_permissions = new ArrayList<String>();
        StatusCallback m_callback;
        int m_requestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;

        AuthorizationRequest(Activity activity)
        {
            m_activity = activity;
        }

        public void setCallback(StatusCallback callback)
        {
            m_callback = callback;
        }
    }

    public static class OpenRequest extends AuthorizationRequest
    {
        public OpenRequest(Activity activity)
        {
            super(activity);
        }

        public void setPermissions(List<String> permissions)
        {
            m_permissions = permissions;
        }

        public void setRequestCode(int requestCode)
        {
            m_requestCode = requestCode;
        }
    }

    public static class NewPermissionsRequest extends AuthorizationRequest
    {
        public NewPermissionsRequest(Activity activity, List<String> permissions)
        {
            super(activity);
            m_permissions = permissions;
        }
    }

    private static Session ms_activeSession;

    private final String m_applicationId;
    private SessionState m_state = SessionState.CREATED;
    private String m_accessToken;
    private final List<String> m_permissions = new ArrayList<String>();
    private GraphUser m_user;
    private AuthorizationRequest m_pendingRequest;

    private Session(String applicationId)
    {
        m_applicationId = applicationId;
    }

    public static void setActiveSession(Session session)
    {
        ms_activeSession = session;
    }

    public static Session getActiveSession()
    {
        return ms_activeSession;
    }

    public boolean isOpened()
    {
        return m_state.isOpened();
    }

    public String getAccessToken()
    {
        return m_accessToken;
    }

    public List<String> getPermissions()
    {
        return m_permissions;
    }

    GraphUser getUser()
    {
        return m_user;
    }

    public void open(AccessToken accessToken, StatusCallback callback)
    {
        m_accessToken = accessToken.getToken();
        m_state = SessionState.OPENED;
        callback.call(this, m_state, null);
    }

    public void openForRead(OpenRequest request)
    {
        authorize(request, false);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request)
    {
        authorize(request, false);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request)
    {
        authorize(request, true);
    }

    /**
     * Read and publish permissions are asked for apart: one of the other kind is refused.
     */
    private void authorize(AuthorizationRequest request, boolean publish)
    {
        for (String permission : request.m_permissions)
        {
            if (publish != (permission.startsWith("publish") || permission.startsWith("manage")))
            {
                // The stub throws UnsupportedOperationException here; the SDK throws
                // FacebookException for a publish permission in a read request.
                throw new UnsupportedOperationException("Cannot pass the " + (publish ? "read" : "publish") + " permission " + permission + " to this request");
            }
        }
        m_pendingRequest = request;
        // The stub starts an activity for ACTION_SIGN_IN with an app_id extra, which the host must
        // answer; the SDK starts its own login activity.
        request.m_activity.startActivityForResult(
            new Intent(ACTION_SIGN_IN).putExtra("app_id", m_applicationId), request.m_requestCode);
    }

    /**
     * Takes the sign-in screen's answer to the pending request; other request codes are not ours.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        AuthorizationRequest request = m_pendingRequest;
        if (request == null || requestCode != request.m_requestCode)
        {
            return false;
        }
        m_pendingRequest = null;

        Exception exception = null;
        if (resultCode == Activity.RESULT_OK)
        {
            m_accessToken = data.getStringExtra(EXTRA_TOKEN);
            m_permissions.addAll(request.m_permissions);
            m_user = data.hasExtra(EXTRA_ID) ? new GraphUser(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL)) : null;
            m_state = (request instanceof NewPermissionsRequest) ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED;
        }
        else
        {
            m_state = SessionState.CLOSED_LOGIN_FAILED;
            // The SDK reports a cancel as FacebookOperationCanceledException; this stub uses a
            // plain Exception.
            exception = new Exception("sign-in was cancelled");
        }

        if (request.m_callback != null)
        {
            request.m_callback.call(this, m_state, exception);
        }
        return true;
    }

    public void closeAndClearTokenInformation()
    {
        m_state = SessionState.CLOSED;
        m_accessToken = null;
        m_permissions.clear();
        m_user = null;
    }
}
