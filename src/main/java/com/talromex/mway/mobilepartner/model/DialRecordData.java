/*
 * Holds one dial record: phone number, person name, an int call type, and record time and video
 * type as strings, all set in the constructor and changeable through setters. No value is checked
 * or converted, so nulls are stored as given.
 */
package com.talromex.mway.mobilepartner.model;

/** 
 * 拨号记录
 */
public class DialRecordData {
    private String phoneNum;
    private String personName;
    /**
     * The int values of callType are not interpreted anywhere in this class.
     */
    private int callType;
    private String recordTime;
    private String videoType;

    public DialRecordData(String phoneNum, String personName, int callType, String recordTime,
            String videoType) {
        super();
        this.phoneNum = phoneNum;
        this.personName = personName;
        this.callType = callType;
        this.recordTime = recordTime;
        this.videoType = videoType;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public String getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(String recordTime) {
        this.recordTime = recordTime;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    @Override
    public String toString() {
        // Fields are listed in constructor order, and null fields print as "null"; for example new
        // DialRecordData("123", "Li", 1, "t", "v") gives DialRecordData [phoneNum=123,
        // personName=Li, callType=1, recordTime=t, videoType=v].
        return "DialRecordData [phoneNum=" + phoneNum + ", personName=" + personName + ", callType="
                + callType + ", recordTime=" + recordTime + ", videoType=" + videoType + "]";
    }

}
