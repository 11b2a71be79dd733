package com.motorola.ptt.frameworks.dispatch.internal.ndm;

/**
 * The configuration handed to NdmClient.connect: the downloaded service configuration (as text),
 * the attach parameters and the account. The account fields stay empty without an account.
 */
public class NdmConfigData {
    public String regRenewalBaseTimer;
    public String regRenewalSpreadTimer;
    public String regRetryBaseTimer;
    public String regRetrySpreadTimer;
    public String reconnBaseTimer;
    public String reconnSpreadTimer;

    public String asp1IpAddr;
    public String asp1Port;
    public String asp2IpAddr;
    public String asp2Port;
    public String ttsVoiceUri;
    public String ttsVoiceFontUri;
    public String pbUri;
    public String pwdUri;
    public String egcAvail;
    public String dmPort;

    public int talkgroupId;
    public boolean isTalkgroupSilent;
    /** A ConnectivityManager.TYPE_* value. */
    public int ranType;
    public boolean forceFullReg;

    public String username = "";
    public String passwd = "";
    public String buid = "";
    public String domain = "";
}
