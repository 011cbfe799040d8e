/*
 * Keeps one global TabInterface in a static field; setText forwards to it and does nothing before
 * setInterface or after removeInterface.
 */
package com.talromex.mway.mobilepartner.handler;

import com.talromex.mway.mobilepartner.interfaces.TabInterface;

public class TabHandler {
    public static TabInterface tab;

    public static void setInterface(TabInterface tabInterface) {
        tab = tabInterface;
    }

    public static void removeInterface() {
        tab = null;
    }

    public static void setText(String text) {
        if (tab != null) {
            tab.setText(text);
        }
    }
}
