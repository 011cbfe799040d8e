package com.talromex.mway.mobilepartner.xdm;

import java.util.ArrayList;
import java.util.List;

/**
 * One resource list on the XDM server (e.g. "Address List") with its entries, as
 * XdmManager.getGroupsWithOma reads it. Not the address-book group (model.ContactGroup).
 */
public class Group {
    private List<Contact> contacts = new ArrayList<Contact>();

    /**
     * The live list, in the server's order.
     */
    public List<Contact> getContacts() {
        return contacts;
    }
}
