/*
 * Reads typed settings from an ExtendedProperties: a missing key gives the caller's default, and a
 * present value is trimmed, then returned as is, parsed as a long or tested against "true" in any
 * case.
 */
package org.apache.java.util;

/**
 * Typed values of an ExtendedProperties, each with a default for a missing key.
 */
public class Configurations {
    protected ExtendedProperties properties;

    public Configurations(ExtendedProperties props) {
        properties = props;
    }

    public String getString(String key, String defaultValue) {
        String value = properties.getProperty(key);
        return ((value == null) ? defaultValue : value.trim());
    }

    public long getLong(String key, long defaultValue) {
        String value = getString(key, null);
        // A value that is not a number throws NumberFormatException rather than falling back to
        // the default.
        return ((value == null) ? defaultValue : Long.parseLong(value));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        return ((value == null) ? defaultValue : value.equalsIgnoreCase("true"));
    }
}
