/*
 * Creates the single shared ImConnection when this class is first loaded.
 */
package com.lorvevan.wukongim.message;

/// Holds the shared [ImConnection] instance.
public abstract class ConnectionHolder {
    public static final ImConnection connection = new ImConnection();
}
