/*
 * Converts phone addresses between bare, international, "tel:" and "sip:" forms, extracts user
 * parts from "<...>" or prefixed addresses, and compares contacts. The settings singleton supplies
 * the tel-support flag, national code and realm; isTelSupport and getInternalCode swallow any
 * exception from it and fall back to false and "+86". formatNumberToInternational is the shared
 * step the tel and sip formatters build on, so a change to its prefix rules changes every
 * formatted address.
 */
package com.talromex.mway.mobilepartner.utils;

import com.talromex.mway.mobilepartner.provider.settings.RcsSettings;

public class PhoneUtils {

    /**
     * Any exception from the settings lookup, including a missing instance, yields false.
     */
    public static boolean isTelSupport() {
        boolean isTelSupport = false;
        try {
            isTelSupport = RcsSettings.getInstance().isTelSupport();
        } catch (Exception e) {

        }
        return isTelSupport;
    }

    /**
     * The "+86" default survives only if the settings lookup throws.
     */
    public static String getInternalCode() {
        String code = "+86";
        try {
            code = RcsSettings.getInstance().getNationalCode();
        } catch (Exception e) {

        }
        return code;
    }

    /**
     * Drops every '-', turns a leading "00" into '+' and, when there is no leading '+', prepends
     * the national code, e.g.
     * "138-0000-1111" becomes "+8613800001111" under the "+86" default. The input must not be
     * null.
     */
    public static String formatNumberToInternational(String number) {
        String phone = "";
        for (int j = 0; j < number.length(); j++) {
            char c = number.charAt(j);
            if (c != '-') {
                phone += c;
            }
        }
        // Both prefix checks are needed because a "00" number must not also get the national code;
        // "0012345" becomes "+12345".
        if (!phone.startsWith("+") && !phone.startsWith("00")) {
            phone = getInternalCode() + phone.substring(0);
        } else if (phone.startsWith("00")) {
            phone = "+" + phone.substring(2);
        }

        return phone;
    }

    /**
     * A "sip:" address needs an '@', because its user part is cut at that index;
     * "sip:13800001111@host" gives "+8613800001111" when the national code is "+86".
     */
    public static String extractInternationalNumberFromAddress(String address) {
        if (address == null) {
            return "";
        }

        if (address.startsWith("tel:")) {
            address = address.substring(4);
        } else if (address.startsWith("sip:")) {
            address = address.substring(4, address.indexOf("@"));
        }

        address = formatNumberToInternational(address);
        return address;
    }

    /**
     * Only "tel:" or "sip:" input yields a non-empty result; any other string returns "". A
     * trailing "_s" is dropped, so "sip:12345_s@host" gives "12345".
     */
    public static String extractFetionNumber(String address) {
        String userName = "";
        if (address == null) {
            return userName;
        }

        if (address.startsWith("tel:")) {
            userName = address.substring(4);
        } else if (address.startsWith("sip:")) {
            userName = address.substring(4, address.indexOf("@"));
        }

        if (userName.endsWith("_s")) {
            userName = userName.substring(0, userName.length() - 2);
        }

        return userName;
    }

    /**
     * A "sip:" address is returned unchanged, while a "tel:" one is stripped and rebuilt, so the
     * result is "tel:" plus the international number under tel support and a sip URI otherwise.
     */
    public static String formatNumberToSipAddress(String address) {
        if (address == null) {
            return null;
        } else if (address.startsWith("sip:")) {
            return address;
        } else if (address.startsWith("tel:")) {
            address = address.substring(4);
        }

        if (isTelSupport()) {
            address = "tel:" + formatNumberToInternational(address);
        } else if (RcsSettings.getInstance() != null) {
            // "sip:%s@%s"
            String realm = RcsSettings.getInstance().getRealm();
            // Keeps only the text after the first colon, so a realm "a:b" becomes "b".
            if (realm.contains(":")) {
                realm = realm.substring(realm.indexOf(":") + 1);
            }
            String formatedNumber = formatNumberToInternational(address);
            address = String.format("sip:%s@%s", formatedNumber, realm);
        } else {
            address = "";
        }

        return address;
    }

    /**
     * Without tel support, every non-null input maps to the literal "bad number".
     */
    public static String formatNumberToTel(String address) {
        if (address == null) {
            return null;
        }
        String formatedNumber = extractInternationalNumberFromAddress(address);
        if (isTelSupport()) {
            // The second formatNumberToInternational pass leaves the number as is when the
            // national code starts with '+', since the number already does.
            address = "tel:" + formatNumberToInternational(formatedNumber);
        } else {
            address = "bad number";
        }

        return address;
    }

    /**
     * The input must not be null; a "sip:" address without '@' is returned with its prefix intact.
     */
    public static String extractUsernameFromAddress(String address) {
        String str = address;
        if (str.startsWith("sip:")) {
            int index = str.indexOf("@");
            if (index != -1) {
                str = str.substring("sip:".length(), index);
            }
        }
        if (str.startsWith("tel:")) {
            str = str.substring("tel:".length());
        }
        return str;
    }

    /**
     * Takes the text between the first '<' and the first '>', so "Name <sip:a@host>" gives
     * "sip:a@host"; without both brackets the whole string is returned.
     */
    public static String extractAddressFromFrom(String from) {
        String str = from;
        int start = from.indexOf("<");
        int end = from.indexOf(">");
        if (start != -1 && end != -1) {
            str = from.substring(start + 1, end);
        }
        return str;
    }

    /**
     * Unlike extractAddressFromFrom, returns null when the input is null or lacks either bracket,
     * and prints the input to standard output.
     */
    public static String extractContactFromSipContact(String sipContact) {
        String str = null;

        System.out.println("============================ sipContact=" + sipContact
                + "==============");
        if (sipContact != null) {
            int start = sipContact.indexOf("<");
            int end = sipContact.indexOf(">");
            if (start != -1 && end != -1) {
                str = sipContact.substring(start + 1, end);
            }
        }
        return str;
    }

    /**
     * The isTelSupport guard matters because without tel support formatNumberToTel returns "bad
     * number" for both sides, which would otherwise count as equal.
     */
    public boolean isAddressEquals(String address1, String address2) {
        if (address1.equals(address2)) {
            return true;
        }

        if (isTelSupport() && formatNumberToTel(address1).equals(formatNumberToTel(address2))) {
            return true;
        }

        return false;
    }

    /**
     * Strips the national code, and only when just one side has the prefix. So under "+86",
     * "+8613800001111" matches "13800001111".
     */
    public static boolean compareContacts(String contact1, String contact2) {
        // Whether a side carries the code is checked against getInternalCode, which reads the
        // settings again on each call; when both sides carry the code, or neither does, the
        // strings are compared as they are.
        if (contact1.startsWith(getInternalCode()) && !contact2.startsWith(getInternalCode())) {
            contact1 = contact1.substring(getInternalCode().length());
        } else if (!contact1.startsWith(getInternalCode()) && contact2.startsWith(getInternalCode())) {
            contact2 = contact2.substring(getInternalCode().length());
        }

        return contact1.equals(contact2);
    }

    /**
     * Uses a fixed "+86" rather than the national code setting. After it is removed, an 11-digit
     * number starting 13, 14, 15, 17 or 18 is kept as is and anything else gets a leading '0', so
     * "+861012345678" becomes "01012345678"; input without "+86" is returned unchanged.
     */
    public static String formatTelAndMobileNumberWith86(String str) {
        if (str.startsWith("+86")) {
            str = str.substring(3);
            if (str.length() != 11
                    || (!str.startsWith("13") && !str.startsWith("14")
                            && !str.startsWith("15") && !str.startsWith("17") && !str
                                .startsWith("18"))) {
                str = "0" + str;
            }
        }
        return str;
    }

}
