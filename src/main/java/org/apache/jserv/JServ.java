package org.apache.jserv;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.java.lang.Semaphore;
import org.apache.java.util.Configurations;
import org.apache.java.util.ExtendedProperties;

/**
 * The servlet engine: reads the configuration file, opens the log, makes a servlet manager for
 * each zone, starts the monitor with the values it was given, then serves the connections on its
 * port, each holding the semaphore while it is open.
 */
public class JServ {
    public static JServLog log;
    /** zone name -> JServServletManager */
    public static Hashtable servletManagerTable = new Hashtable();

    public static void main(String[] args) throws Exception {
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
            JServServletManager manager =
                new JServServletManager(zone, (int) confs.getLong("session.timeout", 1800));
            servletManagerTable.put(zone, manager);
            manager.start();
        }

        int port = Integer.parseInt(args[4]);
        Semaphore semaphore = new Semaphore((int) confs.getLong("connections.max", 50));
        ServerSocket server = new ServerSocket(port);

        JServMonitor monitor = new JServMonitor();
        monitor.init(args[1], args[2], args[3], port, Integer.parseInt(args[5]), args[0], semaphore);
        monitor.start();

        while (true) {
            Socket socket = server.accept();
            semaphore.throttle();
            new JServConnection(socket, semaphore).start();
        }
    }
}
