package oracle.dms.spy;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import oracle.dms.instrument.Sensor;

/**
 * Stand-in for the DMS spy: writes every sensor made so far, a line each with its current
 * values, to a file. The two flags are taken as the monitor passes them and change nothing here.
 */
public class Spy {

    public static void dump(String file, boolean flag1, boolean flag2) {
        try {
            PrintWriter out = new PrintWriter(new FileWriter(file));
            Enumeration e = Sensor.sensors.elements();
            while (e.hasMoreElements()) {
                out.println(e.nextElement());
            }
            out.close();
        } catch (IOException e) {
            System.err.println("Spy: cannot dump to " + file + ": " + e);
        }
    }
}
