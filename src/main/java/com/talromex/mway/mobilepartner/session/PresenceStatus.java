/*
 * Presence states a user can pick; when publishing, only Offline maps to a closed status.
 */
package com.talromex.mway.mobilepartner.session;

public enum PresenceStatus {
    Online,
    Busy,
    Leave,
    Hide,
    Offline,
    Meeting,
    Eating,
    Holiday
}
