package com.talromex.mway.mobilepartner.xdm;

/**
 * One entry of a resource list on the XDM server: the entry's uri. Not the address-book contact
 * (model.Person).
 */
public class Contact {
    private String uri;

    public Contact(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
