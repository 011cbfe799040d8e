package com.talromex.mway.mobilepartner.services;

/**
 * Subclasses set acquired once the service is successfully acquired.
 */
public abstract class Service
    implements IService {
    /**
     * Service has been successfully acquired
     */
    protected boolean acquired;

    /**
     * Constructor
     * 
     */
    protected Service() {

    }
}
