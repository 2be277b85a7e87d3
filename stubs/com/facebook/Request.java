/*
 * Stand-in for Facebook's Android SDK 3.x, a sign-in service that is not rebuilt here: just the
 * members that the game calls. Its sign-in screen is the host's part: see Session.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

/**
 * A request for the session's user, answered on the main thread.
 */
public class Request
{
    public interface GraphUserCallback
    {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session m_session;
    private final GraphUserCallback m_callback;

    private Request(Session session, GraphUserCallback callback)
    {
        m_session = session;
        m_callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback)
    {
        return new Request(session, callback);
    }

    public void executeAsync()
    {
        final GraphUser user = m_session.getUser();
        final Response response = new Response(user == null ? new FacebookRequestError("no user is signed in") : null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                m_callback.onCompleted(user, response);
            }
        });
    }
}
