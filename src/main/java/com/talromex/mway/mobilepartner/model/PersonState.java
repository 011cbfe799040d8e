package com.talromex.mway.mobilepartner.model;

/**
 * Presence of one number, filled by parser.SubNotifyHandler: number (+86...), state (presence text,
 * e.g. a session.PresenceStatus name or "offline"), display name, address, company, content (the
 * note) and etag. Fields start as empty strings, so a notify lacking an element reads as "".
 */
public class PersonState {
    private String number = "";
    private String state = "";
    private String display = "";
    private String address = "";
    private String company = "";
    private String content = "";
    private String etag = "";

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }
}
