package com.talromex.mway.mobilepartner.listener;

/**
 * Service level callback interface. Used to notify the service level events or determine
 * whether to continue the event processing
 * 
 */
public interface ServiceCallbackListener {
    void handleRegistrationInProgress();

    void handleRegistrationSuccessful();

    /**
     * Only the failure callback carries detail. The others report state changes without arguments.
     */
    void handleRegistrationFailed(ImsError error);

    void handleReRegistrationSuccessful();

    void handleRegistrationTerminated();

}
