/*
 * One node of the monitor's singly linked threshold list, with its limit and DMS state.
 */
package org.apache.jserv;

public class JServMonitorThreshold {
    public String thresholdName;
    public int thresholdType;
    public long thresholdValue;
    public oracle.dms.instrument.State thresholdState;
    public JServMonitorThreshold thresholdNext;
}
