package com.talromex.mway.mobilepartner.events;

/**
 * Receives SIP registration events.
 */
public interface IRegistrationEventHandler {

    /**
     * Returns true when the event was handled.
     */
    boolean onRegistrationEvent(Object sender, RegistrationEventArgs e);
}
