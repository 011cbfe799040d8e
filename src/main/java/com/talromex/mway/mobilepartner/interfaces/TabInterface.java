package com.talromex.mway.mobilepartner.interfaces;

/**
 * TabHandler holds one implementation statically and forwards text to it.
 */
public interface TabInterface {
    /**
     * set text in tab.
     */
    public void setText(String text);
}
