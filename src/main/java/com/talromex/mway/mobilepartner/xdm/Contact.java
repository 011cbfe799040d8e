package com.talromex.mway.mobilepartner.xdm;

/**
 * One entry of a resource list on the XDM server: the entry's uri and its display name ("" when
 * the entry has none). Not the address-book contact (model.Person).
 */
public class Contact {
    private String uri;
    private String displayName;

    public Contact(String uri, String displayName) {
        this.uri = uri;
        this.displayName = displayName;
    }

    public String getUri() {
        return uri;
    }

    public String getDisplayName() {
        return displayName;
    }
}
