/*
 * Wraps the provider's key/value rows in named getters and setters. createInstance must run once
 * with a Context before getInstance gives a usable object. From then on each accessor maps to a
 * single query or update on the one row chosen by its key name. Nothing is cached, so a value
 * changed in the provider is seen on the next read. Text settings pass through as stored, booleans
 * are converted by readBoolean and writeBoolean, and getRealm aliases the home-domain key.
 */
package com.talromex.mway.mobilepartner.provider.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Typed access to the settings held by RcsSettingsProvider. Every read and write goes through the
 * ContentResolver, so the provider's table stays the only store. Booleans are stored as the text
 * "true" or "false".
 */
public class RcsSettings {

    /**
     * The authority selects RcsSettingsProvider through the ContentResolver and the table name is
     * appended as the path, so both must match what the provider expects.
     */
    private static final Uri CONTENT_URI = Uri
            .parse("content://com.talromex.mway.mobilepartner.settings/"
                    + RcsSettingsProvider.TABLE);

    /**
     * Column names of the provider's table: each setting is one row whose key column holds the
     * name used by the accessors below.
     */
    private static final String KEY_KEY = "key";
    private static final String KEY_VALUE = "value";

    /**
     * Null until createInstance is called.
     */
    private static RcsSettings instance = null;

    /**
     * Resolver of the Context given to the first createInstance call.
     */
    private ContentResolver cr;

    private RcsSettings(Context ctx) {
        this.cr = ctx.getContentResolver();
    }

    /**
     * Only the first call creates the instance; later calls keep it.
     */
    public static synchronized void createInstance(Context ctx) {
        // The check runs under the class lock, so two threads calling together still create only
        // one instance.
        if (instance == null) {
            instance = new RcsSettings(ctx);
        }
    }

    /**
     * Returns null before createInstance.
     */
    public static RcsSettings getInstance() {
        return instance;
    }

    /**
     * Returns null when the key has no row.
     */
    private String readParameter(String key) {
        // Starts null, so a null cursor or an empty result gives null; with several rows for one
        // key only the first is read.
        String result = null;
        Cursor c = cr.query(CONTENT_URI, new String[] {KEY_VALUE}, KEY_KEY + "=?",
                new String[] {key}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                result = c.getString(0);
            }
            // Closed whenever a cursor was returned, whether or not a row was found.
            c.close();
        }
        return result;
    }

    private void writeParameter(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(KEY_VALUE, value);
        // The key goes in as a bound selection argument rather than being spliced into the
        // selection text.
        cr.update(CONTENT_URI, values, KEY_KEY + "=?", new String[] {key});
    }

    private boolean readBoolean(String key) {
        // parseBoolean gives true only for "true", ignoring case, so a missing row (null) or any
        // other text reads as false.
        return Boolean.parseBoolean(readParameter(key));
    }

    private void writeBoolean(String key, boolean value) {
        // Stores "true" or "false", the form readBoolean turns back into the same value.
        writeParameter(key, Boolean.toString(value));
    }

    public boolean isServiceActivated() {
        return readBoolean("ServiceActivated");
    }

    public void setServiceActivated(boolean state) {
        writeBoolean("ServiceActivated", state);
    }

    public String getCShVideoFormat() {
        return readParameter("CShVideoFormat");
    }

    public void setCShVideoFormat(String fmt) {
        writeParameter("CShVideoFormat", fmt);
    }

    public String getCShVideoSize() {
        return readParameter("CShVideoSize");
    }

    public void setCShVideoSize(String size) {
        writeParameter("CShVideoSize", size);
    }

    public String getUserProfileImsUserName() {
        return readParameter("ImsUsername");
    }

    public void setUserProfileImsUserName(String value) {
        writeParameter("ImsUsername", value);
    }

    public void setUserProfileImsDisplayName(String value) {
        writeParameter("ImsDisplayName", value);
    }

    public String getUserProfileImsPrivateId() {
        return readParameter("ImsPrivateId");
    }

    public void setUserProfileImsPrivateId(String value) {
        writeParameter("ImsPrivateId", value);
    }

    public String getUserProfileImsPassword() {
        return readParameter("ImsPassword");
    }

    public void setUserProfileImsPassword(String value) {
        writeParameter("ImsPassword", value);
    }

    public String getUserProfileImsDomain() {
        return readParameter("ImsHomeDomain");
    }

    public void setUserProfileImsDomain(String value) {
        writeParameter("ImsHomeDomain", value);
    }

    /**
     * The realm is the IMS home domain.
     */
    public String getRealm() {
        // Reads the ImsHomeDomain row, so setUserProfileImsDomain changes what both getters
        // return.
        return getUserProfileImsDomain();
    }

    public String getUserProfileImsProxyAddr() {
        return readParameter("ImsOutboundProxyAddr");
    }

    public void setUserProfileImsProxyAddr(String value) {
        writeParameter("ImsOutboundProxyAddr", value);
    }

    public String getUserProfileImsProxyPort() {
        return readParameter("ImsOutboundProxyPort");
    }

    public void setUserProfileImsProxyPort(String value) {
        // Stored as text, so a non-numeric port is saved without error.
        writeParameter("ImsOutboundProxyPort", value);
    }

    /**
     * "host:port" of the XDM server.
     */
    public String getUserProfileXdmServer() {
        return readParameter("XdmServerAddr");
    }

    public void setUserProfileXdmServer(String value) {
        writeParameter("XdmServerAddr", value);
    }

    public void setUserProfileXdmLogin(String value) {
        writeParameter("XdmServerLogin", value);
    }

    public String getUserProfileXdmLogin() {
        return readParameter("XdmServerLogin");
    }

    public String getUserProfileXdmPassword() {
        return readParameter("XdmServerPassword");
    }

    public void setUserProfileXdmPassword(String value) {
        writeParameter("XdmServerPassword", value);
    }

    public void setUserProfileImConferenceUri(String value) {
        writeParameter("ImConferenceUri", value);
    }

    public boolean isTelSupport() {
        return readBoolean("IsSupportTel");
    }

    public void setTelSupport(boolean support) {
        writeBoolean("IsSupportTel", support);
    }

    public String getNationalCode() {
        return readParameter("nationalCode");
    }

    public void setFetionClient(boolean fetion) {
        writeBoolean("fetionClient", fetion);
    }

    public void setSubscribeSupport(boolean support) {
        writeBoolean("subscribeSupport", support);
    }
}
