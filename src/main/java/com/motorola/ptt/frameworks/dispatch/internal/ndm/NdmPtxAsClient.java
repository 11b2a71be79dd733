package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.content.Context;
import android.net.Uri;

import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Downloads the service configuration from the PTX application server of the account (the server
 * the user typed, "host" or "host:port", https unless given), stores it in NDM_CONFIG and tells
 * NdmRil the outcome: EVENT_CFG_DOWNLOADED when the server answers SRVC_CFG_SUCCESS,
 * EVENT_CFG_FAILED_AUTHENTICATION for any other answer, EVENT_CFG_FAILED_NETWORK_ERROR when no
 * answer could be read. Only a successful download is stored.
 */
public class NdmPtxAsClient implements Runnable {
    private static final String TAG = "NdmPtxAsClient-Omega";

    private static final String SERVER_PROTOCOL = "https://";
    private static final String SVC_CFG_PATH = "/ptxas/svccfg";
    private static final String SVC_CFG_SUCCESS = "SRVC_CFG_SUCCESS";

    private Context mContext;
    private NdmRil mRil;
    // true for a download that precedes the first registration, false for a version refresh
    private boolean mIsInitialDownload;
    private volatile NdmClientGetSvcCfg mCfg;
    private volatile boolean mClosed;
    private volatile boolean mNotifyWhenClosed;

    public NdmPtxAsClient(Context context, NdmRil ril, boolean isInitialDownload) {
        mContext = context;
        mRil = ril;
        mIsInitialDownload = isInitialDownload;
    }

    @Override
    public void run() {
        NdmSettings settings = NdmSettings.getInstance(mContext);
        String server = settings.getString(4);
        if (!server.startsWith("http://") && !server.startsWith("https://")) {
            server = SERVER_PROTOCOL + server;
        }
        Uri url = Uri.parse(server).buildUpon().path(SVC_CFG_PATH)
                .appendQueryParameter("username", settings.getString(1))
                .appendQueryParameter("password", settings.getString(2))
                .appendQueryParameter("buid", settings.getString(3))
                .build();
        OLog.d(TAG, "run, initial=" + mIsInitialDownload + ", host=" + url.getHost());

        int event;
        NdmClientGetSvcCfg cfg = null;
        try {
            cfg = new NdmClientGetSvcCfg(url.toString(), url.getHost(), mContext);
            mCfg = cfg;
            cfg.parse();
            if (SVC_CFG_SUCCESS.equals(cfg.getCfgDwldStatus())) {
                cfg.store();
                event = NdmRil.EVENT_CFG_DOWNLOADED;
            } else {
                OLog.w(TAG, "run, service config refused: " + cfg.getCfgDwldStatus());
                event = NdmRil.EVENT_CFG_FAILED_AUTHENTICATION;
            }
        } catch (Exception e) {
            OLog.e(TAG, "run, service config download failed", e);
            event = NdmRil.EVENT_CFG_FAILED_NETWORK_ERROR;
        } finally {
            if (cfg != null) {
                cfg.closeConnection();
            }
        }
        if (!mClosed || mNotifyWhenClosed) {
            mRil.mHandler.sendEmptyMessage(event);
        }
    }

    /** Closes a download in progress; its outcome reaches NdmRil only if notify is true. */
    public void ptxCloseConnection(boolean notify) {
        mNotifyWhenClosed = notify;
        mClosed = true;
        NdmClientGetSvcCfg cfg = mCfg;
        if (cfg != null) {
            cfg.closeConnection();
        }
    }
}
