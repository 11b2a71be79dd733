/*
 * Shows a software-upgrade message in a dialog and finishes the activity once that dialog goes
 * away. Each resume rebuilds the dialog from the current intent's extras. The HTML text is loaded
 * into a WebView, and the action string picks the title, whether there is an OK button and whether
 * the dialog can be cancelled. A shared-preference listener, registered in onCreate and removed in
 * onDestroy, closes the screen when the forced-upgrade instruction preference no longer holds a
 * value.
 */
package com.motorola.ptt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;

public class UpgradeActivity extends SherlockActivity implements DialogInterface.OnDismissListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private AlertDialog mAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Bundle bundle = getIntent().getExtras();
        // The action is expected to be INFO, WARN or FORCE_UPGRADE, and any other non-null value
        // gives a dialog with only the icon.
        String fromEntries = bundle.getString("sw_upgrade_instruction");
        String fromValues = bundle.getString("sw_upgrade_action");
        WebView webView = new WebView(this);
        webView.loadData(fromEntries, "text/html", null);
        AlertDialog.Builder builder = new AlertDialog.Builder(UpgradeActivity.this);
        builder.setIcon(R.drawable.ccr_ic_launcher_mlink);
        if (fromValues.equals("INFO")) {
            builder.setView(webView).setPositiveButton(R.string.ok_label, null);
            builder.setTitle(R.string.notif_sw_update_info_title);
            // Opening the info message also clears its notification.
            NotificationBoss.getInstance().cancel(NotificationBoss.NotificationType.SW_UPDATE_INFO);
        } else if (fromValues.equals("WARN")) {
            builder.setView(webView).setPositiveButton(R.string.ok_label, null);
            builder.setTitle(R.string.notif_sw_update_warn_title);
        } else if (fromValues.equals("FORCE_UPGRADE")) {
            builder.setView(webView).setTitle(R.string.notif_sw_update_warn_title);
            // A forced upgrade has no button and cannot be cancelled, so it stays up until the
            // preference listener below closes it.
            builder.setCancelable(false);
        }
        if (mAlertDialog != null) {
            // Detaching the listener first keeps the replaced dialog's dismissal from finishing
            // the activity.
            mAlertDialog.setOnDismissListener(null);
            mAlertDialog.dismiss();
        }
        mAlertDialog = builder.create();
        mAlertDialog.setOnDismissListener(this);
        mAlertDialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Update intent, so internal getIntent will work properly!
        setIntent(intent);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal, including the OK button, ends the activity.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("preference_sw_update_force_instruction")) {
            String instruction = PreferenceManager.getDefaultSharedPreferences(this).getString(
                    "preference_sw_update_force_instruction", null);
            // A null value means the preference no longer holds a string, and only then is the
            // dialog closed and the activity finished.
            if (instruction == null && mAlertDialog != null) {
                mAlertDialog.dismiss();
                finish();
            }
        }
    }
}
