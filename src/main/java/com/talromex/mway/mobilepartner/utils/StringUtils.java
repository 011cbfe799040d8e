/*
 * String helpers used across the app: rewriting a path onto an "rls_" sip prefix, null-safe
 * emptiness and equality checks, literal splitting, stripping matching quotes, and UTF-8 URL
 * encoding and decoding.
 */
package com.talromex.mway.mobilepartner.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Vector;

public class StringUtils {

    public static final String MESSAGE_ID_HEAD = "xx";

    public static final String GROUP_SPLIT = "_";

    /**
     * The "+" is found with indexOf and so is matched literally; "sip:+861234@host" becomes
     * "sip:rls_+861234@host", and input without '+' is returned unchanged.
     */
    public static String getNewToPath(String originalToPath) {
        String regex = "+";
        int s = originalToPath.indexOf(regex);
        String newToPath = originalToPath;

        if (s >= 0) {
            newToPath = "sip:rls_" + originalToPath.substring(s);
        }

        return newToPath;
    }

    /**
     * Determines whether a String is null or zero length
     * @param input String
     * @return true if the String is null or zero length
     */
    public static boolean isNullOrEmpty(String input) {
        return input == null || input.length() == 0;
    }

    /**
     * Compares two Strings for equality
     * @param a
     * @param b
     * @param ignoreCase
     * @return true if both Strings have the same value
     */
    public static boolean equals(String a, String b, boolean ignoreCase) {
        // Two nulls count as equal; one null never matches a non-null string.
        if (a == null || b == null) {
            return a == null && b == null;
        } else if (ignoreCase) {
            return a.equalsIgnoreCase(b);
        } else {
            return a.equals(b);
        }
    }

    /**
     * The separator is matched literally with indexOf, not as a regular expression, and empty
     * pieces are kept, so "a__b" split on "_" gives "a", "" and "b".
     */
    public static String[] split(String original, String regex) {
        Vector v = new Vector();
        int pos = 0;
        int startIndex = 0;
        while ((pos = original.indexOf(regex, startIndex)) < original.length() && pos != -1) {
            String temp = original.substring(startIndex, pos);
            // Prints each match position to standard output.
            System.out.println(" " + pos);
            v.addElement(temp);
            startIndex = pos + regex.length();
        }
        // The text after the last separator is always added, so "a_" gives "a" and "".
        v.addElement(original.substring(startIndex));
        String[] str = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
            str[i] = (String) v.elementAt(i);
        }
        return str;
    }

    /**
     * Remove leading and trailing quotations if available
     * @param input
     * @param quote
     * @return String
     */
    public static String unquote(String input, String quote) {
        if (isNullOrEmpty(input) || isNullOrEmpty(quote)) {
            return input;
        }
        // The length check keeps one quote from counting as both ends; a lone "\"" is returned
        // unchanged.
        if (input.length() >= 2 * quote.length() && input.startsWith(quote) && input.endsWith(quote)) {
            return input.substring(quote.length(), input.length() - quote.length());
        }
        return input;
    }

    /**
     * Uses form encoding, so a space becomes '+' and "a b" gives "a+b".
     */
    public static String encodeStr(String str) {
        String newStr;
        try {
            newStr = URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            newStr = str;
        }

        return newStr;
    }

    /**
     * Any exception, such as a malformed '%' sequence, returns the input undecoded.
     */
    public static String decodeStr(String gbkStr) {
        String newStr;
        try {
            newStr = URLDecoder.decode(gbkStr, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            newStr = gbkStr;
        }

        return newStr;
    }
}
