/*
 * States of registering and unregistering with the SIP server: in progress, succeeded or failed.
 */
package com.talromex.mway.mobilepartner.events;

/**
 * Kinds of SIP registration events.
 */
public enum RegistrationEventTypes {
    REGISTRATION_OK,
    REGISTRATION_INPROGRESS,
    REGISTRATION_NOK,
    UNREGISTRATION_OK,
    UNREGISTRATION_INPROGRESS,
    UNREGISTRATION_NOK
}
