package org.apache.jserv;

import java.util.Hashtable;

/**
 * One zone: the DMS metrics of its servlets, by servlet name, and the count of its live sessions.
 */
public class JServServletManager {
    public String name;
    public Hashtable metrics = new Hashtable();
    public int active = 0;

    public JServServletManager(String zone) {
        name = zone;
    }

    /**
     * The metrics of a servlet; when it has none yet, they are made if create is not 0.
     */
    public synchronized ServletMetrics getMetrics(String servletName, int create) {
        ServletMetrics m = (ServletMetrics) metrics.get(servletName);
        if ((m == null) && (create != 0)) {
            m = new ServletMetrics(name, servletName);
            metrics.put(servletName, m);
        }
        return (m);
    }
}
