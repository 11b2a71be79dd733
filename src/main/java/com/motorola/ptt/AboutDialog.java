/*
 * Builds the about dialog and supplies a few values for it. create inflates the about layout and
 * fills in three parts: a version line formatted from a string resource with the installed
 * package's version name, a legal note, and the full text of the raw open source license resource.
 * It then wraps the view in an AlertDialog with an OK button. The remaining helpers return this
 * device's dispatch id and the currently joined talkgroup number, showing a no-affiliation string
 * when that number is 0.
 */
package com.motorola.ptt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.motorola.ptt.util.PttUtils;

import java.io.InputStream;
import java.util.Scanner;

public class AboutDialog {
    final private String TAG = "AboutDialog";
    Context mContext;

    public AboutDialog(Context context) {
        mContext = context;
    }

    /**
     * Builds and returns the about dialog.
     */
    public AlertDialog create() {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        View about = inflater.inflate(R.layout.about_dialog, null);

        // Version
        TextView version = (TextView) about.findViewById(R.id.version);
        String text = mContext.getResources().getString(R.string.app_about_msg);
        // The format string gets the value from getAppVersionName, which is an empty string when
        // the package lookup fails.
        text = String.format(text, getAppVersionName());
        version.setText(text);

        // Open Source SW Licenses
        TextView ossHeadingText = (TextView) about.findViewById(R.id.oss_licenses_legal_note);
        text = mContext.getResources().getString(R.string.oss_license_legal_note_text);
        ossHeadingText.setText(text);

        TextView ossText = (TextView) about.findViewById(R.id.oss_licenses);
        InputStream inputStream = mContext.getResources().openRawResource(R.raw.oss);
        Scanner scanner = new Scanner(inputStream, "UTF-8");
        try {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // resource as one token instead of splitting it on whitespace.
            text = scanner.useDelimiter("\\A").next();
        } finally {
            // Closing the Scanner also closes the raw resource stream it wraps.
            scanner.close();
        }
        ossText.setText(text);


        return new AlertDialog.Builder(mContext)
            .setIcon(R.drawable.ccr_ic_launcher_mlink)
            .setTitle(R.string.app_about_title)
            .setView(about)
            .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                // Left empty because AlertDialog buttons already dismiss the dialog after their
                // listener runs.
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            })
            .create();
    }

    protected String getAppVersionName() {
        String appVersionName = "";
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0);
            appVersionName = pi.versionName;
        }
        catch(PackageManager.NameNotFoundException e){}
        return appVersionName;
    }

    protected String getMyAddress() {
        return MainApp.getInstance().ipDispatch.getDispatchId();
    }

    protected String getMyGroup() {
        int tgId = PttUtils.getCurrentJoinedTgId();
        String talkgroup = Integer.toString(tgId);

        // 0 means no talkgroup is joined, so the label text replaces the number "0".
        if (tgId == 0) {
            talkgroup = mContext.getResources().getString(R.string.no_tg_affiliation);
        }

        return talkgroup;
    }
}
