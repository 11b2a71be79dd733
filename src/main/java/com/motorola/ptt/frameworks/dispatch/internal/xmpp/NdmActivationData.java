/*
 * Holds the result of an activation as plain public fields, either given directly or copied from a
 * parsed ActivateResultIq, with an error code that starts as NONE.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

public class NdmActivationData {

    public static enum ErrorCode {
        NONE, NOT_AUTHORIZED, RESOURCES_NOT_AVAILBLE, UNKNOWN
    }

    /**
     * The field initializer runs under both constructors, so errorCode is NONE unless a caller
     * sets it afterwards.
     */
    public ErrorCode errorCode = ErrorCode.NONE;

    public String username;
    public String password;
    public String buid;
    public String server;
    public String lease;

    public NdmActivationData(String username, String password, String buid, String server,
            String lease) {
        super();
        this.username = username;
        this.password = password;
        this.buid = buid;
        this.server = server;
        this.lease = lease;
    }

    /**
     * Copies the five string fields from the parsed reply; any field absent from that reply
     * arrives here as null.
     */
    public NdmActivationData(ActivateResultIq activateResultIq) {
        this.username = activateResultIq.username;
        this.password = activateResultIq.password;
        this.buid = activateResultIq.buid;
        this.server = activateResultIq.server;
        this.lease = activateResultIq.lease;
    }

    @Override
    public String toString() {
        return "errorCode=" + errorCode + ", username=" + username + ", password=" + password
                + "buid=" + buid
                + ", server=" + server + ", lease=" + lease;
    }

}
