/*
 * Wraps the native registration session so the app can register with, and unregister from, the
 * server on the shared SIP stack.
 */
package com.talromex.mway.mobilepartner.session;

import org.doubango.tinyWRAP.RegistrationSession;
import org.doubango.tinyWRAP.SipSession;

public class MyRegistrationSession extends MySipSession {
    private final RegistrationSession session;

    public MyRegistrationSession(MySipStack sipStack) {
        super(sipStack);
        session = new RegistrationSession(sipStack);
        init();
        setSigCompId(sipStack.getSigCompId());
    }

    @Override
    protected SipSession getSession() {
        return session;
    }

    public boolean register() {
        return session.register_();
    }

    public boolean unregister() {
        // Setting expiry to zero first makes the unregister request ask the server to drop the
        // binding.
        session.setExpires(0L);
        return session.unRegister();
    }

    public boolean addHeader(String name, String value) {
        session.removeHeader(name);
        return session.addHeader(name, value);
    }
}
