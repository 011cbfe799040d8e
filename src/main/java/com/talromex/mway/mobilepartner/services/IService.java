/*
 * Start and stop contract; each call reports success as a boolean.
 */
package com.talromex.mway.mobilepartner.services;

public interface IService {
    public boolean start();

    public boolean stop();
}
