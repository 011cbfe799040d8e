package com.talromex.mway.mobilepartner.model;

/**
 * A contact group of the phone book. When groups of the same name are merged, the id becomes a
 * comma list such as "3,7".
 */
public class ContactGroup {
    private String id;
    private String name;

    public ContactGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
}
