/*
 * Checked exception that carries only a message, with a fixed serialization version.
 */
package com.talromex.mway.mobilepartner.network;

public class FactoryException extends Exception {

    static final long serialVersionUID = 1L;

    public FactoryException(String name) {
        super(name);
    }
}
