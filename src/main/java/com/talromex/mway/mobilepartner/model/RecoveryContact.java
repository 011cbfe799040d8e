package com.talromex.mway.mobilepartner.model;

import java.util.ArrayList;

/**
 * One contact of a backup being restored: its name, numbers and group names. The lists are
 * live, so callers (parser.RecoveryHandler) add to them directly.
 */
public class RecoveryContact {
    private String name = "";

    private ArrayList<String> number = new ArrayList<String>();

    private ArrayList<String> groupName = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getNumber() {
        return number;
    }

    public ArrayList<String> getGroupName() {
        return groupName;
    }
}
