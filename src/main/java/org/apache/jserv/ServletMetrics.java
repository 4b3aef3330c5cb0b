package org.apache.jserv;

import oracle.dms.instrument.PhaseEvent;

/**
 * The DMS phases of one servlet, by index. Only index 2, the service phase, is measured.
 */
public class ServletMetrics {
    protected PhaseEvent[] phases = new PhaseEvent[3];

    public ServletMetrics(String zone, String servletName) {
        phases[2] = PhaseEvent.create("/jserv/" + zone + "/" + servletName + "/service",
                                      "Time to service a request.", 127);
    }

    public PhaseEvent get(int index) {
        return (phases[index]);
    }
}
