/*
 * Lets the signed-in account holder change the account password on the server. Submit stays
 * disabled until all three fields hold text; on press the new password is checked locally, then a
 * background HttpThread posts the user, old password, buid and new password and reads a
 * three-digit status code from the reply. The thread reports back through onChangeComplete, which
 * moves the work to the main thread via mHandler to drop the progress dialog and show a toast. On
 * success the stored account gets the new password, the service re-attaches, and the activity
 * finishes. The screen closes at once if the feature is disabled or no account exists.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.HttpsUtils;

import java.io.IOException;
import java.util.regex.Pattern;

public class ChangePasswordActivity extends SherlockActivity {

    public static final String TAG = "ChangePasswordActivity";
    public static final String EXTRA_NEW_ACCOUNT_CHANGE_PASSWORD = "newAccount";

    private static final String OMEGA_SERVER_PROTOCOL = "https://";
    private static final String SERVER_PATH = "/chgpwd/chgpwd";

    private EditText mOld;
    private EditText mNew;
    private EditText mConfirm;
    private Button mCancel;
    private Button mSubmit;
    private ProgressDialog mProgressDialog = null;
    private Thread mThread;
    /**
     * Created during construction on the main thread, so runnables posted from HttpThread run on
     * the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Copied from the current account in onCreate; the thread reads them to build the request body
     * and URL.
     */
    private String mBuid = "";
    private String mServer = "";
    private String mName = "";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        if (!NdmAccount.getNdmEnabled()) {
            Toast.makeText(this, R.string.login_activity_loginfail_disabled,
                    Toast.LENGTH_LONG).show();
            finish();
        } else {
            NdmAccount ndmAccount = NdmAccount.getCurrentNdmAccount();
            if (ndmAccount == null) {
                finish();
            } else {
                mBuid = ndmAccount.getBuid();
                mServer = ndmAccount.getServer();
                mName = ndmAccount.getUser();

                setContentView(R.layout.change_password);

                mOld = (EditText) findViewById(R.id.old_password_edit);
                mOld.setTypeface(Typeface.DEFAULT);
                mOld.setTransformationMethod(new PasswordTransformationMethod());

                // For a freshly created account the old password is filled in from the stored
                // account, so the user only types the new one.
                if (getIntent().getBooleanExtra(EXTRA_NEW_ACCOUNT_CHANGE_PASSWORD,
                        false)) {
                    mOld.setText(ndmAccount.getPassword());
                }

                mNew = (EditText) findViewById(R.id.new_password_edit);
                mNew.setTypeface(Typeface.DEFAULT);
                mNew.setTransformationMethod(new PasswordTransformationMethod());

                mConfirm = (EditText) findViewById(R.id.confirm_password_edit);
                mConfirm.setTypeface(Typeface.DEFAULT);
                mConfirm.setTransformationMethod(new PasswordTransformationMethod());

                mSubmit = (Button) findViewById(R.id.ok_button);
                mCancel = (Button) findViewById(R.id.cancel_button);

                mOld.addTextChangedListener(mTextEditorWatcher);
                mNew.addTextChangedListener(mTextEditorWatcher);
                mConfirm.addTextChangedListener(mTextEditorWatcher);

                mCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                mSubmit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        changePassword();
                    }
                });

                // Runs once here so the button state matches any prefilled old password before the
                // user types.
                checkFields();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The account can disappear while the activity is in the background; the user is sent to
        // MainActivity in a new task and this screen closes.
        Account a = AccountHelper.getCurrentAccount(this);
        if (a == null) {
            OLog.d(TAG, "Account not found.");
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            finish();
        }
    }

    private void showWait() {
        // At most one progress dialog exists; a repeated call leaves the shown one in place.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog
                    .setMessage(getText(R.string.ui_activity_changing_password));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    /**
     * Also called from onDestroy so a running progress dialog does not outlive the activity.
     */
    protected void dismissWait() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
        mProgressDialog = null;
    }

    private void displayErrorDialog(int title, int msg) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View informationView = factory.inflate(
                R.layout.information_dialog, null);
        TextView dialogInformation = (TextView) informationView
                .findViewById(R.id.dialog_information);
        dialogInformation.setText(msg);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setView(informationView)
                .setPositiveButton(R.string.ok_label,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int i) {
                            }
                        }).show();
    }

    private void changePassword() {
        String old = mOld.getText().toString();

        String newpassword = mNew.getText().toString();

        String confirm = mConfirm.getText().toString();

        // Checks run in this order and stop at the first failure: same as old, confirmation
        // mismatch, length outside 8 to 30 inclusive, then any character outside the allowed
        // class.
        if (newpassword.equals(old)) {
            displayErrorDialog(R.string.new_password_equal_old_title,
                    R.string.new_password_equal_old);
        } else if (!newpassword.equals(confirm)) {
            displayErrorDialog(R.string.password_not_match_title,
                    R.string.password_not_match);
        } else if (newpassword.length() < 8 || newpassword.length() > 30) {
            displayErrorDialog(R.string.wrong_password_title,
                    R.string.wrong_password);
        } else {
            // The pattern finds any character that is not a letter, digit or one of the listed
            // punctuation marks; "abc12345" passes while "abc 1234" is rejected for its space.
            Pattern p = Pattern.compile("[^a-zA-Z0-9-_.]");
            if (p.matcher(newpassword).find()) {
                displayErrorDialog(R.string.wrong_password_title,
                        R.string.wrong_password);
            } else {
                showWait();
                mThread = new HttpThread(old, newpassword);
                mThread.start();
            }
        }
    }

    /**
     * Called from HttpThread; posting keeps all dialog, toast and finish calls on the main thread.
     * Only success closes the activity, so after a failure the user can edit and resubmit.
     */
    private void onChangeComplete(final boolean result, final int msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissWait();
                mThread = null;
                if (result) {
                    Toast.makeText(ChangePasswordActivity.this, msg,
                            Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(ChangePasswordActivity.this, msg,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissWait();
    }

    public class HttpThread extends Thread {
        String old_pass;
        String new_pass;

        public HttpThread(String _old_pass, String _new_pass) {
            old_pass = _old_pass;
            new_pass = _new_pass;
        }

        public void run() {
            String url = getServerUrl();
            // The body is the four values joined by semicolons: user, old password, buid, new
            // password.
            String postData = mName + ";" + old_pass + ";" + mBuid + ";"
                    + new_pass;
            byte[] data = postData.getBytes();
            byte[] resp = null;
            try {
                resp = HttpsUtils.httpConnection(ChangePasswordActivity.this, url,
                        data, 1, false, null, 0);
            } catch (IOException e) {
                OLog.e(TAG, "exception in http connection:" + e.getMessage());
                onChangeComplete(false, R.string.server_request_failure);
                return;
            }

            // The reply must hold at least the three status digits, otherwise it counts as a
            // failed request.
            if (resp == null || resp.length < 3) {
                OLog.e(TAG, "did not get a response from server");
                onChangeComplete(false, R.string.server_request_failure);
                return;
            }
            String resp_code = new String(resp, 0, 3);
            // If the first three characters do not parse as a number, code stays 200 and the reply
            // is reported as a server failure.
            int code = 200;
            try {
                code = Integer.valueOf(resp_code);
            } catch (Exception e) {
                ;
            }
            // 100 means the password was changed and 300 means the old password was wrong; every
            // other code is shown as a request failure.
            if (code == 100) {
                // store the new password in the current account
                String password = mNew.getText().toString();
                NdmAccount ndm = NdmAccount.getCurrentNdmAccount();
                if (ndm != null) {
                    ndm.setPassword(password);

                    AccountHelper.updateAccount(ChangePasswordActivity.this, password,
                            ndm.toString(), null);
                }

                onChangeComplete(true, R.string.password_changed);
                MainApp.getInstance().attach();
            } else if (code == 300) {
                onChangeComplete(false, R.string.wrong_old_password);
            } else {
                onChangeComplete(false, R.string.server_request_failure);
            }
        }

        private String getServerUrl() {
            if (!mServer.startsWith("http://") && !mServer.startsWith("https://")) {
                mServer = OMEGA_SERVER_PROTOCOL + mServer;
            }

            Uri.Builder builder = Uri.parse(mServer).buildUpon();
            builder.path(SERVER_PATH);

            return builder.build().toString();
        }
    }

    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            checkFields();
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Enables submit only when all three fields are non-empty; content rules are checked later in
     * changePassword.
     */
    private void checkFields() {
        if (TextUtils.isEmpty(mOld.getText().toString())
                || TextUtils.isEmpty(mNew.getText().toString())
                || TextUtils.isEmpty(mConfirm.getText().toString())) {
            mSubmit.setEnabled(false);
        } else {
            mSubmit.setEnabled(true);
        }
    }
}
