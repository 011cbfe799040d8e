package com.talromex.mway.mobilepartner.model;

/**
 * History of one call session: start and end time (epoch ms) and whether it was incoming,
 * outgoing or missed. The status starts null.
 */
public class HistoryEvent {

    public enum StatusType {
        Incoming, Outgoing, Missed
    }

    private long startTime;
    private long endTime;
    private StatusType status;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public StatusType getStatus() {
        return status;
    }

    public void setStatus(StatusType status) {
        this.status = status;
    }
}
