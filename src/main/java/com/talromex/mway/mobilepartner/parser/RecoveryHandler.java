/*
 * Turns a SAX response made of item elements into a list of RecoveryContact, one per distinct
 * name. The PN, NN and PG children of each item are decoded into phone, name and group. When the
 * item closes, addToList merges them into the contact with that name.
 */
package com.talromex.mway.mobilepartner.parser;

import com.talromex.mway.mobilepartner.model.RecoveryContact;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.Utils;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RecoveryHandler extends ResultHandler {

    private ArrayList<RecoveryContact> contactList = new ArrayList<RecoveryContact>();

    /**
     * Values for the item being read; they are reset after each item, so a missing child yields an
     * empty string and not the previous item's value.
     */
    private String name = "";

    private String phone = "";

    private String group = "";

    private StringBuilder builder = new StringBuilder();

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        builder.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        // The name parameter shadows the field, so the field is reached through this.name.
        super.endElement(uri, localName, name);
        if (localName.equals("item")) {
            addToList(phone, this.name, group);
            this.name = "";
            phone = "";
            group = "";
        } else if (localName.equals("PN")) {
            String value = builder.toString();
            // A PN such as sip:123@host becomes 123 before Utils.delV is applied.
            phone = formatUriToNumber(value);
            phone = Utils.delV(phone);
        } else if (localName.equals("NN")) {
            String value = builder.toString();
            this.name = formatName(value);
        } else if (localName.equals("PG")) {
            String value = builder.toString();
            group = formatName(value);
        }
    }

    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        builder.setLength(0);
    }

    @Override
    public Object getResult() {
        return contactList;
    }

    /**
     * Searches for an exact name match and adds a new contact when none exists, so items with the
     * same name, including an empty one, merge into one entry in first-seen order.
     */
    private RecoveryContact getContact(String name) {
        RecoveryContact contact;
        int size = contactList.size();
        for (int i = 0; i < size; i++) {
            contact = contactList.get(i);
            if (contact.getName().equals(name)) {
                return contact;
            }
        }

        contact = new RecoveryContact();
        contact.setName(name);
        contactList.add(contact);
        return contact;
    }

    private void addToList(String phone, String name, String group) {
        LogHelper.trace("add name=" + name + ",phone=" + phone + ",group="
                + group);
        RecoveryContact contact = getContact(name);
        ArrayList<String> phoneList = contact.getNumber();
        // Empty values are skipped, and the contains check keeps each list free of duplicates.
        if (!phone.equals("") && !phoneList.contains(phone)) {
            phoneList.add(phone);
        }
        ArrayList<String> groupList = contact.getGroupName();
        if (!group.equals("") && !groupList.contains(group)) {
            groupList.add(group);
        }
    }
}
