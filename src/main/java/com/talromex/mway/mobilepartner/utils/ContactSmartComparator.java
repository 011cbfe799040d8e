/*
 * Orders contacts by name in descending order, and contacts with equal names by ascending
 * telephone, both using String.compareTo.
 */
package com.talromex.mway.mobilepartner.utils;

import com.talromex.mway.mobilepartner.model.ContactBean;

import java.util.Comparator;

public class ContactSmartComparator implements Comparator<ContactBean> {
    public int compare(ContactBean contact1, ContactBean contact2) {
        int flag = contact1.getName().compareTo(contact2.getName());
        if (flag == 0) {
            return contact1.getTelephone().compareTo(contact2.getTelephone());
        } else {
            return flag * -1;
        }

    }
}
