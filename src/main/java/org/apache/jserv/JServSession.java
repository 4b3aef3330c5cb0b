/*
 * Keeps one client's attributes, creation and last access times and idle timeout; the zone's
 * JServServletManager updates lastAccessedTime and isNew on each lookup, and clears valid when it
 * removes the session on invalidate or timeout.
 */
package org.apache.jserv;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * A session of one zone, kept by the zone's manager until it is invalidated or times out.
 */
public class JServSession implements HttpSession {
    protected String id;
    protected JServServletManager manager;
    protected Hashtable values = new Hashtable();
    protected long creationTime = System.currentTimeMillis();
    /**
     * Starts equal to creationTime, so a session never requested again times out counted from its
     * creation.
     */
    protected long lastAccessedTime = creationTime;
    /**
     * Seconds without a request before the manager's sweep removes the session; a negative value
     * keeps it until it is invalidated.
     */
    protected int maxInactiveInterval;
    protected boolean isNew = true;
    protected boolean valid = true;

    public JServSession(String sessionId, JServServletManager mgr, int timeout) {
        id = sessionId;
        manager = mgr;
        maxInactiveInterval = timeout;
    }

    public Object getAttribute(String name) {
        return (values.get(name));
    }

    public Enumeration getAttributeNames() {
        return (values.keys());
    }

    public long getCreationTime() {
        return (creationTime);
    }

    public String getId() {
        return (id);
    }

    public long getLastAccessedTime() {
        return (lastAccessedTime);
    }

    public int getMaxInactiveInterval() {
        return (maxInactiveInterval);
    }

    public HttpSessionContext getSessionContext() {
        return (null);
    }

    public Object getValue(String name) {
        return (getAttribute(name));
    }

    public String[] getValueNames() {
        // Returns a snapshot array; later changes to the attributes do not show in it.
        return ((String[]) values.keySet().toArray(new String[0]));
    }

    public void invalidate() {
        // The manager marks the session invalid as well as removing it, so connections still
        // holding it stop using it.
        manager.removeSession(this);
    }

    public boolean isNew() {
        return (isNew);
    }

    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        values.remove(name);
    }

    public void removeValue(String name) {
        removeAttribute(name);
    }

    public void setAttribute(String name, Object value) {
        values.put(name, value);
    }

    public void setMaxInactiveInterval(int interval) {
        maxInactiveInterval = interval;
    }
}
