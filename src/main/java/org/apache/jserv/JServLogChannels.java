package org.apache.jserv;

/**
 * Marks a class that writes to JServ.log on its channels ("debug", "jservException",
 * "servletLog").
 */
public interface JServLogChannels {
}
