package com.talromex.mway.mobilepartner.media;

/**
 * Media of a session: audio call, video call, audio and video, or file transfer (MSRP).
 */
public enum MediaType {
    Audio,
    Video,
    AudioVideo,
    FileTransfer
}
