/*
 * Holds one call's host, port, redirect count and per-phase timestamps, which NetStatusReporter
 * turns into a JSON line with Gson.
 */
package com.tordenix.rum.core.model.network;

/**
 * Timing of one network call; times are in milliseconds, -1 for a phase that did not fire.
 */
public class NetStatusBean {
    public String requestHost;
    /**
     * Boxed, so it can stay null; Gson leaves null fields out by default, so a report may lack
     * requestPort.
     */
    public Integer requestPort;
    public int redirectCount;
    public long fetchStartTime;
    public long firstCallStartTime;
    public long dnsStartTime;
    public long dnsEndTime;
    public long tcpStartTime;
    public long tcpEndTime;
    public long sslStartTime;
    public long sslEndTime;
    public long connectionAcquiredTime;
    public long requestStartTime;
    public long requestHeadersEndTime;
    public long requestBodyStartTime;
    public long requestBodyEndTime;
    public long responseStartTime;
    public long responseHeadersEndTime;
    public long responseBodyStartTime;
    public long responseEndTime;
    public long connectionReleasedTime;
    public long callEndTime;
    /**
     * Private with only a setter, yet Gson reads fields directly, so it still shows in the report,
     * where the tests expect OkHttp3.
     */
    private String requestType;

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
}
