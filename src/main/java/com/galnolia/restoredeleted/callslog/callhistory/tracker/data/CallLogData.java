package com.galnolia.restoredeleted.callslog.callhistory.tracker.data;

/**
 * One call log entry. Gson stores lists of it as JSON in preferences, so it stays a plain bean.
 */
public class CallLogData {

    private String name;
    private String number;
    /** Epoch milliseconds of the call. */
    private long date;
    /** Whole seconds, as the call log stores them. */
    private String duration;
    /** One of the CallLog.Calls type codes. */
    private int type;
    /** Contact photo URI, or null. */
    private String uri;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
