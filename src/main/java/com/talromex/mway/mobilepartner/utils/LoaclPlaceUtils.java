/*
 * Splits a phone number into its first three characters and the rest, and concatenates the text
 * the two private lookups return for each part.
 */
package com.talromex.mway.mobilepartner.utils;

public class LoaclPlaceUtils {

    public static String getPlace(String phoneNum) {
        if (phoneNum != null && !phoneNum.equals("")) {
            String pornvince = "";
            // A non-empty number shorter than three characters makes substring throw
            // StringIndexOutOfBoundsException.
            String netCode = phoneNum.substring(0, 3);
            String placeCode = phoneNum.substring(3);
            pornvince += getNet(netCode);
            pornvince += getWhere(placeCode);
            return pornvince;
        } else {
            return "";
        }
    }

    private static String getNet(String netCode) {
        return "";
    }

    private static String getWhere(String plaCode) {
        return "";
    }

}
