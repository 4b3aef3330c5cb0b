package oracle.dms.instrument;

/**
 * Stand-in for a DMS phase event: counts its completed phases, their total and their maximum
 * time in milliseconds. Values: 1 total (Long), 2 count (Integer), 8 maximum (Long).
 */
public class PhaseEvent extends Sensor {
    protected long total = 0;
    protected int count = 0;
    protected long maximum = 0;

    protected PhaseEvent(String name, String description) {
        super(name, description);
    }

    /**
     * metrics says which values to keep; this stand-in keeps them all.
     */
    public static PhaseEvent create(String name, String description, int metrics) {
        return (new PhaseEvent(name, description));
    }

    /**
     * Returns the token that stop takes: the time the phase started.
     */
    public long start() {
        return (System.currentTimeMillis());
    }

    public synchronized void stop(long token) {
        long time = System.currentTimeMillis() - token;
        total += time;
        count++;
        if (time > maximum) {
            maximum = time;
        }
    }

    public synchronized Object getValue(int index) {
        switch (index) {
          case 1:
            return (Long.valueOf(total));
          case 2:
            return (Integer.valueOf(count));
          case 8:
            return (Long.valueOf(maximum));
        }
        return (null);
    }

    public synchronized String toString() {
        return (name + ": count = " + count + ", total = " + total +
                " msecs, maximum = " + maximum + " msecs");
    }
}
