/*
 * Mutable holder for the user's own profile: nine text fields, each getter returning exactly what
 * its setter last stored, with no check or conversion in between.
 */
package com.talromex.mway.mobilepartner.model;

/**
 * My own profile (name, phone numbers, address, company, note and the server etag), filled by
 * parser.MyInfoHandler or from the MY_* settings. Fields start as empty strings.
 */
public class ContactInfo {
    /**
     * The empty-string defaults let a getter called before its setter return "" instead of null; a
     * setter passed null removes that guarantee for its field.
     */
    private String name = "";
    private String displayName = "";
    /**
     * Phone, office and home numbers are free text; no format is enforced here.
     */
    private String phone = "";
    private String officeTel = "";
    private String homeTel = "";
    private String address = "";
    private String company = "";
    private String note = "";
    /**
     * Kept as opaque text; nothing in this class creates or compares it.
     */
    private String etag = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getOfficeTel() {
        return officeTel;
    }

    public void setOfficeTel(String officeTel) {
        this.officeTel = officeTel;
    }

    public String getHomeTel() {
        return homeTel;
    }

    public void setHomeTel(String homeTel) {
        this.homeTel = homeTel;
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

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }
}
