package com.talromex.mway.mobilepartner.model;

/**
 * One hit of the dial-pad search: a contact name with one of its telephone numbers.
 */
public class ContactBean {
    private String name;
    private String telephone;

    public ContactBean(String name, String telephone) {
        this.name = name;
        this.telephone = telephone;
    }

    public String getName() {
        return name;
    }

    public String getTelephone() {
        return telephone;
    }
}
