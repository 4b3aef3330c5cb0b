/*
 * Watches a servlet engine process in a background thread and, once any configured limit is
 * reached, asks the process manager on the Apache host to stop and then kill this process. run
 * reads the monitor settings from the file given to init. It builds a linked list of thresholds
 * and then wakes every interval to test each one. Servlet statistics are gathered at most once per
 * cycle and shared between the checks through static fields. shutdown sends the Stop request and
 * waits for in-flight requests, and optionally for sessions, to drain. It then sends Kill and
 * exits the JVM.
 */
package org.apache.jserv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.dms.instrument.PhaseEvent;
import oracle.dms.spy.Spy;

import org.apache.java.lang.Semaphore;
import org.apache.java.util.Configurations;
import org.apache.java.util.ExtendedProperties;

public class JServMonitor extends Thread implements JServLogChannels {
    //
    // constants
    //
    public static final int RequestsProcessed = 0;
    public static final int AverageResponse   = 1;
    public static final int MaximumResponse   = 2;
    public static final int MaximumHeap       = 3;
    public static final int ElapsedTime       = 4;
    public static final int UserEvent         = 5;
    /**
     * Number of threshold types; the type codes 0 to 5 above index activeThresholds, so a new type
     * needs a code below this count.
     */
    public static final int ThresholdNum      = 6;

    /**
     * Default wake-up period; run multiplies the configured value by 1000 before sleeping.
     */
    public static final long Interval          = 60; // seconds
    public static final long DefaultTimeout    = 60; // seconds
    /**
     * Default quiescent timeout when monitor.waitForSessions is true, large enough that draining
     * sessions decides when the process stops.
     */
    public static final long SessionTimeout = 10000000; // seconds

    //
    // init parameters
    //
    protected static String apacheHost = null;
    protected static String apachePort = null;
    protected static String groupName = null;
    protected static String confFile = null;
    /**
     * Counts requests still being served; shutdown polls getActive() until it reaches zero before
     * sending Kill.
     */
    protected static Semaphore semaphore = null;
    protected static int jservPort;
    protected static int jservIndex;

    //
    // configuration parameters
    //
    protected static Configurations confs = null;

    //
    // thresholds
    //
    protected static JServMonitorThreshold thresholdList = null;
    /**
     * Set by addThreshold and cleared by getThreshold; getServletsStats reads it to gather only
     * the metrics some threshold needs.
     */
    protected static boolean[] activeThresholds = new boolean[ThresholdNum];

    //
    // monitor parameters
    //
    protected static long interval;
    protected static long quiescentTimeout;
    /**
     * Absolute deadline in milliseconds for the elapsedTime threshold, compared against
     * System.currentTimeMillis().
     */
    protected static long stopTime;
    protected static long startTime;
    protected static boolean waitForSessions = false;
    /**
     * Per-cycle aggregates over all servlets, reset by clearServletStats and filled once by
     * getServletsStats while cachedServletStats is false.
     */
    static protected long requestsProcessed;
    static protected long averageResponse;
    static protected long maximumResponse;
    static protected boolean cachedServletStats = false;
    /**
     * Written by setEvent, which may run on another thread, and read by checkUserEvent on the next
     * cycle; 1 triggers shutdown.
     */
    static protected int userEvent = 0;
    static protected Runtime runtime;

    //
    // metrics
    //
    protected static Hashtable recordedMetrics;

    //
    // State definitions (fully qualified, Thread.State would shadow an import)
    //
    static protected PhaseEvent loopPhase = null;
    static protected oracle.dms.instrument.State userEventState     = null;
    static protected oracle.dms.instrument.State elapsedTimeState   = null;
    static protected oracle.dms.instrument.State maximumResponseState = null;
    static protected oracle.dms.instrument.State averageResponseState = null;
    static protected oracle.dms.instrument.State requestsProcessedState = null;



    /**
     * Stores the connection details in static fields, so it must be called before the thread
     * starts; run and shutdown read them without checks.
     */
    public  void init(String host, String aport, String group, int jport,
		      int index, String file, Semaphore sema) {
        apacheHost = host;
        apachePort = aport;
        groupName = group;
        jservPort = jport;
        jservIndex = index;
        confFile = file;
        semaphore = sema;

        if (JServ.log.active) {
	    JServ.log.log("debug", "monitor: apache host = " + host + 
			  ", apache port = " + aport + "\n" + 
			  "\tgroup = " + group + ", jserv port = [" + 
			  jport + "], index = " + index + "\n\t" + 
			  "file = " + file);
	}
    }

    /**
     * Reads the configuration, registers thresholds and DMS states, then loops forever until a
     * threshold fires, which ends in shutdown and a JVM exit.
     */
    public  void run() {

	String logFile = null;
	long rtoken = 0;

	runtime = Runtime.getRuntime();


	//
	// get configuration
	//

        try {
	    confs = new Configurations(new ExtendedProperties(confFile));
	} catch (IOException e) {
	    System.err.println("monitor[" + jservPort + 
			       "]: error reading configuration file " +
			       confFile + ": " + e);
	    if (JServ.log.active) {
	        JServ.log.log("jservException", "monitor[" + jservPort + 
			      "]: error reading configuration file: " + e);
	    }
	    // Without a configuration the thread ends here, so no threshold is ever checked.
	    return;
	}

        //
        // get monitor interval
        //

        interval = confs.getLong("monitor.interval", Interval);
        // A zero or negative value falls back to 60 seconds; the value then becomes 60000
        // milliseconds for Thread.sleep.
        if (interval <= 0) { 
	    interval = Interval; 
	}
	if (JServ.log.active) {
            JServ.log.log("debug", "monitor[" + jservPort + 
			  "]: interval is " + interval);
	}
	// convert interval into milliseconds
	interval = interval * 1000;

	//
	// get waitForSessions
	//

	long defaultTimeout;
	waitForSessions = confs.getBoolean("monitor.waitForSessions", false);
	if (waitForSessions) { 
	    defaultTimeout = SessionTimeout;
	} else {
	    defaultTimeout = DefaultTimeout;
	}
	if (JServ.log.active) {
            JServ.log.log("debug", "monitor[" + jservPort + 
			  "]: waitForSessions is " + waitForSessions);
	}

	//
	// get quiescent timeout
	//

        quiescentTimeout = confs.getLong("monitor.quiescentTimeout", defaultTimeout);
        // Only negative values are replaced; zero is kept and makes shutdown send a stop time
        // equal to the current second.
        if (quiescentTimeout < 0) { 
	    quiescentTimeout = defaultTimeout; 
	}
	if (JServ.log.active) {
            JServ.log.log("debug", "monitor[" + jservPort + 
			  "]: quiescent timeout is " + quiescentTimeout);
	}

	//
	// check if measure loop overhead
	//

	if (confs.getBoolean("monitor.measureOverhead", false)) {
	    // Times each check cycle; when a threshold fires, the DMS metrics are dumped to logFile
	    // before shutdown.
	    loopPhase = PhaseEvent.create("/jserv/OPM/Monitor/overhead",
					  "Time to perform the threshold checks.",
					  127);
	    logFile = confs.getString("monitor.logFile", null);
	    // Without monitor.logFile, the dump goes to /tmp/jserv. followed by the engine port, for
	    // example /tmp/jserv.8007.
	    if (logFile == null)
		logFile = "/tmp/jserv." + jservPort;
		    
	}

	//
	// create State for userEvent
	//

	userEventState =
	    oracle.dms.instrument.State.create("/jserv/OPM/userEvent",  // name
			 "trigger:0/1",
			 "User triggered event.",
			 userEvent);
	// The user event threshold is always registered with value 1, so setEvent can trigger shutdown
	// whatever else is configured.
	addThreshold("userEvent", UserEvent, 1);

	//
	// get parameters for optional thresholds
	//

	JServMonitorThreshold thresh;

	// check for elapsedTime threshhold

	thresh = getThreshold("elapsedTime", ElapsedTime);
        if (thresh != null) {
	    // get start time in milliseconds
 	    startTime = System.currentTimeMillis();
	    // The configured value is in seconds; 3600 puts stopTime one hour after startTime.
	    stopTime = startTime + (thresh.thresholdValue * 1000);
            if (JServ.log.active) {
	        JServ.log.log("debug", "monitor[" + jservPort + "]: " + 
			      thresh.thresholdName + ": stop time set to " + 
			      stopTime);
	    }
	    //
	    // create State for elapsedTime
	    //
	    elapsedTimeState =
		oracle.dms.instrument.State.create("/jserv/OPM/elapsedTime", 
			     "secs",
			     "Elapsed time",
			     0);
	}

	// check for maximumHeap

	getThreshold("maximumHeap", MaximumHeap);

	// check for maximumResponse

	thresh = getThreshold("maximumResponseTime", MaximumResponse);
        if (thresh != null) {
	    // The configured value is multiplied by 1000 before comparison with the servlet maxima, so
	    // 5 becomes 5000.
	    thresh.thresholdValue = thresh.thresholdValue * 1000;
	    thresh.thresholdState.update(thresh.thresholdValue);
	    maximumResponseState =
		oracle.dms.instrument.State.create("/jserv/OPM/maximumResponse", 
			     "msecs",
			     "Maximum response time for of servlet",
			     0);

	}

	// check for averageResponse

	thresh = getThreshold("averageResponseTime", AverageResponse);
        if (thresh != null) {
	    thresh.thresholdValue = thresh.thresholdValue * 1000;
	    thresh.thresholdState.update(thresh.thresholdValue);
	    averageResponseState =
		oracle.dms.instrument.State.create("/jserv/OPM/averageResponse", 
			     "msecs",
			     "Maximum average response time of any servlet",
			     0);

	}

	// check for requestsProcessed

	thresh = getThreshold("requestsProcessed", RequestsProcessed);
        if (thresh != null) {
	    requestsProcessedState =
		oracle.dms.instrument.State.create("/OPM/requestsProcessed", 
			     "ops",
			     "Total requests processed by all servlets", 
			     0);

	}

	// The map keeps each servlet's previous totals between cycles; it is needed only by the
	// average response check.
	if (activeThresholds[AverageResponse]) {
	    recordedMetrics = new Hashtable(101, 0.75f);
	}

	//
	// start monitor loop
	//

	while (true) {
	    try {
		// Sleeping comes first, so the first checks happen one interval after start; an interrupt
		// only shortens the wait.
		Thread.sleep(interval);
	    } catch (Exception e) {
	    }

	    if (loopPhase != null) {
		rtoken = loopPhase.start();
	    }

	    // Resetting here makes the first check that needs servlet stats gather them fresh, and
	    // later checks in the same cycle reuse them.
	    clearServletStats();
		
	    thresh = thresholdList;
	    while (thresh != null) {
		// Thresholds are tested newest first, because addThreshold prepends. With all of them
		// defined, the order is requestsProcessed, average, maximum response, heap, elapsed time
		// and then the user event. The first one that fires ends the loop.
		if (checkThreshold(thresh)) {
		    if (loopPhase != null) {
		        loopPhase.stop(rtoken);
			Spy.dump(logFile, true, true);
		    }
		    shutdown();
		    return;
		}
		thresh = thresh.thresholdNext;
	    }

	    if (loopPhase != null) {
		loopPhase.stop(rtoken);
	    }
	}
    }

    /**
     * Marks the user event both in the shared flag and in its DMS state; the monitor loop acts on
     * it at its next wake-up.
     */
    public  void setEvent() {
        userEvent = 1;
        if (userEventState != null) {
            userEventState.update(1);
        }
        if (JServ.log.active) {
	    JServ.log.log("debug", "monitor[" + jservPort + 
			  "]: userEvent set to 1");
	}
    }

    //
    // private monitor methods
    //

    private JServMonitorThreshold getThreshold(String threshName, int threshType) {
	long val;

        // A missing, zero or negative setting leaves the threshold inactive and returns null, so
        // callers skip their extra setup.
        val = confs.getLong("monitor." + threshName, 0);
        if (val > 0) {
            return(addThreshold(threshName, threshType, val));
        } else {
 	    activeThresholds[threshType] = false;
 	    if (JServ.log.active) {
                JServ.log.log("debug", "monitor[" + jservPort + 
			      "]: threshold " + threshName + "(type = " + 
			      threshType + ") is not defined");
	    }
	    return(null);
	}
    }

    /**
     * Prepends a new node to thresholdList, publishes its limit as a DMS state and marks the type
     * active; it is called once per type, during run.
     */
    private JServMonitorThreshold addThreshold(String threshName, int threshType, long threshVal) {
	JServMonitorThreshold elt;

	elt = new JServMonitorThreshold();
        elt.thresholdName = threshName;
        elt.thresholdType = threshType;
        elt.thresholdValue = threshVal;
        elt.thresholdNext = thresholdList;
        elt.thresholdState =
            oracle.dms.instrument.State.create("/jserv/OPM/Monitor/" + threshName,
 			 "OPM_Monitor",
 			 "",
 			 threshVal);
        thresholdList = elt;
 	activeThresholds[threshType] = true;
 	if (JServ.log.active) {
            JServ.log.log("debug", "monitor[" + jservPort + 
			  "]: threshold " + threshName + "(type = " + 
			  threshType + ") is defined as " + threshVal);
	}
	return(elt);
    }

    /**
     * Maps the node's type code to its check; an unknown code logs and never triggers shutdown.
     */
    private boolean checkThreshold(JServMonitorThreshold thresh) {
	boolean status;

	switch (thresh.thresholdType) {
	  case RequestsProcessed:
	    status = checkRequestsProcessed(thresh);
	    break;
	  case AverageResponse:
	    status = checkAverageResponse(thresh);
	    break;
	  case MaximumResponse:
	    status = checkMaximumResponse(thresh);
	    break;
	  case MaximumHeap:
	    status = checkMaximumHeap(thresh);
	    break;
	  case ElapsedTime:
	    status = checkElapsedTime(thresh);
	    break;
	  case UserEvent:
	    status = checkUserEvent(thresh);
	    break;
	  default:
	    status = false;
 	    if (JServ.log.active) {
                JServ.log.log("debug", "monitor[" + jservPort + 
			      "]: unknown threshold type (" + 
			      thresh.thresholdType + ")");
	    }
	}
	return(status);
    }

    /**
     * Does not return: every path ends in runtime.exit(0), either right after a failed Stop
     * request or after draining and sending Kill.
     */
    private void shutdown() {
        String command, killCmd;
        long clock = 0;
        boolean check;

	if (JServ.log.active) {
	    JServ.log.log("debug", "monitor[" + jservPort + 
			  "]: begin shutdown");
	}

        //
	// first, send a stop request to oprocmgr
	//

        clock = (System.currentTimeMillis() / 1000) + quiescentTimeout;
        // The stop time is sent in seconds: now plus quiescentTimeout, so now=1000 and a timeout
        // of 60 gives time=1060.
        command = "http://" + apacheHost + ":" + apachePort + 
            "/oprocmgr-service?cmd=Stop" +
            "&modName=JServ" +
            "&grpName=" + groupName +
            "&port=" + jservPort +
            "&time=" + clock;
 
        // sendCommand returns true only on failure, so the process exits at once without draining
        // or sending Kill.
        if (sendCommand(command, "Stop")) {
	    runtime.exit(0);
        }

	check = true;

        // 
	// sleep until all connections are closed
	//

        while (check) {
            try {
		if (JServ.log.active) {
		    JServ.log.log("debug", "monitor[" + jservPort + 
				  "]: existing requests = " + 
				  semaphore.getActive() + ", " + 
				  (System.currentTimeMillis() / 1000) + 
				  " / " + clock);
		}
		Thread.sleep(1000);
	    } catch ( Exception e ) {
	    }
	    // Polls once a second until no request holds the semaphore and, with waitForSessions, no
	    // servlet manager reports active sessions; there is no upper bound on the wait.
	    if ((semaphore.getActive() > 0) || 
		(waitForSessions && checkActiveSessions())) {
	        check = true;
	    } else {
	        check = false;
	    }
        }

        //
	// once all connections are closed, send a kill request
	//

        killCmd = "http://" + apacheHost + ":" + apachePort + 
            "/oprocmgr-service?cmd=Kill" +
            "&modName=JServ" +
            "&grpName=" + groupName +
            "&port=" + jservPort +
            "&index=" + jservIndex;

        // Its result is ignored because the process exits next in either case.
        sendCommand(killCmd, "Kill");

	if (JServ.log.active) {
	    JServ.log.log("debug", "monitor[" + jservPort + 
			  "]: terminate");
	    JServ.log.flush();
	}

	runtime.exit(0);
    }

    /**
     * Sets the DMS readyStatus to STOP or DEAD, issues the request and logs each response line. It
     * returns true if any step throws and false otherwise, so the caller reads true as failure.
     */
    private boolean sendCommand(String command, String name) {
	URL url;
	HttpURLConnection connection;
	BufferedReader in;
	String s;
 
      	if (JServ.log.active) {
	    JServ.log.log("debug", "monitor[" + jservPort + 
			  "]: send: " + command);
	    JServ.log.flush();
	}

        try {

            // update the ready status state
            if(name.equals("Stop"))
                oracle.dms.instrument.State.update("/jserv/OPM/readyStatus", "STOP");
            else
                oracle.dms.instrument.State.update("/jserv/OPM/readyStatus", "DEAD");

	      	url = new URL(command);
	   	connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("REQUEST_METHOD", "GET");
	   	// Reading the response message is what sends the request; the body is read afterwards only
	   	// for logging.
	   	connection.getResponseMessage();
	   	in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	   	while ((s = in.readLine()) != null) {
		    if (JServ.log.active) {
		    	JServ.log.log("debug", "monitor[" + jservPort + 
				      "]: oprocmgr response = " + s + 
				      " (OK == success)");
			JServ.log.flush();
		    }
		}
		connection.disconnect();
		in.close();
	   } catch (Exception e) {
	       if (JServ.log.active) {
		   JServ.log.log("jservException", 
				 "monitor[" + jservPort + 
				 "]: " + name + " exception: " + e);
		   JServ.log.flush();
	       }
	       // Any exception, including a malformed URL or a refused connection, is reported as
	       // failure.
	       return (true);
	   }
	   return (false);
    }

    /**
     * Fires when the total count summed over all servlets this cycle reaches the limit, for
     * example 10000 >= 10000.
     */
    private boolean checkRequestsProcessed(JServMonitorThreshold thresh) {
	getServletsStats();

	if (JServ.log.active) {
            JServ.log.log("debug", "monitor[" + jservPort + 
			  "]: check " + thresh.thresholdName + ": " + 
			  requestsProcessed + " >= " + thresh.thresholdValue);
	}
	// if the requests processed reach the threshold, then exit
	if (requestsProcessed >= thresh.thresholdValue) {
	    return (true);
	} else {
	    return (false);
	}
    }

    /**
     * Compares the worst per-servlet average over the last interval with the scaled limit.
     */
    private boolean checkAverageResponse(JServMonitorThreshold thresh) {
	getServletsStats();

	if (JServ.log.active) {
            JServ.log.log("debug", "monitor[" + jservPort + 
			  "]: check " + thresh.thresholdName + ": " + 
			  averageResponse + " >= " + thresh.thresholdValue);
	}
	// if the average response reaches the threshold, then exit
	if (averageResponse >= thresh.thresholdValue) {
	    return (true);
	} else {
	    return (false);
	}
    }

    /**
     * Compares the largest per-servlet maximum reported this cycle with the scaled limit.
     */
    private boolean checkMaximumResponse(JServMonitorThreshold thresh) {
	getServletsStats();

	if (JServ.log.active) {
            JServ.log.log("debug", "monitor[" + jservPort + 
			  "]: check " + thresh.thresholdName + ": " + 
			  maximumResponse + " >= " + thresh.thresholdValue);
	}
	// if the maximum response reaches the threshold, then exit
	if (maximumResponse >= thresh.thresholdValue) {
	    return (true);
	} else {
	    return (false);
	}
    }

    private boolean checkMaximumHeap(JServMonitorThreshold thresh) {
	// Heap size in kilobytes: 268435456 bytes gives 262144, compared directly with the configured
	// value.
	long totalVM = runtime.totalMemory() / 1024;

	if (JServ.log.active) {
            JServ.log.log("debug", "monitor[" + jservPort + 
			  "]: check " + thresh.thresholdName + ": " + 
			  totalVM + " >= " + thresh.thresholdValue);
	}
	if (totalVM >= thresh.thresholdValue) {
	    return (true);
	} else {
	    return (false);
	}
    }

    private boolean checkElapsedTime(JServMonitorThreshold thresh) {
	// The DMS state shows whole seconds since start, while the decision uses milliseconds against
	// stopTime.
	long clock = System.currentTimeMillis();
	// update the elapsed time state (seconds)
	elapsedTimeState.update((clock - startTime)/1000);
	if (JServ.log.active) {
            JServ.log.log("debug", "monitor[" + jservPort + 
			  "]: check " + thresh.thresholdName + ": " + 
			  clock + " >= " + stopTime);
	}
	if (clock >= stopTime) {
	    return (true);
	} else {
	    return (false);
	}
    }

    private boolean checkUserEvent(JServMonitorThreshold thresh) {
        if (JServ.log.active) {
            JServ.log.log("debug", "monitor[" + jservPort + 
			  "]: check " + thresh.thresholdName + ": " + userEvent);
	}
        // Stays true once set, since nothing shown resets userEvent.
        return(userEvent == 1);
    }

    /**
     * Walks every servlet of every manager and gathers only the metrics that active thresholds
     * need. It publishes the results to their DMS states and sets the cache flag so later checks
     * in the same cycle skip the walk.
     */
    private void getServletsStats() {
	if (!cachedServletStats) {
	    JServServletManager manager;
	    Enumeration enumMgr = JServ.servletManagerTable.elements();

            if (JServ.log.active) {
                JServ.log.log("debug", "monitor[" + jservPort + 
			      "]: getServletsStats: getting servlet DMS stats");
	    }

	    while (enumMgr.hasMoreElements()) {
		manager = (JServServletManager) enumMgr.nextElement();
		
                if (JServ.log.active) {
                    JServ.log.log("debug", "monitor[" + jservPort + 
				  "]: getServletsStats: manager name = " + 
				  manager.name);
		}

		Enumeration enumServ = manager.metrics.keys();

		while (enumServ.hasMoreElements()) {
		    String servletName = (String) enumServ.nextElement();

                    if (JServ.log.active) {
                        JServ.log.log("debug", "monitor[" + jservPort + 
				      "]: getServletsStats: servlet name = " + 
				      servletName);
		    }

		    // A null result or a null phase skips the servlet without affecting the totals.
		    ServletMetrics rmetrics = manager.getMetrics(servletName, 1);

		    if (rmetrics != null) {
		        PhaseEvent servicephase = rmetrics.get(2);

			if (servicephase != null) {

			    if (activeThresholds[RequestsProcessed]) {
				// Value 2 of the phase serves as the servlet's request count; here each servlet's
				// count is summed into the total.
				Integer iVal = (Integer) servicephase.getValue(2);
				if (iVal != null) {
				    long val = iVal.longValue();
				    requestsProcessed += val;

                                    if (JServ.log.active) {
                                        JServ.log.log("debug", 
						      "monitor[" + 
						      jservPort + 
						      "]: getServletsStats: DMS count = " + 
						      val);
				    }

				}
			    }

			    if (activeThresholds[MaximumResponse]) {
				// Value 8 is read as a Long; only the largest across servlets is kept.
				Long lVal = (Long) servicephase.getValue(8);
				if (lVal != null) {
				    long val = lVal.longValue();
				    if (val > maximumResponse) {
					maximumResponse = val;
				    }
                                    if (JServ.log.active) {
                                        JServ.log.log("debug", 
						      "monitor[" + 
						      jservPort + 
						      "]: getServletsStats: DMS maximum = " + 
						      val);
				    }

				}
			    }

			    if (activeThresholds[AverageResponse]) {
				// The same count from value 2 and the total from value 1 are differenced against
				// the previous cycle to get an average for this window.
				Integer iVal = (Integer) servicephase.getValue(2);
				Long lVal = (Long) servicephase.getValue(1);

				if ((iVal != null) && (lVal != null)) {
				    long tVal;
				    int cVal;
				    String key = manager.name + ":" + servletName;
				    RecordedMetric recMet =
					(RecordedMetric) recordedMetrics.get(key);
				    if (recMet == null) {
					recMet = new RecordedMetric(0, 0);
					recordedMetrics.put(key, recMet);
				    }

				    // time and count since the previous check
				    tVal = lVal.longValue() - recMet.metricTime;
				    // A servlet seen for the first time starts from zero, so its first window
				    // covers everything recorded so far.
				    cVal = iVal.intValue() - recMet.metricCount;

                                    if (JServ.log.active) {
                                        JServ.log.log("debug", 
                                          "monitor[" +
                                          jservPort +
                                      "]: getServletsStats: REC OLD: time = " +
                                          recMet.metricTime + ", count = " +
                                          recMet.metricCount + "; NEW: time = " +
                                       lVal.longValue() + ", count = " + 
				       iVal.intValue());

				        JServ.log.log("debug", 
						  "monitor[" + 
						  jservPort + 
 						  "]: getServletsStats: WINDOW: time = " +
 						  tVal + ", count = " +
 						  cVal);
				    }

				    // The current totals become the baseline for the next cycle even when nothing
				    // new was counted.
				    recMet.metricTime = lVal.longValue();
				    recMet.metricCount = iVal.intValue();
				    if (cVal > 0) {
					// Rounded integer division: time 1000 over count 3 gives (1000 + 1) / 3 = 333.
					// A zero or negative count skips the servlet, which also avoids dividing by
					// zero.
					long aVal = (tVal + cVal / 2) / cVal;

					if (aVal > averageResponse) {
					    averageResponse = aVal;
					}
				    }
				}
			    }
			}
 		    }
		}
	    }

	    if (maximumResponseState != null) {
		maximumResponseState.update(maximumResponse);
		if (JServ.log.active) {
		    JServ.log.log("debug", 
				  "monitor[" + 
				  jservPort + 
				  "]: getServletsStats: maximumResponse = " + 
				  maximumResponse);
		}
	    }

	    if (averageResponseState != null) {
		averageResponseState.update(averageResponse);
		if (JServ.log.active) {
		    JServ.log.log("debug", 
				  "monitor[" + 
				  jservPort + 
				  "]: getServletsStats: averageResponse = " + 
				  averageResponse);
		}
	    }

	    if (requestsProcessedState != null) {
		requestsProcessedState.update(requestsProcessed);
		if (JServ.log.active) {
		    JServ.log.log("debug", 
				  "monitor[" + 
				  jservPort + 
				  "]: getServletsStats: requestsProcessed = " + 
				  requestsProcessed);
		}
	    }


	    // Set even if no servlet contributed, so the zeros from clearServletStats stand for this
	    // cycle.
	    cachedServletStats = true;

	}
    }

    /**
     * Must run at the start of each cycle, since the maxima only grow and the count is summed.
     */
    private void clearServletStats() {
	cachedServletStats = false;
	requestsProcessed = 0;
	averageResponse = 0;
	maximumResponse = 0;
    }

    /**
     * Returns true as soon as any servlet manager reports active sessions, or false when none do
     * or there are no managers.
     */
    private boolean checkActiveSessions() {
        JServServletManager manager;
        Enumeration enumMgr = JServ.servletManagerTable.elements();

        while (enumMgr.hasMoreElements()) {
            manager = (JServServletManager) enumMgr.nextElement();
            if (JServ.log.active) {
		JServ.log.log("debug", "monitor[" + jservPort + 
			      "]: checkActiveSessions: manager name = " + 
			      manager.name + 
			      ", active sessions = " + manager.active);
	    }
	    if (manager.active > 0) {
		return (true);
            }
	}
	return (false);

    }

}
