package org.apache.java.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The key=value lines of a properties file, read when it is made.
 */
public class ExtendedProperties extends Properties {

    public ExtendedProperties(String file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            load(in);
        } finally {
            in.close();
        }
    }
}
