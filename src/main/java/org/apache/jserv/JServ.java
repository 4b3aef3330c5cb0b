package org.apache.jserv;

import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.java.lang.Semaphore;
import org.apache.java.util.Configurations;
import org.apache.java.util.ExtendedProperties;

/**
 * The servlet engine's start: reads the configuration file, opens the log, makes a servlet
 * manager for each zone and starts the monitor with the values it was given.
 */
public class JServ {
    public static JServLog log;
    /** zone name -> JServServletManager */
    public static Hashtable servletManagerTable = new Hashtable();

    public static void main(String[] args) throws IOException {
        if (args.length != 6) {
            System.err.println("usage: java org.apache.jserv.JServ <configuration file> " +
                               "<process manager host> <process manager port> <group> <port> <index>");
            System.exit(1);
        }
        Configurations confs = new Configurations(new ExtendedProperties(args[0]));
        log = new JServLog(confs.getString("log.file", null));

        StringTokenizer zones = new StringTokenizer(confs.getString("zones", ""), ", ");
        while (zones.hasMoreTokens()) {
            String zone = zones.nextToken();
            servletManagerTable.put(zone, new JServServletManager(zone));
        }

        int port = Integer.parseInt(args[4]);
        Semaphore semaphore = new Semaphore((int) confs.getLong("connections.max", 50));

        JServMonitor monitor = new JServMonitor();
        monitor.init(args[1], args[2], args[3], port, Integer.parseInt(args[5]), args[0], semaphore);
        monitor.start();
    }
}
