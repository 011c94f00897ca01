/*
 * Carries one log record, either a transaction entry or a diagnose entry, with its terminal,
 * tender, component, three free keys, payload and timestamp. Every setter returns the same
 * instance, so a record can be filled in one chained expression. toString turns it into a bordered
 * multi-line text block for logs.
 */
package com.adyen.library;

import com.adyen.library.util.Util;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;

public class LogEvent {

    /**
     * Null until set, in which case toString leaves out its line.
     */
    private LogType logType;

    public LogType getLogType() {
        return logType;
    }

    /**
     * Returns this so that calls chain, as in new
     * LogEvent().setLogType(LogType.DIAGNOSE).setTag(...).
     */
    public LogEvent setLogType(LogType logType) {
        this.logType = logType;
        return this;
    }

    public enum LogType {
        TRANSACTION, DIAGNOSE
    }

    /**
     * Uses the event type enum of the diagnose sync request. Like logType, it is printed only when
     * non-null.
     */
    private DiagnoseSyncRequest.EventType eventType;
    private String uniqueTerminalId;
    private String tenderReference;
    /**
     * A boxed Long, so an unset time stays null and prints as "null" rather than 0.
     */
    private Long timeStamp;
    private String component;
    private String componentDetail;
    private String key1;
    private String key2;
    private String key3;
    private String data;

    /**
     * Printed as the first field line after the header in toString.
     */
    private String tag;

    public String getTag() {
        return tag;
    }

    public LogEvent setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public DiagnoseSyncRequest.EventType getEventType() {
        return eventType;
    }

    public LogEvent setEventType(DiagnoseSyncRequest.EventType eventType) {
        this.eventType = eventType;
        return this;
    }

    public String getUniqueTerminalId() {
        return uniqueTerminalId;
    }

    public LogEvent setUniqueTerminalId(String uniqueTerminalId) {
        this.uniqueTerminalId = uniqueTerminalId;
        return this;
    }

    public String getTenderReference() {
        return tenderReference;
    }

    public LogEvent setTenderReference(String tenderReference) {
        this.tenderReference = tenderReference;
        return this;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public LogEvent setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
        return this;
    }

    public String getComponent() {
        return component;
    }

    public LogEvent setComponent(String component) {
        this.component = component;
        return this;
    }

    public String getComponentDetail() {
        return componentDetail;
    }

    public LogEvent setComponentDetail(String componentDetail) {
        this.componentDetail = componentDetail;
        return this;
    }

    public String getKey1() {
        return key1;
    }

    public LogEvent setKey1(String key1) {
        this.key1 = key1;
        return this;
    }

    public String getKey2() {
        return key2;
    }

    public LogEvent setKey2(String key2) {
        this.key2 = key2;
        return this;
    }

    public String getKey3() {
        return key3;
    }

    public LogEvent setKey3(String key3) {
        this.key3 = key3;
        return this;
    }

    public String getData() {
        return data;
    }

    public LogEvent setData(String data) {
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        // StringBuffer appends a null String as the text "null", so unset string fields still get
        // a line.
        StringBuffer sb = new StringBuffer("\nLogEvent\n");

        sb.append("-----------------\n");
        sb.append("tag       : ").append(getTag()).append("\n");
        // name() would throw on null, so the two enum lines are left out entirely when unset
        // rather than printed as null.
        if (getLogType() != null) {
            sb.append("logType        : ").append(getLogType().name()).append("\n");
        }
        if (getEventType() != null) {
            sb.append("eventType        : ").append(getEventType().name()).append("\n");
        }
        sb.append("uniqueTerminalId       : ").append(getUniqueTerminalId()).append("\n");
        sb.append("tenderReference       : ").append(getTenderReference()).append("\n");
        sb.append("component       : ").append(getComponent()).append("\n");
        sb.append("componentDetail       : ").append(getComponentDetail()).append("\n");
        // The payload is not printed raw; it is passed through Util.getCondensedString first.
        sb.append("data       : ").append(Util.getCondensedString(getData())).append("\n");
        sb.append("key1       : ").append(getKey1()).append("\n");
        sb.append("key2       : ").append(getKey2()).append("\n");
        sb.append("key3       : ").append(getKey3()).append("\n");
        sb.append("timestamp       : ").append(getTimeStamp()).append("\n");
        sb.append("-----------------\n");
        return sb.toString();
    }
}
