package org.apache.jserv;

/**
 * A servlet's cumulative service time and count as the monitor read them at its previous pass.
 */
public class RecordedMetric {
    public long metricTime;
    public int metricCount;

    public RecordedMetric(long time, int count) {
        metricTime = time;
        metricCount = count;
    }
}
