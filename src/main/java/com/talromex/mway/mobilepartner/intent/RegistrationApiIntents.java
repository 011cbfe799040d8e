/*
 * Action strings for broadcasts that report registration state: in progress, terminated and
 * success for registration, in progress and success for unregistration, plus one shared failure
 * action. As interface fields they are implicitly public static final.
 */
package com.talromex.mway.mobilepartner.intent;

public interface RegistrationApiIntents {
    // 注册状态同步广播
    String REGISTER_IN_PROGRESS =
            "com.talromex.mway.cmcc.voip.registration.REGISTER_IN_PROGRESS";
    String REGISTER_TERMINATED =
            "com.talromex.mway.cmcc.voip.registration.REGISTER_TERMINATED";
    String REGISTER_SUCCESS =
            "com.talromex.mway.cmcc.voip.registration.REGISTER_SUCCESS";
    String UNREGISTER_IN_PROGRESS =
            "com.talromex.mway.cmcc.voip.registration.UNREGISTER_IN_PROGRESS";
    String UNREGISTER_SUCCESS =
            "com.talromex.mway.cmcc.voip.registration.UNREGISTER_SUCCESS";
    String FAIL =
            "com.talromex.mway.cmcc.voip.registration.FAIL";

}
