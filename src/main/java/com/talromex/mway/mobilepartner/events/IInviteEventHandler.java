package com.talromex.mway.mobilepartner.events;

/**
 * Receives call events. An event is passed only to handlers whose canHandle accepts its session
 * id.
 */
public interface IInviteEventHandler {

    long getSessionId();

    boolean canHandle(long sessionId);

    /**
     * Returns true when the event was handled.
     */
    boolean onInviteEvent(Object sender, InviteEventArgs args);
}
