/*
 * Collects statistics for each push-to-talk call and turns finished calls into an XML report.
 * Callers send events through writeToRawLogger. A PTT or page event opens a call summary, and
 * timing events add millisecond offsets from that start. The call-end event adds device, network
 * and account details, then moves the summary into a queue of completed calls. buildCallReport
 * later empties that queue, using a metadata table keyed by op-code name to decide, per log mode,
 * whether each item is written and whether its value becomes element text or an attribute.
 */
package com.motorola.ptt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.telephony.TelephonyManager;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenServiceStateTracker;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TimeZone;

/**
 * Holds at most one open call in mCallSummary, which is null when no call is open, and keeps
 * finished calls in mCallSummaryList.
 */
public class StatisticsLogger {
    private static final String LOG_TAG = "StatLogger";

    private static final String NAMESPACE = "http://ptt.example/omega";
    private static final String ELEMENT_NAME = "STATISTICS_LOGGING";

    private static final boolean DEFAULT_STAT_LOGGING_ON = true;

    private static final String CALL_INSTANCE_NAME = "CALL_INSTANCE";

    private static StatisticsLogger sInstance;
    /**
     * Static, but each construction assigns it, so it holds the context given to the most recently
     * built instance.
     */
    private static Context mContext;

    /**
     * Each constant's name() is both the XML tag written for its items and the key looked up in
     * mCallSummaryMeta.
     */
    public enum OpCode {
        SerialNum, LocalUsr, RemoteUsr, Role, PcPtt, GcPtt, TPermit, LPermit, TInhibit, LInhibit, ReKey, CallEnd,
        GcPage, PcPage, NetType, SimPlmn, NetPlmn, TermReason, TermCode, SvrAddr, Model, Manuf, RecType, GrpId, 
        Carrier, OsType, OsVer, AppVer };

    /**
     * Ordinals index TableData.logMode, and DISABLED is last, so that array holds exactly the
     * three active modes.
     */
    public enum LogMode {CONDENSED, EXPANDED, VERBOSE, DISABLED }
    
    public enum OsType { ANDROID, IOS, BLACKBERRY };
    
    /**
     * Set true for PcPtt or PcPage starts; at call end it chooses RemoteUsr with RecType PC
     * instead of GrpId with RecType GC.
     */
    private boolean mIsPrivateCall;
    /**
     * True when the call began with PcPtt or GcPtt and false when it began with a page; it picks
     * Role and which audio slot becomes the serial number.
     */
    private boolean mIsMoCall;
    private LogMode mLogMode;
    /**
     * The argument of the starting event, written at call end as RemoteUsr or GrpId.
     */
    private String mRemoteId;
    private String mMyUfmi;
    /**
     * Wall-clock start of the open call that delta-time items subtract; for example, a start at
     * 1000 and a TPermit at 1350 give "350".
     */
    private long mLogStartTimeMillis;
    /**
     * Stays null if the package lookup fails, and the report then writes the text "null" for
     * AppVer.
     */
    private String mAppVersion;

    private final String ROLE_ORIGINATOR = "ORIGINATOR";
    private final String ROLE_TARGET = "TARGET";
    
    /**
     * Attribute names used when a metadata entry writes its value as an attribute: dt for
     * millisecond offsets and at for formatted timestamps.
     */
    private final String DELTA_TIME = "dt";
    private final String ABSOLUTE_TIME = "at";
    private final String RECORD_VER_NAME = "RecVer";
    private final String RECORD_VER = "1.0";

    /**
     * Used only inside the synchronized writeToRawLogger, which matters because SimpleDateFormat
     * keeps mutable state.
     */
    private SimpleDateFormat mDateFormat;
    
    /**
     * Items of the open call in insertion order, which is also their order in the report.
     */
    private LinkedList<LogItem> mCallSummary;
    
    /**
     * One report entry: the op-code name as its tag and the raw string value.
     */
    private class LogItem {
        private String tag;
        private String content;
        
        private LogItem(OpCode op, String contentInput) {
            tag = op.name();
            content = contentInput;
        }
    }

    private class TableData {
        /**
         * Sized DISABLED.ordinal(), that is three slots for CONDENSED, EXPANDED and VERBOSE;
         * buildCallReport never indexes it with DISABLED.
         */
        private boolean[] logMode = new boolean[LogMode.DISABLED.ordinal()];
        private String attribute;
        
        /**
         * A null attr makes the value element text; otherwise the value goes into that attribute
         * of an empty element.
         */
        private TableData(boolean condensed, boolean expanded, boolean verbose, String attr) {
            logMode[LogMode.VERBOSE.ordinal()] = verbose;
            logMode[LogMode.EXPANDED.ordinal()] = expanded;
            logMode[LogMode.CONDENSED.ordinal()] = condensed;
            attribute = attr;
        }
    }

    /**
     * Every op-code has an entry, and every entry is enabled only for EXPANDED, so a report built
     * in CONDENSED or VERBOSE mode holds empty CALL_INSTANCE elements.
     */
    private final HashMap<String,TableData> mCallSummaryMeta = new HashMap<String,TableData> () {{ 
            put(OpCode.SerialNum.name(),   new TableData(false, true, false, null)); 
            put(OpCode.LocalUsr.name(),    new TableData(false, true, false, null)); 
            put(OpCode.RemoteUsr.name(),   new TableData(false, true, false, null)); 
            put(OpCode.Role.name(),        new TableData(false, true, false, null)); 
            put(OpCode.PcPtt.name(),       new TableData(false, true, false, ABSOLUTE_TIME)); 
            put(OpCode.GcPtt.name(),       new TableData(false, true, false, ABSOLUTE_TIME)); 
            put(OpCode.TPermit.name(),     new TableData(false, true, false, DELTA_TIME)); 
            put(OpCode.LPermit.name(),     new TableData(false, true, false, DELTA_TIME)); 
            put(OpCode.TInhibit.name(),    new TableData(false, true, false, DELTA_TIME)); 
            put(OpCode.LInhibit.name(),    new TableData(false, true, false, DELTA_TIME)); 
            put(OpCode.ReKey.name(),       new TableData(false, true, false, DELTA_TIME)); 
            put(OpCode.CallEnd.name(),     new TableData(false, true, false, DELTA_TIME)); 
            put(OpCode.GcPage.name(),      new TableData(false, true, false, ABSOLUTE_TIME)); 
            put(OpCode.PcPage.name(),      new TableData(false, true, false, ABSOLUTE_TIME)); 
            put(OpCode.NetType.name(),     new TableData(false, true, false, null)); 
            put(OpCode.Carrier.name(),     new TableData(false, true, false, null));
            put(OpCode.SimPlmn.name(),     new TableData(false, true, false, null));
            put(OpCode.NetPlmn.name(),     new TableData(false, true, false, null));
            put(OpCode.TermReason.name(),  new TableData(false, true, false, null));
            put(OpCode.TermCode.name(),    new TableData(false, true, false, null));
            put(OpCode.SvrAddr.name(),     new TableData(false, true, false, null)); 
            put(OpCode.Model.name(),       new TableData(false, true, false, null));
            put(OpCode.Manuf.name(),       new TableData(false, true, false, null));
            put(OpCode.AppVer.name(),      new TableData(false, true, false, null));
            put(OpCode.GrpId.name(),       new TableData(false, true, false, null));
            put(OpCode.OsVer.name(),       new TableData(false, true, false, null));
            put(OpCode.OsType.name(),      new TableData(false, true, false, null));
            put(OpCode.RecType.name(),     new TableData(false, true, false, null));         
        }
    };
    
    /**
     * Completed summaries waiting for the next report. It is guarded by its own monitor, so
     * buildCallReport can empty it without taking the instance lock that writeToRawLogger holds.
     */
    private final LinkedList<LinkedList> mCallSummaryList = new LinkedList<LinkedList>();

    /**
     * Registers itself as the shared instance and reads the local user id from the NDM_CONFIG
     * preferences, empty if unset. It starts in DISABLED, so events are ignored until setLogMode
     * sets another mode.
     */
    public StatisticsLogger(Context context) {
        mContext = context;
        sInstance = this;
        PreferenceManager.getDefaultSharedPreferences(mContext);

        SharedPreferences ndmConfig = mContext.getSharedPreferences("NDM_CONFIG", 0);
        mMyUfmi = ndmConfig.getString("ownUfmi", "");

        // The ZZZ pattern adds the zone offset, so each absolute timestamp shows which zone it was
        // written in.
        mDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS ZZZ");
        
        mIsMoCall = false;
        mIsPrivateCall = false;
        mLogStartTimeMillis = 0;
        mLogMode = LogMode.DISABLED;
        try {
            mAppVersion =  mContext.getPackageManager().getPackageInfo(
                            mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Can't locate app's own package name, do nothing
        }
        OLog.v(LOG_TAG, "StatisticsLogger Constructed");
    }

    public void setLogMode(LogMode mode) {
        mLogMode = mode;
    }
    
    public LogMode getLogMode() {
        return mLogMode;
    }
    
    /**
     * Synchronized so events from different threads cannot interleave their changes to the open
     * call. Start events take effect only when no call is open; the other handled events need an
     * open call and are dropped otherwise.
     */
    public synchronized void writeToRawLogger(OpCode op, String arg) {
        
        if (mLogMode != LogMode.DISABLED) {
            // One clock read feeds both the text timestamp and the millisecond value, so for start
            // events the two describe the same moment.
            Date date = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
            String rightNow = mDateFormat.format(date);
            long currTimeMillis = date.getTime();
            
            switch (op) {
            // A serial number can be attached only while a call is open.
            case SerialNum:
                if (mCallSummary != null) {
                    mCallSummary.add(new LogItem(op,arg));
                }
                break;

            case PcPtt:
            case GcPtt:
                // startLoggingCall returns false when a call is already open, so a second PTT or
                // page during a call is ignored and the first start time is kept.
                if (startLoggingCall()) {
                    mLogStartTimeMillis = currTimeMillis;
                    if (op == OpCode.PcPtt) mIsPrivateCall = true;
                    else mIsPrivateCall = false;
                    mCallSummary.add(new LogItem(op,rightNow));
                    mIsMoCall = true;
                    mRemoteId = arg;
                }
                break;

            // Offsets are measured from the start event; for example, an LInhibit 2.5 s after a
            // GcPtt is logged as 2500.
            case TPermit:
            case LPermit:
            case TInhibit:
            case LInhibit:
            case ReKey:
                if (mCallSummary != null) {
                    long deltaTimeMillis = currTimeMillis - mLogStartTimeMillis;
                    mCallSummary.add(new LogItem(op, String.valueOf(deltaTimeMillis)));
                }
                break;
                
            // Pages open a call on the receiving side, and the false mIsMoCall later selects Role
            // TARGET and the receive slot.
            case PcPage:
            case GcPage:
                if (startLoggingCall()) {
                    mLogStartTimeMillis = currTimeMillis;
                    if (op == OpCode.PcPage) mIsPrivateCall = true;
                    else mIsPrivateCall = false;
                    mCallSummary.add(new LogItem(op,rightNow));
                    mIsMoCall = false;
                    mRemoteId = arg;                    
                }
                break;

            // Closes the call by adding the duration and then each descriptive field; all of them
            // must be added before endLoggingCall hands the list to the completed queue.
            case CallEnd:
                if (mCallSummary != null) {
                    
                    long deltaTimeMillis = currTimeMillis - mLogStartTimeMillis;
                    mCallSummary.add(new LogItem(op, String.valueOf(deltaTimeMillis)));
                
                    mCallSummary.add(new LogItem(OpCode.LocalUsr, mMyUfmi));
                    if (mIsPrivateCall) {
                        mCallSummary.add(new LogItem(OpCode.RemoteUsr, mRemoteId));
                        mCallSummary.add(new LogItem(OpCode.RecType, "PC"));
                    } else {
                        mCallSummary.add(new LogItem(OpCode.GrpId, mRemoteId));
                        mCallSummary.add(new LogItem(OpCode.RecType, "GC"));
                    }
                    // Originator calls use the initial transmit slot as the serial number, and
                    // target calls use the initial receive slot.
                    String callId;
                    if (mIsMoCall) {
                        callId = String.valueOf(MDTAudioSystem.getInstance().getInitialTxSlot());
                        mCallSummary.add(new LogItem(OpCode.Role, ROLE_ORIGINATOR));
                    } else {
                        callId = String.valueOf(MDTAudioSystem.getInstance().getInitialRxSlot());
                        mCallSummary.add(new LogItem(OpCode.Role, ROLE_TARGET));
                    }
                    mCallSummary.add(new LogItem(OpCode.SerialNum, callId));
                    
                    // arg must contain a colon: "R:7" gives TermReason R and TermCode 7, and any
                    // further parts are ignored. With no colon, reading termStr[1] throws
                    // ArrayIndexOutOfBoundsException and the call stays open.
                    String[] termStr = arg.split(":");
                    mCallSummary.add(new LogItem(OpCode.TermReason, termStr[0]));
                    mCallSummary.add(new LogItem(OpCode.TermCode, termStr[1]));

                    String connType = MainApp.getInstance().ipDispatch.getIpDispatchNetworkDescription();
                    mCallSummary.add(new LogItem (OpCode.NetType, connType));
                    // Carrier and PLMN fields come from TelephonyManager and are skipped when the
                    // dispatch link is described as Wi-Fi.
                    if (!IdenServiceStateTracker.NetworkType.NET_WIFI.name().equals(connType)) {
                        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                        mCallSummary.add(new LogItem (OpCode.Carrier, tm.getNetworkOperatorName()));
                        mCallSummary.add(new LogItem (OpCode.NetPlmn, tm.getNetworkOperator()));
                        mCallSummary.add(new LogItem (OpCode.SimPlmn, tm.getSimOperator()));                   
                    }
                    
                    mCallSummary.add(new LogItem (OpCode.AppVer, mAppVersion));
                    mCallSummary.add(new LogItem (OpCode.SvrAddr, NdmAccount.getCurrentNdmAccount().getServer()));
                    mCallSummary.add(new LogItem (OpCode.Model, DeviceProfile.getModel()));
                    mCallSummary.add(new LogItem (OpCode.Manuf, DeviceProfile.getManufacturer()));
                    mCallSummary.add(new LogItem (OpCode.OsType, OsType.ANDROID.name()));
                    mCallSummary.add(new LogItem (OpCode.OsVer, String.valueOf(Build.VERSION.RELEASE)));
                    
                    // Queues the finished list and clears mCallSummary, so the next PTT or page
                    // can open a new call.
                    endLoggingCall();    
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Returns the most recently constructed logger, or null if none has been built yet.
     */
    public static StatisticsLogger getInstance() {
        return sInstance;
    }

    /**
     * Opens a call by creating an empty summary and returns true only if it created one.
     */
    public boolean startLoggingCall() {
        boolean newLogStarted = true;
        if (mCallSummary == null) {
            mCallSummary = new LinkedList<LogItem>();
        } else {
            newLogStarted = false;
        }
        return newLogStarted;
    }

    /**
     * Adds the open summary to the completed queue under the list lock, then clears it; returns
     * false if no call was open.
     */
    public boolean endLoggingCall() {
        boolean logEnded = true;
        if (mCallSummary != null) {
            synchronized (mCallSummaryList) {
                mCallSummaryList.add(mCallSummary);
            }
            mCallSummary = null;
        } else {
            logEnded = false;
        }
        return logEnded;
    }
    
    /**
     * Behaves the same as buildCallReport, including emptying the completed queue.
     */
    public String getCallReport() {
        return buildCallReport();
    }

    /**
     * Moves every completed call into one XML string, so each call is reported once; a second call
     * right after returns only the empty wrapper element. RecVer is written once, and only when at
     * least one call is queued.
     */
    public String buildCallReport() {
        StringBuilder str = new StringBuilder();
        str.append("<" + ELEMENT_NAME);
        str.append(" xmlns='"+NAMESPACE+"'>");


        // Read once so that a concurrent setLogMode cannot change the filtering partway through
        // the report.
        final LogMode mode = mLogMode;
        if (mode != LogMode.DISABLED) {
            synchronized (mCallSummaryList) {
                if(!mCallSummaryList.isEmpty()) {
                    str.append("<"+RECORD_VER_NAME+">"+RECORD_VER+"</"+RECORD_VER_NAME+">");
                }
            
                while(!mCallSummaryList.isEmpty()) {  // one record per logged call
                    LinkedList<LogItem> callSummary = mCallSummaryList.removeFirst();
                    str.append("<"+CALL_INSTANCE_NAME+">");
                    
                    while(!callSummary.isEmpty()) {  // Loops over below for each sub-tag
                        LogItem logItem = callSummary.removeFirst();
                        TableData tabledata = mCallSummaryMeta.get(logItem.tag);
    
                        // An item is written only if its metadata enables it for the current mode,
                        // and its content is HTML-escaped.
                        if( tabledata != null && tabledata.logMode[mode.ordinal()]) {
                            if(tabledata.attribute == null) {
                                str.append("<"+ logItem.tag+">"+TextUtils.htmlEncode(String.valueOf(logItem.content))+"</" + logItem.tag + ">");
                            } else {
                                // Timing items become empty elements such as <TPermit dt="350"/>.
                                str.append("<"+ logItem.tag+" " + tabledata.attribute + "=\"" + TextUtils.htmlEncode(String.valueOf(logItem.content)) + "\"/>");
                            }
                        } /* else tag is not in meta table, so ignore the tag */
                    }
                    str.append("</"+CALL_INSTANCE_NAME+">");
                }
            } // end synchronize()
        }
        str.append("</" + ELEMENT_NAME + ">");
        
        return str.toString();
    }
   
}
