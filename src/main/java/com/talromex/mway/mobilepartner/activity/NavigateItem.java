/*
 * Holds one navigation entry: an id plus resource ids for its label, normal icon and highlighted
 * icon.
 */
package com.talromex.mway.mobilepartner.activity;

public class NavigateItem {

    public NavigateItem(int id, int text, int icon, int lighticon) {
        super();
        this.mID = id;
        this.mText = text;
        this.mIcon = icon;
        this.mLightIcon = lighticon;
    }

    public int mID;

    public int mText;

    public int mIcon;

    public int mLightIcon;

}
