/*
 * Base activity that never shows a window of its own and only routes a send request on to other
 * activities. onCreate first checks that PTX is ready, then reads the target and URI extras.
 * startTargetSelector settles on a target, or opens TargetSelector to get one. startContentApp
 * then makes sure there is content before startPushToSend hands the launching intent on to
 * PushToSend. Subclasses change the flow through prepareCreate, finishCreate, selectContent and
 * loadContent, and results from sub-activities come back through onActivityResult.
 */
package com.motorola.ptt.ptx.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;

public abstract class PTXEntry extends Activity {
    private static final boolean LOCAL_LOGD = true;

    private static final boolean DBG = false;

    private static final String TAG = "PTXEntry";

    protected static final int SELECT_TARGET_CODE = 1;

    protected static final int SELECT_CONTENT_CODE = 2;

    protected static final int SELECT_CONTENT_CONTACT = 3;

    protected static final int SELECT_CONTENT_IMAGE = 4;

    protected static final int INVALID_TARGET_CODE = -1;

    protected static final int DIALOG_GUIDE_LOCATION_SETTING_ID = 1;

    protected static final int DIALOG_REQUEST_LOCATION_ID = 2;

    protected static final int DIALOG_WIFI_NOT_ALLOW_ID = 3;

    protected String target = null;

    protected String uri = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three checks must pass, or the activity shows a short toast and finishes before any
        // subclass hook runs.
        if (PTXApp.getInstance() == null || !MainApp.getInstance().isAttached() || !PTXApp.sPtxReady) {
            OLog.e(TAG, "PTX is not ready !!");
            OLog.e(TAG, "PTXApp null : " +(PTXApp.getInstance() == null));
            OLog.e(TAG, "Ndm Attached : " + MainApp.getInstance().isAttached());
            OLog.e(TAG, "PTx Ready : " + PTXApp.sPtxReady);
            Toast.makeText(this, R.string.service_not_available, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // If this subclass hook returns false, the activity finishes before the extras are read.
        boolean res = prepareCreate();
        if (!res) {
            OLog.e(TAG, "fail to prepare ptx");
            finish();
            return;
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The target is always replaced by the extra, even with null, but the URI extra is
            // used only when uri was not already set, for example by prepareCreate.
            target = extras.getString("motorola.intent.extra.PTX_TARGET");

            if (uri == null) {
                uri = extras.getString("motorola.intent.extra.PTX_URI");
            }

            setIntent(intent);
        }

        setVisible(false);

        finishCreate();
    }

    public boolean prepareCreate() {
        return true;
    }

    public void finishCreate() {
        startTargetSelector();
    }

    /**
     * The default false makes startContentApp finish the activity when no URI was supplied.
     */
    public boolean selectContent() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void startTargetSelector() {
        PTXApp app = PTXApp.getInstance();
        String dispatchTarget = getIntent().getStringExtra("dispatchNumber");
        // The target is chosen in this order: the PTX_TARGET extra, then the "dispatchNumber"
        // extra, then app.getCurrentPTT(). For example, with no PTX_TARGET but a dispatchNumber
        // present, that number is used and the selector is skipped.
        if (target == null) {
            if (dispatchTarget != null) {
                target = dispatchTarget;
            } else {
                target = app.getCurrentPTT();
            }
        }

        if (target != null) {
            startContentApp();
        } else {
            log("start Target selector");
            // The selector intent copies the action and MIME type of the launching intent, and its
            // reply comes back under SELECT_TARGET_CODE.
            Intent intent = new Intent(getIntent().getAction());
            intent.setClassName(this, TargetSelector.class.getName());
            intent.setType(getIntent().getType());
            startActivityForResult(intent, SELECT_TARGET_CODE);
        }
    }

    private void startContentApp() {
        if (uri != null) {
            startPushToSend();
        } else {
            // If selectContent returns false, the activity finishes. If it returns true and set
            // uri at once, the content is sent. If it returns true with uri still null, the
            // activity stays open and waits, for example for a SELECT_CONTENT_CODE result.
            boolean res = selectContent();
            if (!res) {
                finish();
            } else if (uri != null) {
                startPushToSend();
            }
        }
    }

    public boolean loadContent(Intent intent) {
        return true;
    }

    protected void startPushToSend() {
        log("start PTX target : " + target + " uri : " + uri);
        // The launching intent is reused, so its action, type and other extras go on to
        // PushToSend; the two puts below replace any earlier values.
        Intent intent = getIntent();

        intent.putExtra("motorola.intent.extra.PTX_URI", uri);
        intent.putExtra("motorola.intent.extra.PTX_TARGET", target);

        boolean res = loadContent(intent);

        // When loadContent rejects the intent, the activity neither forwards it nor finishes.
        if (res == true) {
            intent.setClassName(this, PushToSend.class.getName());
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed sub-activity ends the whole flow.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }

        if (requestCode == SELECT_TARGET_CODE) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                // If the reply has no target extra, the target set earlier is kept.
                target = extras.getString("motorola.intent.extra.PTX_TARGET");
            }

            startContentApp();
        } else if (requestCode == SELECT_CONTENT_CODE) {
            // If the result has no data or URI, uri keeps its earlier value.
            if (data != null) {
                Uri tmpUri = data.getData();
                if (tmpUri != null) {
                    uri = tmpUri.toString();
                }
            }
            startPushToSend();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log("PTX exit");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        log("new intent arrive, action : " + intent.getAction());

        // A repeat launch restarts the flow in a new instance. setFlags replaces all the intent's
        // flags, and NEW_TASK is needed because the start goes through the application context.
        finish();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);
    }

    protected static void log(String msg) {
    }
}
