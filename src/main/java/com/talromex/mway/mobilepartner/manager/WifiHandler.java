/*
 * Declares a single callback, showLoginDialog, for implementers that display a login dialog.
 */
package com.talromex.mway.mobilepartner.manager;

public interface WifiHandler {
	public void showLoginDialog();
}
