package com.caldevan.ks.model;

import java.io.Serializable;

/**
 * One row of the call_logs table (see CallLogDao), passed to the call screen as an intent extra.
 */
public class CallLogEntry implements Serializable {

    private long id;
    private String number;
    private long timestamp;
    private long callDuration;
    private String contactId;
    private String contactName;
    private int count;
    private String date;
    private String numberWithZeros;
    private int callType;
    private boolean showDateHeader;
    private String label;
    private boolean read;
    private boolean incoming;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getCallDuration() {
        return callDuration;
    }

    public void setCallDuration(long callDuration) {
        this.callDuration = callDuration;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getNumberWithZeros() {
        return numberWithZeros;
    }

    public void setNumberWithZeros(String numberWithZeros) {
        this.numberWithZeros = numberWithZeros;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public boolean isShowDateHeader() {
        return showDateHeader;
    }

    public void setShowDateHeader(boolean showDateHeader) {
        this.showDateHeader = showDateHeader;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }
}
