/*
 * Base class for the SAX handlers, with number and decoding helpers and a getResult hook.
 */
package com.talromex.mway.mobilepartner.parser;

import com.talromex.mway.mobilepartner.utils.LogHelper;

import java.net.URLDecoder;

import org.xml.sax.helpers.DefaultHandler;

public abstract class ResultHandler extends DefaultHandler {

    /**
     * Skips four characters when value starts with sip and cuts at the first @, so sip:555 gives
     * 555 and 777@host gives 777.
     */
    public String formatUriToNumber(String value) {
        int index;
        int iBegin = 0;

        if (value.startsWith("sip")) {
            iBegin = 4;
        }
        index = value.indexOf("@");
        if (index < 0) {
            index = value.length();
        }
        return value.substring(iBegin, index);
    }

    /**
     * Decodes percent escapes and plus signs as UTF-8; if decoding fails, the input is returned
     * unchanged.
     */
    public String formatName(String value) {
        try {
            value = URLDecoder.decode(value, "utf-8");
        } catch (Exception e) {
            LogHelper.trace("decode exception:" + value);
        }
        return value;
    }

    public abstract Object getResult();
}
