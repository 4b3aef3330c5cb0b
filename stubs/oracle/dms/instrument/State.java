package oracle.dms.instrument;

/**
 * Stand-in for a DMS state: a named value with its units.
 */
public class State extends Sensor {
    protected String units;
    protected Object value;

    protected State(String name, String units, String description, Object value) {
        super(name, description);
        this.units = units;
        this.value = value;
    }

    public static State create(String name, String units, String description, long value) {
        return (new State(name, units, description, Long.valueOf(value)));
    }

    public void update(long newValue) {
        value = Long.valueOf(newValue);
    }

    /**
     * Sets the state of that name, made here if there is none yet.
     */
    public static void update(String name, String newValue) {
        State state = (State) sensors.get(name);
        if (state == null) {
            state = new State(name, "", "", null);
        }
        state.value = newValue;
    }

    public Object getValue(int index) {
        return (value);
    }

    public String toString() {
        return (name + " = " + value + " " + units);
    }
}
