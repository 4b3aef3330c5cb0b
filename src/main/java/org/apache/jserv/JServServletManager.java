/*
 * Holds one zone: it loads each servlet class once on its first request and initializes it with
 * the manager as its ServletContext, keeps per-servlet DMS metrics, and stores sessions by id.
 * JServConnection calls getServlet, getMetrics, getSession and createSession, while run, as a
 * daemon thread, drops sessions left idle past their timeout once a second. The methods that
 * change the servlets, metrics and sessions tables are synchronized on the manager, and active is
 * reset to the session count on every add or remove.
 */
package org.apache.jserv;

import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * One zone and its servlets' context: its servlets, loaded and initialized once, their DMS
 * metrics by servlet name, and its sessions, of which active counts the live ones. As a thread
 * it ends timed out sessions.
 */
public class JServServletManager extends Thread implements ServletContext {
    public String name;
    public Hashtable metrics = new Hashtable();
    /**
     * Read from outside as the number of live sessions; createSession and removeSession set it to
     * sessions.size().
     */
    public int active = 0;
    protected Hashtable servlets = new Hashtable();
    protected Hashtable sessions = new Hashtable();
    protected Hashtable attributes = new Hashtable();
    protected int sessionTimeout;
    protected SecureRandom random = new SecureRandom();

    public JServServletManager(String zone, int timeout) {
        name = zone;
        sessionTimeout = timeout;
        // A daemon thread, so the session sweep in run does not keep the JVM alive.
        setDaemon(true);
    }

    /**
     * The metrics of a servlet; when it has none yet, they are made if create is not 0.
     */
    public synchronized ServletMetrics getMetrics(String servletName, int create) {
        ServletMetrics m = (ServletMetrics) metrics.get(servletName);
        // With create 0 a servlet never measured gives null instead of a new, empty entry.
        if ((m == null) && (create != 0)) {
            m = new ServletMetrics(name, servletName);
            metrics.put(servletName, m);
        }
        return (m);
    }

    /**
     * The servlet of that class name, or null when the class path has no such servlet.
     */
    public synchronized Servlet getServlet(final String servletName) throws ServletException {
        Servlet servlet = (Servlet) servlets.get(servletName);
        if (servlet == null) {
            try {
                // The servlet name is a fully qualified class name, loaded with Class.forName and
                // its no-argument constructor; any failure there, including a class that is not a
                // Servlet, gives null, which the connection answers with 404.
                servlet = (Servlet) Class.forName(servletName).newInstance();
            } catch (Exception e) {
                return (null);
            }
            // init runs under the manager's lock, so two first requests cannot initialize the same
            // servlet twice; if init throws, nothing is stored and the next request tries again.
            servlet.init(new ServletConfig() {
                public String getServletName() {
                    return (servletName);
                }
                public ServletContext getServletContext() {
                    return (JServServletManager.this);
                }
                public String getInitParameter(String param) {
                    return (null);
                }
                public Enumeration getInitParameterNames() {
                    return (JServServletManager.this.getInitParameterNames());
                }
            });
            servlets.put(servletName, servlet);
        }
        return (servlet);
    }

    /**
     * The live session of that id, marked as accessed now, or null.
     */
    public synchronized JServSession getSession(String id) {
        JServSession session = (JServSession) sessions.get(id);
        if (session != null) {
            // Touching the session on each lookup is what keeps it alive against the sweep in run.
            session.lastAccessedTime = System.currentTimeMillis();
            session.isNew = false;
        }
        return (session);
    }

    public synchronized JServSession createSession() {
        // The id is the random long in hex without leading zeros, so ids vary in length up to 16
        // digits, e.g. 255 gives ff.
        JServSession session =
            new JServSession(Long.toHexString(random.nextLong()), this, sessionTimeout);
        sessions.put(session.id, session);
        active = sessions.size();
        return (session);
    }

    public synchronized void removeSession(JServSession session) {
        // Marking it invalid lets a connection still holding this session drop it on its next
        // getSession call.
        session.valid = false;
        sessions.remove(session.id);
        active = sessions.size();
    }

    /**
     * Once a second, ends the sessions that had no request for longer than their timeout.
     */
    public void run() {
        while (true) {
            try {
                // An interrupt only cuts one sleep short; the loop never ends.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            // Holding the lock keeps other threads from changing sessions while it is enumerated;
            // removeSession's lock is reentrant for this thread.
            synchronized (this) {
                long now = System.currentTimeMillis();
                Enumeration e = sessions.elements();
                while (e.hasMoreElements()) {
                    JServSession session = (JServSession) e.nextElement();
                    // A negative interval means the session never expires; otherwise seconds are
                    // compared in milliseconds, e.g. the default of 1800 s ends a session after
                    // 1,800,000 ms without a request.
                    if ((session.maxInactiveInterval >= 0) &&
                        (now - session.lastAccessedTime > session.maxInactiveInterval * 1000L)) {
                        removeSession(session);
                    }
                }
            }
        }
    }

    //
    // the servlet context
    //

    public Object getAttribute(String name) {
        return (attributes.get(name));
    }

    public Enumeration getAttributeNames() {
        return (attributes.keys());
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public ServletContext getContext(String uripath) {
        return (null);
    }

    public String getInitParameter(String param) {
        return (null);
    }

    public Enumeration getInitParameterNames() {
        return (new Vector().elements());
    }

    public int getMajorVersion() {
        return (2);
    }

    public int getMinorVersion() {
        return (2);
    }

    public String getMimeType(String file) {
        return (null);
    }

    public RequestDispatcher getNamedDispatcher(String servletName) {
        return (null);
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return (null);
    }

    public String getRealPath(String path) {
        return (null);
    }

    public URL getResource(String path) {
        return (null);
    }

    public InputStream getResourceAsStream(String path) {
        return (null);
    }

    public String getServerInfo() {
        return ("JServ");
    }

    public Enumeration getServletNames() {
        return (servlets.keys());
    }

    public Enumeration getServlets() {
        return (servlets.elements());
    }

    public void log(String msg) {
        if (JServ.log.active) {
            JServ.log.log("servletLog", name + ": " + msg);
        }
    }

    public void log(Exception exception, String msg) {
        log(msg, exception);
    }

    public void log(String msg, Throwable throwable) {
        // Only the throwable's toString is logged, not its stack trace.
        log(msg + ": " + throwable);
    }
}
