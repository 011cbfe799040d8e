package com.talromex.mway.mobilepartner.model;

/**
 * A phone-book contact: contact _ID, display name, photo id, pinyin (the sort_key) and alpha (first
 * letter for the index bar), plus an optional remark. Plain holder; fields start null unless given
 * to the constructor.
 */
public class Person {
    private String id;
    private String name;
    private String photoId;
    private String pinyin;
    private String alpha;
    private String remark;

    public Person() {
    }

    /**
     * The first argument is not kept (callers pass -1); sortKey becomes the pinyin.
     */
    public Person(int unused, String id, String photoId, String name, String sortKey,
            String alpha) {
        this.id = id;
        this.photoId = photoId;
        this.name = name;
        this.pinyin = sortKey;
        this.alpha = alpha;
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

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getAlpha() {
        return alpha;
    }

    public void setAlpha(String alpha) {
        this.alpha = alpha;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
