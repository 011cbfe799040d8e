package com.talromex.mway.mobilepartner.parser;

import com.talromex.mway.mobilepartner.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads an offline notice and gives the number of the contact that went offline. The element name
 * is this project's own choice (no other description of the notice exists); the enclosing
 * element is not checked:
 *
 * <pre>
 * &lt;offline&gt;&lt;uri&gt;sip:+8613800000000@ims.test&lt;/uri&gt;&lt;/offline&gt;
 * </pre>
 *
 * Elements are matched on localName, so the parser must be namespace aware (PersonManager sets
 * this). The uri text is trimmed, "sip:N@host" becomes N (a bare number stays as it is) and a
 * trailing "v" is removed, so the example gives "+8613800000000". With several uri elements the
 * last one wins; without any, getResult gives "".
 */
public class OfflineNotifyHandler extends ResultHandler {

    private StringBuilder builder = new StringBuilder();

    private String number = "";

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        builder.append(ch, start, length);
    }

    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        builder.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);
        if (localName.equals("uri")) {
            String value = builder.toString().trim();
            number = Utils.delV(formatUriToNumber(value));
        }
        builder.setLength(0);
    }

    @Override
    public Object getResult() {
        return number;
    }
}
