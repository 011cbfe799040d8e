package org.doubango.tinyWRAP;

/**
 * Stand-in for doubango's native org.doubango.tinyWRAP (libjni.so): kinds of InviteEvent. A new
 * incoming call, a response to this side's INVITE (getCode: 180, 183, 404, 480, 486, 603...), and
 * the hold results.
 */
public enum tsip_invite_event_type_t {
    tsip_i_newcall,
    tsip_ao_request,
    tsip_m_local_hold_ok,
    tsip_m_local_hold_nok,
    tsip_m_remote_hold
}
