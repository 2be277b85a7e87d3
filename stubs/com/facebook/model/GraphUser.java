/*
 * Stand-in for Facebook's Android SDK 3.x, a sign-in service that is not rebuilt here: just the
 * members that the game calls. Its sign-in screen is the host's part: see Session.
 */
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser
{
    private final Map<String, Object> m_fields = new HashMap<String, Object>();

    public GraphUser(String id, String name, String email)
    {
        m_fields.put("id", id);
        m_fields.put("name", name);
        m_fields.put("email", email);
    }

    public String getId()
    {
        return (String) m_fields.get("id");
    }

    public String getName()
    {
        return (String) m_fields.get("name");
    }

    public Map<String, Object> asMap()
    {
        return m_fields;
    }
}
