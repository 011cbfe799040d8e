package com.talromex.mway.mobilepartner.utils;

import java.util.regex.Pattern;

/**
 * SIP/tel URI helpers on top of PhoneUtils.
 */
public class UriUtils {

    /**
     * An optional '+' followed by digits only.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?\\d+");

    /**
     * Turns a number or URI into a "sip:" or "tel:" URI (PhoneUtils.formatNumberToSipAddress).
     * Returns null when nothing valid can be made of it.
     */
    public static String makeValidSipUri(String uri) {
        if (uri == null || uri.trim().length() == 0) {
            return null;
        }
        String validUri = PhoneUtils.formatNumberToSipAddress(uri.trim());
        if (StringUtils.isNullOrEmpty(validUri)) {
            return null;
        }
        return validUri;
    }

    /**
     * The user part of a "sip:" URI or the number of a "tel:" URI
     * (PhoneUtils.extractUsernameFromAddress); "" for null.
     */
    public static String extractNumberFromAddress(String address) {
        if (address == null) {
            return "";
        }
        return PhoneUtils.extractUsernameFromAddress(address);
    }

    /**
     * The number of a "tel:" (or "sip:") URI, or null when it is not a phone number.
     */
    public static String getValidPhoneNumber(String uri) {
        if (uri == null) {
            return null;
        }
        String number = PhoneUtils.extractUsernameFromAddress(uri.trim());
        if (PHONE_NUMBER.matcher(number).matches()) {
            return number;
        }
        return null;
    }
}
