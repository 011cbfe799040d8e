/*
 * Fills one PersonState from a SAX presence notification, updating the matching field whenever
 * character data arrives rather than at end tags. localName tracks the open element and is cleared
 * at its end, so text outside a known element changes nothing.
 */
package com.talromex.mway.mobilepartner.parser;

import com.talromex.mway.mobilepartner.model.PersonState;
import com.talromex.mway.mobilepartner.utils.StringUtils;
import com.talromex.mway.mobilepartner.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SubNotifyHandler extends ResultHandler {

    private String localName = "";

    private PersonState state = new PersonState();

    /**
     * Holds all the text of the current element, and each characters call stores that whole text
     * again, so the field ends with the complete value even when SAX splits it.
     */
    private final StringBuilder buffer = new StringBuilder();

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        buffer.append(ch, start, length);
        String text = buffer.toString();
        if (localName.equals("name")) {
            state.setDisplay(StringUtils.decodeStr(text));
        } else if (localName.equals("phone")) {
            // A number without the +86 prefix gets it before Utils.delV, so 123 becomes +86123.
            if (!text.startsWith("+86")) {
                text = "+86" + text;
            }
            text = Utils.delV(text);
            state.setNumber(text);
        } else if (localName.equals("address")) {
            state.setAddress(StringUtils.decodeStr(text));
        } else if (localName.equals("company")) {
            state.setCompany(StringUtils.decodeStr(text));
        } else if (localName.equals("note")) {
            state.setContent(StringUtils.decodeStr(text));
        } else if (localName.equals("etag")) {
            state.setEtag(text);
        } else if (localName.equals("activity")) {
            text = StringUtils.decodeStr(text);
            state.setState(text);
        }
    }

    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        this.localName = localName;
        buffer.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        this.localName = "";
    }

    @Override
    public Object getResult() {
        return state;
    }

}
