package org.apache.jserv;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * JServ's log: timestamped lines, each with its channel, appended to one file. It is not active
 * when no file is named.
 */
public class JServLog {
    public boolean active;
    protected PrintWriter writer;

    public JServLog(String file) throws IOException {
        active = (file != null);
        if (active) {
            writer = new PrintWriter(new FileWriter(file, true), true);
        }
    }

    public synchronized void log(String channel, String message) {
        writer.println("[" + new Date() + "] <" + channel + "> " + message);
    }

    public synchronized void flush() {
        writer.flush();
    }
}
