package oracle.dms.instrument;

import java.util.Hashtable;

/**
 * Stand-in for the DMS instrumentation, which no registry serves: a named sensor, kept by name
 * so that Spy.dump can write every one made so far.
 */
public abstract class Sensor {
    public static Hashtable sensors = new Hashtable();
    protected String name;
    protected String description;

    protected Sensor(String name, String description) {
        this.name = name;
        this.description = description;
        sensors.put(name, this);
    }

    /**
     * One of the sensor's values by its index, or null where it has none.
     */
    public abstract Object getValue(int index);
}
