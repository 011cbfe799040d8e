package com.talromex.mway.mobilepartner.model;

/**
 * 呈现状态枚举
 */
public enum PresenceStatus {
    Online, // 在线
    Busy, // 忙碌
    Away, // 离开
    BeRightBack, // 回来
    OnThePhone, // 电话中
    Offline, // 离线
    /**
     * HyperAvail has no description; declaration order fixes each ordinal().
     */
    HyperAvail
}
