/*
 * Builds one ContactInfo from a SAX response by collecting each element's text and storing it in
 * the matching field when the element closes. Name, displayname, address, company and note pass
 * through StringUtils.decodeStr first. Phone passes through Utils.delV, while office-tel, home-tel
 * and etag are stored exactly as read.
 */
package com.talromex.mway.mobilepartner.parser;

import com.talromex.mway.mobilepartner.model.ContactInfo;
import com.talromex.mway.mobilepartner.utils.StringUtils;
import com.talromex.mway.mobilepartner.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MyInfoHandler extends ResultHandler {

    private ContactInfo myInfo = new ContactInfo();

    /**
     * Text of the current element; it is cleared at each start tag and appended to in characters
     * because SAX may split one text node over several calls.
     */
    private String text = "";

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        text += new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        // Tags that match no branch leave myInfo unchanged.
        if (localName.equals("name")) {
            text = StringUtils.decodeStr(text);
            myInfo.setName(text);
        } else if (localName.equals("displayname")) {
            text = StringUtils.decodeStr(text);
            myInfo.setDisplayName(text);
        } else if (localName.equals("phone")) {
            text = Utils.delV(text);
            myInfo.setPhone(text);
        } else if (localName.equals("office-tel")) {
            myInfo.setOfficeTel(text);
        } else if (localName.equals("home-tel")) {
            myInfo.setHomeTel(text);
        } else if (localName.equals("address")) {
            text = StringUtils.decodeStr(text);
            myInfo.setAddress(text);
        } else if (localName.equals("company")) {
            text = StringUtils.decodeStr(text);
            myInfo.setCompany(text);
        } else if (localName.equals("note")) {
            text = StringUtils.decodeStr(text);
            myInfo.setNote(text);
        } else if (localName.equals("etag")) {
            myInfo.setEtag(text);
        } else if (localName.equals("answerpriority")) {

        }
    }

    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        // Delegates and clears the collected text for the new element.
        super.startElement(uri, localName, name, attributes);
        text = "";
    }

    /**
     * The same ContactInfo instance is returned on every call, filled with whatever fields the
     * parsed document supplied.
     */
    @Override
    public Object getResult() {
        return myInfo;
    }
}
