/*
 * Mutable record of one second-number row: text index, number and title, plus int codes for type
 * and enable, with each setter storing its argument as given.
 */
package com.talromex.mway.mobilepartner.model;

/**
 * One second number (FHM) row of SecondNumberDataBase. type: 1 real, 2 virtual; enable: 1 on,
 * 0 off. Plain holder; nothing is checked.
 */
public class SecondNumber {
    private String index;
    private String number;
    private String title;
    /**
     * Starts at 0, which is neither type code, until setType is called.
     */
    private int type;
    /**
     * Starts at 0, so a new instance reads as off.
     */
    private int enable;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }
}
