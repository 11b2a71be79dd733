/*
 * Runs the login and account screen for an Android account authenticator: it collects user name,
 * password, BUID and server, saves them as the app's single account, attaches the IP dispatch
 * service and then waits for a service-state event or a 40-second timeout. The registered mHandler
 * sends both kinds of event to onAuthenticationResult. On success it hands the account result back
 * and opens MainActivity. On failure it detaches, removes a freshly created account and saves the
 * attempt state through MainApp. onCreateHelper picks one of three modes (new account, view or
 * edit, auto-login), and the edit and login-in-progress flags survive recreation. When
 * subscription mode is on, onResume builds a billing screen instead; once IabHelper has queried or
 * bought the subscription, a worker thread fetches credentials and calls handleLogin.
 */
package com.motorola.ptt.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.ActionBarSherlock;
import com.motorola.ptt.ChangePasswordActivity;
import com.motorola.ptt.HelpActivity;
import com.motorola.ptt.LoggedOutActivity;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.R;
import com.motorola.ptt.WelcomeActivity;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.subscription.IabHelper;
import com.motorola.ptt.subscription.IabResult;
import com.motorola.ptt.subscription.Inventory;
import com.motorola.ptt.subscription.Purchase;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

/**
 * Subclassing AccountAuthenticatorActivity lets setAccountAuthenticatorResult pass the result
 * bundle back to the AccountManager caller when this activity finishes.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {
   private static final String TAG = "AuthenticatorActivity";

   /**
    * These three states are saved through saveLoginAttemptState and read back from
    * "preference_login_attempt_status" with a default of 1, OOS_OR_TIMEOUT. WRONG_CREDENTIAL
    * blocks the back key and the Cancel button.
    */
   public static final int LOGIN_ATTEMPT_STATE_SUCCESS = 0;
   public static final int LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT = 1;
   public static final int LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL = 2;
   /**
    * Boolean intent extra. When true, the form opens editable and handleSubmit runs at once if a
    * network is connected.
    */
   public static final String EXTRA_AUTO_LOGIN = "EXTRA_AUTO_LOGIN";

   /**
    * mAuthtoken is set to the password in finishLogin. mAuthtokenType comes from the intent and
    * decides whether the token is put in the result.
    */
   private String mAuthtoken;
   private String mAuthtokenType;

   private AccountManager mAccountManager;
   /**
    * mBuid, mServer, mUsername and mPassword are the working credentials. They are filled from the
    * stored account, the intent, a stored link, the edit fields (in handleLogin) or the
    * subscription lookup.
    */
   private String mBuid;
   private String mServer;
   private EditText mBuidEdit;
   private EditText mServerEdit;
   private EditText mPasswordEdit;
   private EditText mUsernameEdit;
   private ProgressDialog mProgressDialog;
   private String mUsername;
   private String mPassword;

   /**
    * Last known outcome of a login attempt, one of the LOGIN_ATTEMPT_STATE_* values.
    */
   private int mLoginAttemptState;

   /**
    * True only when the intent gave no username and no login was in progress. It unlocks the
    * username field and makes a failed login remove the account it just created.
    */
   protected boolean mRequestNewAccount = false;
   private Boolean mConfirmCredentials = false;
   /**
    * Set when handleLogin attaches and cleared by onAuthenticationResult. It is kept in the saved
    * bundle so a recreated activity shows progress again instead of treating the screen as a new
    * account.
    */
   private boolean mLoginInProgress = false;
   private boolean mAutoLogin = false;
   /**
    * Tracks the last setEditTextEditable call, so a recreated activity reopens in edit mode.
    */
   private boolean mEditInProgress = false;

   private Button mLeftButton;
   private Button mRightButton;

   /**
    * Values parsed from a stored link by retrieveOmegaLinkAccountInfo. They are used only when all
    * four are non-null.
    */
   private String username = null;
   private String pwd = null;
   private String buid = null;
   private String svr = null;

   /**
    * Source of the DispatchServiceState events that decide whether a login succeeded.
    */
   private Dispatch mIpDispatch;

   /**
    * What codes for mHandler: a service-state change from mIpDispatch, or the delayed login
    * timeout.
    */
   private static final int SERVICE_STATE_CHANGED = 100;
   private static final int LOGIN_TIMEOUT = 101;

   /**
    * Compared with the first three digits of the SIM operator code in isSIMSupportedForSub.
    */
   private static final int MX_MCC = 334;

   /**
    * Last dialog opened by showAlert, kept so onResume can dismiss it before rebuilding the
    * subscription screen.
    */
   private AlertDialog mSubInfoDialog = null;

   /**
    * Wrapper whose setContentView is used to inflate the login layout in both modes.
    */
   ActionBarSherlock mSherlock = ActionBarSherlock.wrap(this);

   /**
    * Bundle keys for mEditInProgress and mLoginInProgress, written in onSaveInstanceState and read
    * in onCreate.
    */
   private static final String EDIT_IN_PROGRESS_BUNDLE_KEY = "edit_in_progress";
   private static final String LOGIN_IN_PROGRESS_BUNDLE_KEY = "in_login";

   /**
    * Reruns checkFields on every keystroke so the Save button follows the field contents.
    * enableEdit attaches it and disableEdit detaches it.
    */
   private final TextWatcher mTextEditorWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         checkFields();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
   };

   /**
    * Created as the activity is built, so messages are handled on the main thread where the UI can
    * be touched.
    */
   private Handler mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         switch (msg.what) {
            case SERVICE_STATE_CHANGED:
               // The AsyncResult carries the DispatchServiceState that was registered for in
               // onCreate.
               AsyncResult ar = (AsyncResult) msg.obj;
               if (ar == null) {
                  OLog.e(TAG, "handleMessage, AsynResult in Message was null");
                  break;
               }
               DispatchServiceState dss = (DispatchServiceState) ar.result;
               // States other than 0 and 1, and out-of-service with a reason other than 1, are
               // ignored here, so the 40-second timeout decides those cases.
               switch (dss.getState()) {
                  case 0: // in service
                     onAuthenticationResult(LOGIN_ATTEMPT_STATE_SUCCESS);
                     break;
                  case 1: // out of service
                     if (dss.getOutOfServiceReason() == 1) {
                        OLog.w(TAG, "handleMessage, out of service because of bad credentials");
                        // For a brand-new account, bad credentials are reported as OOS_OR_TIMEOUT.
                        // That keeps back and Cancel usable, which WRONG_CREDENTIAL would block.
                        if (mRequestNewAccount) {
                           onAuthenticationResult(LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT);
                        } else {
                           onAuthenticationResult(LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL);
                        }
                     }
                     break;
               }
               break;
            case LOGIN_TIMEOUT:
               // Arrives 40000 ms after the attach unless onAuthenticationResult removed it first.
               onAuthenticationResult(LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT);
               break;
         }
      }
   };

   @Override
   public void onCreate(Bundle icicle) {
      super.onCreate(icicle);
      // The flags must be restored before onCreateHelper reads them to choose the mode.
      if (icicle != null) // if recreating activity
      {
         mEditInProgress = icicle.getBoolean(EDIT_IN_PROGRESS_BUNDLE_KEY);
         mLoginInProgress = icicle.getBoolean(LOGIN_IN_PROGRESS_BUNDLE_KEY);
      }

      // With NDM disabled, the activity shows a toast and finishes without building a UI or
      // registering for events.
      if (NdmAccount.getNdmEnabled()) {
         SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
         String legalVersion = sp.getString("VERSION_LEGAL_INFO_ACCEPTED", null);
         // Until the legal info is accepted, the user is sent to MainActivity in a new task and
         // nothing is registered.
         if (legalVersion == null) {
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
         } else {
            mIpDispatch = MainApp.getInstance().getIpDispatch();
            // Paired with the unregister in onDestroy, which runs on every destroy so each
            // recreated instance registers only itself.
            mIpDispatch.registerForDispatchServiceStateChanged(mHandler, SERVICE_STATE_CHANGED, null);
            onCreateHelper(getIntent());
         }
      } else {
         Toast.makeText(this, R.string.login_activity_loginfail_disabled, Toast.LENGTH_LONG).show();
         finish();
      }
   }

   /**
    * Pulls four values from a link in a fixed order. For "x?usrname=a&pwd=b&buid=c&svr=d" it sets
    * username "a", pwd "b", buid "c" and svr "d"; each value ends at the next '&' or at the end of
    * the string.
    */
   private void retrieveOmegaLinkAccountInfo(String url) {
      int end = 0;

      // usrname=
      int iusrname = url.indexOf("usrname=");
      if (iusrname > -1) {
         end = url.indexOf("&", iusrname);
         username = url.substring(iusrname + "usrname=".length(), end > -1 ? end : url.length());
         // pwd=
         int ipwd = url.indexOf("pwd=");
         // Each key counts only when it appears after the previous one. If the order breaks, the
         // later fields stay null and onCreateHelper ignores the whole link.
         if (username != null && ipwd > -1 && ipwd > iusrname) {
            end = url.indexOf("&", ipwd);
            pwd = url.substring(ipwd + "pwd=".length(), end > -1 ? end : url.length());
            // buid=
            int ibuid = url.indexOf("buid=");
            if (pwd != null && ibuid > -1 && ibuid > ipwd) {
               end = url.indexOf("&", ibuid);
               buid = url.substring(ibuid + "buid=".length(), end > -1 ? end : url.length());
               // svr=
               int isvr = url.indexOf("svr=");
               if (buid != null && isvr > -1 && isvr > ibuid) {
                  // svr takes the rest of the URL, so any parameters after it become part of the
                  // server value.
                  svr = url.substring(isvr + "svr=".length());
               }
            }

         }
      }

   }

   /**
    * Switches the view-mode form into edit mode with Save and Cancel. Save sets the state to
    * OOS_OR_TIMEOUT before submitting, which lifts the WRONG_CREDENTIAL back block even when
    * handleLogin then does nothing.
    */
   private void setupEditAccount() {
      mLeftButton.setText(getResources().getString(R.string.save_label));
      mRightButton.setText(getResources().getString(R.string.cancel_label));
      enableEdit();
      mLeftButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            mLoginAttemptState = LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT;
            handleSubmit(v);
         }
      });
      mRightButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            handleCancel(v);
         }
      });
      // After wrong credentials, Cancel stays disabled, and onBackPressed also ignores back, so
      // the user has to enter new credentials.
      if (mLoginAttemptState == LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL) {
         mRightButton.setEnabled(false);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // The login attempt state is not stored here; onPause persists it through MainApp.
      savedInstanceState.putBoolean(EDIT_IN_PROGRESS_BUNDLE_KEY, mEditInProgress);
      savedInstanceState.putBoolean(LOGIN_IN_PROGRESS_BUNDLE_KEY, mLoginInProgress);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Keeps the persisted attempt state current whenever the screen leaves the foreground.
      saveLoginAttemptState(mLoginAttemptState);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // The service state listener is always released, since a recreated activity registers its
      // own. The rest of the cleanup runs only when the activity is really finishing, so
      // recreation on a configuration change does not cancel a running login.
      if (mIpDispatch != null) {
         mIpDispatch.unregisterForDispatchServiceStateChanged(mHandler);
      }
      if (isFinishing()) {
         mHandler.removeMessages(LOGIN_TIMEOUT);

         // A login still running when the activity finishes is abandoned: a provisional new
         // account is removed and the service detached, so no half-finished session remains.
         if (mLoginInProgress) {
            mLoginInProgress = false;
            if (mRequestNewAccount) {
               Account account = AccountHelper.getCurrentAccount(this);
               if (account != null) {
                  mAccountManager.removeAccount(account, null, new Handler());
               }
            }
            MainApp.getInstance().detach();
         }

         // Nulling mHelper makes any billing callback that arrives later return early.
         if (mHelper != null) {
            mHelper.dispose();
         }
         mHelper = null;
      }
   }

   @Override
   public void onStop() {
      super.onStop();
      // Drops the progress dialog so it does not outlive the window. onCreateHelper shows it again
      // on recreation if mLoginInProgress is set.
      hideProgress();
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Each resume clears the revalidate-credentials notification and repeats the legal-info
      // check. finish() does not return, so the rest of this method still runs.
      if (NotificationBoss.getInstance() != null) {
         NotificationBoss.getInstance().cancel(NotificationBoss.NotificationType.REVALIDATE_CREDS);
      }

      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
      String legalVersion = sp.getString("VERSION_LEGAL_INFO_ACCEPTED", null);
      if (legalVersion == null) {
         Intent i = new Intent(this, MainActivity.class);
         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         startActivity(i);
         finish();
      }

      // In subscription mode the billing screen is rebuilt on every resume, after any stale alert
      // is dismissed.
      if (MainApp.isSubscriptionModeOn()) {
         if (mSubInfoDialog != null) {
            mSubInfoDialog.dismiss();
            mSubInfoDialog = null;
         }

         handleSubscription();
      }
   }

   /**
    * Shared by onCreate and onNewIntent: it reads the intent, enforces a single account, picks the
    * mode and builds the form. In subscription mode it only sets the mode flags and leaves the UI
    * to handleSubscription.
    */
   private void onCreateHelper(Intent intent) {
      mAccountManager = AccountManager.get(this);
      mUsername = intent.getStringExtra("username");
      mAuthtokenType = intent.getStringExtra(NdmAccount.PARAM_AUTHTOKEN_TYPE);
      // A username extra, or a login already running, means an existing account is being shown.
      mRequestNewAccount = mUsername == null && !mLoginInProgress;
      mConfirmCredentials = intent.getBooleanExtra("confirmCredentials", false);

      if (!MainApp.isSubscriptionModeOn()) {
         NdmAccount account = NdmAccount.getCurrentNdmAccount();
         // Only one account is allowed. Asking for a new one while an account exists cancels with
         // a toast.
         if (mRequestNewAccount) {
            if (account != null) {
               Toast.makeText(this, R.string.login_activity_loginfail_text_too_many_accounts, Toast.LENGTH_LONG).show();
               setResult(Activity.RESULT_CANCELED, intent);
               finish();
               return;
            }
         } else {
            if (account != null) {
               // Opening a username other than the stored one also cancels, unless this is a
               // recreation during a login.
               if (!account.getUser().equals(mUsername) && !mLoginInProgress) {
                  Toast.makeText(this, R.string.login_activity_loginfail_text_too_many_accounts, Toast.LENGTH_LONG).show();
                  setResult(Activity.RESULT_CANCELED, intent);
                  finish();
                  return;
               }
               // The stored password is copied only outside confirm-credentials mode. BUID and
               // server are filled only when empty, so values already present are kept.
               if (!mConfirmCredentials) {
                  mPassword = account.getPassword();
               }
               if (TextUtils.isEmpty(mBuid)) {
                  mBuid = account.getBuid();
               }
               if (TextUtils.isEmpty(mServer)) {
                  mServer = account.getServer();
               }
            }
         }

         mAutoLogin = intent.getBooleanExtra(EXTRA_AUTO_LOGIN, false);

         mSherlock.setContentView(R.layout.login_activity);

         mBuidEdit = (EditText) findViewById(R.id.buid_edit);
         mServerEdit = (EditText) findViewById(R.id.server_edit);
         mUsernameEdit = (EditText) findViewById(R.id.username_edit);

         // Hides both subscription panes so only the normal account form shows.
         findViewById(R.id.sub_screen_main).setVisibility(View.GONE);
         findViewById(R.id.sub_screen_wait).setVisibility(View.GONE);

         mPasswordEdit = (EditText) findViewById(R.id.password_edit);

         mPasswordEdit.setTypeface(Typeface.DEFAULT);
         mPasswordEdit.setTransformationMethod(new PasswordTransformationMethod());
         mLeftButton = (Button) findViewById(R.id.ok_button);
         mRightButton = (Button) findViewById(R.id.cancel_button);

         // A link saved under "clickable_link_prefs" is read once here and deleted below after
         // use.
         SharedPreferences clPrefs = getSharedPreferences("clickable_link_prefs", Context.MODE_PRIVATE);
         String clickUrl = clPrefs.getString("preference_temp_omega_login_url", null);

         if (clickUrl != null) {
            retrieveOmegaLinkAccountInfo(clickUrl);
         }

         //If username is provided through intents (setting activity), use it...
         if (!TextUtils.isEmpty(mUsername)) {
            mUsernameEdit.setText(mUsername);
            // The intent's username is editable only when confirming credentials.
            mUsernameEdit.setEnabled(mConfirmCredentials.booleanValue());
            mUsernameEdit.setFocusable(mConfirmCredentials.booleanValue());
         } else if (clickUrl != null) {
            // otherwise, use Omegalink
            if (username != null && pwd != null && buid != null && svr != null) {
               mUsername = username;
               mUsernameEdit.setText(mUsername);
               mPassword = pwd;
               mBuid = buid;
               mServer = svr;
            }
            clPrefs.edit().remove("preference_temp_omega_login_url").commit();
         }

         // Debuggable builds fill in a default BUID and server when they are empty.
         if (MainApp.isDebuggable(this)) {
            if (TextUtils.isEmpty(mPassword)) {
            }

            if (TextUtils.isEmpty(mBuid)) {
               mBuid = "mobility";
            }

            if (TextUtils.isEmpty(mServer)) {
               mServer = "ptt-server.example";
            }
         }

         mPasswordEdit.setText(mPassword);
         mBuidEdit.setText(mBuid);
         mServerEdit.setText(mServer);
         // Each call moves the cursor to the end of its field. Each sits in its own try, so a
         // failure in one does not skip the rest.
         try {
            mPasswordEdit.setSelection(mPasswordEdit.getText().length());
         } catch (Exception e) {
         }
         try {
            mBuidEdit.setSelection(mBuidEdit.getText().length());
         } catch (Exception e) {
         }
         try {
            mServerEdit.setSelection(mServerEdit.getText().length());
         } catch (Exception e) {
         }
         try {
            mUsernameEdit.setSelection(mUsernameEdit.getText().length());
         } catch (Exception e) {
         }

         // New-account and auto-login modes open the form editable with Save and Cancel.
         if (mRequestNewAccount || mAutoLogin) {
            enableEdit();
            mLeftButton.setText(getResources().getString(R.string.save_label));
            mRightButton.setText(getResources().getString(R.string.cancel_label));
            mLeftButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  handleSubmit(v);
               }
            });

            mRightButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  handleCancel(v);
               }
            });

            if (mAutoLogin) {
               // The password is set again because enableEdit clears it for an existing account,
               // and auto-login needs the stored password to submit.
               mPasswordEdit.setText(mPassword);
            }

         } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // View mode for an existing account starts from the last saved attempt state, which
            // defaults to 1 (OOS_OR_TIMEOUT).
            mLoginAttemptState = sp.getInt("preference_login_attempt_status", 1);
            mLeftButton.setBackgroundResource(R.drawable.btn_default_revo);

            // Returns to edit mode after a recreation during edit or login, or when confirming
            // credentials. Otherwise the form is read-only with Change password and Edit buttons.
            if (mEditInProgress || mLoginInProgress || mConfirmCredentials) {
               if (mLoginInProgress) {
                  showProgress();
               }
               setupEditAccount();
            } else {
               disableEdit();
               mLeftButton.setText(getResources().getString(R.string.login_activity_change_password_button));
               mRightButton.setText(getResources().getString(R.string.edit_label));
               mLeftButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     // Opens ChangePasswordActivity and closes this screen.
                     changePassword();
                     finish();
                  }
               });
               mRightButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     setupEditAccount();
                  }
               });
            }
         }

         if (mAutoLogin) {
            // checkWifiSettings also shows the no-network dialog. Without a network, only
            // OOS_OR_TIMEOUT is recorded.
            boolean hasNetwork = checkWifiSettings(this);
            if (hasNetwork) {
               handleSubmit(mLeftButton);
            } else {
               mLoginAttemptState = LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT;
               saveLoginAttemptState(mLoginAttemptState);
            }
         }

         //Make the help label clickable
         SpannableStringBuilder strBuilder = new SpannableStringBuilder();
         // The whole help label becomes one clickable span. It opens the help URL, or the override
         // string when that is non-empty. LinkMovementMethod is what lets the span receive clicks.
         Spannable span = Spannable.Factory.getInstance().newSpannable(getResources().getText(R.string.ccr_login_help_label));
         span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
               String url = HelpActivity.getUrl(AuthenticatorActivity.this, HelpActivity.UrlType.HELP);
               String urlOverride = getResources().getString(R.string.ccr_login_help_url_override);
               if (!urlOverride.isEmpty()) {
                  url = urlOverride;
               }
               Intent i = new Intent(Intent.ACTION_VIEW);
               i.setData(Uri.parse(url));
               startActivity(i);
            }
         }, 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

         strBuilder.append(span);

         TextView textView = (TextView) findViewById(R.id.help_text);
         textView.setText(strBuilder);
         textView.setMovementMethod(LinkMovementMethod.getInstance());
      }
   }

   @Override
   public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Without a username extra, BUID, password and server are cleared first, because
      // onCreateHelper fills these only when empty. The null check covers a form that was never
      // built.
      if (intent.getStringExtra("username") == null) {
         mBuid = "";
         mPassword = "";
         mServer = "";
         if (mPasswordEdit != null) {
            mPasswordEdit.setText("");
            mBuidEdit.setText("");
            mServerEdit.setText("");
         }
      }

      onCreateHelper(intent);
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // MainApp may handle the key by showing a volume dialog; any other key takes the default
      // path.
      if (MainApp.showVolumeSettingDialog(this, keyCode, event)) {
         return true;
      } else {
         return super.onKeyDown(keyCode, event);
      }
   }

   @Override
   public void onBackPressed() {
      // While the state is WRONG_CREDENTIAL, back does nothing.
      if (mLoginAttemptState != LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL) {
         super.onBackPressed();
      }
   }

   private void hideInputMethod() {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null && getCurrentFocus() != null) {
         imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
      }
   }

   public void handleCancel(View view) {
      // Hides the keyboard before the window closes.
      hideInputMethod();
      finish();
   }

   public void handleSubmit(View view) {
      MainApp ndm = MainApp.getInstance();
      // A session that is already attached is detached first, so the attach in handleLogin starts
      // fresh.
      if (ndm.isAttached()) {
         ndm.detach();
      }
      handleLogin(view);
   }

   private void disableEdit() {
      mUsernameEdit.removeTextChangedListener(mTextEditorWatcher);
      mPasswordEdit.removeTextChangedListener(mTextEditorWatcher);
      mBuidEdit.removeTextChangedListener(mTextEditorWatcher);
      mServerEdit.removeTextChangedListener(mTextEditorWatcher);

      // Also sets mEditInProgress to false through setEditTextEditable.
      setEditTextEditable((ViewGroup) findViewById(R.id.account_layout), false);
   }

   private void enableEdit() {
      mUsernameEdit.addTextChangedListener(mTextEditorWatcher);
      mPasswordEdit.addTextChangedListener(mTextEditorWatcher);
      mBuidEdit.addTextChangedListener(mTextEditorWatcher);
      mServerEdit.addTextChangedListener(mTextEditorWatcher);

      setEditTextEditable((ViewGroup) findViewById(R.id.account_layout), true);
      // For an existing account the username is locked, and the password is cleared and focused.
      // checkFields then keeps Save disabled until a password is typed.
      if (mRequestNewAccount) {
         mUsernameEdit.addTextChangedListener(mTextEditorWatcher);
      } else {
         mUsernameEdit.setEnabled(false);
         mUsernameEdit.setFocusable(false);
         mUsernameEdit.setFocusableInTouchMode(false);

         mPasswordEdit.setText("");
         mPasswordEdit.requestFocus();
      }
      checkFields();
   }

   /**
    * Only direct children of root whose runtime class is exactly EditText are changed; subclasses
    * and nested fields do not match. mEditInProgress is set whether or not anything matched.
    */
   private void setEditTextEditable(ViewGroup root, boolean editable) {
      mEditInProgress = editable;

      for (int i = 0; i < root.getChildCount(); i++) {
         View v = root.getChildAt(i);
         @SuppressWarnings("unchecked")
         Class<? extends View> c = (Class<? extends View>) v.getClass();
         if (c == EditText.class) {
            v.setEnabled(editable);
            v.setFocusable(editable);
            v.setFocusableInTouchMode(editable);
         }
      }
   }

   private void checkFields() {
      // Save is enabled only when all four fields are non-empty. One blank field, such as a
      // cleared password, disables it.
      if (TextUtils.isEmpty(mUsernameEdit.getText().toString())
         || TextUtils.isEmpty(mPasswordEdit.getText().toString())
         || TextUtils.isEmpty(mBuidEdit.getText().toString())
         || TextUtils.isEmpty(mServerEdit.getText().toString())) {
         mLeftButton.setEnabled(false);
      } else {
         mLeftButton.setEnabled(true);
      }
   }

   private void changePassword() {
      Intent intent = new Intent(this, ChangePasswordActivity.class);
      startActivity(intent);
   }

   public void handleLogin(View view) {
      // Outside subscription mode, the credentials are read from the fields, with the username
      // taken only for a new account. In subscription mode the values come from the retrieval
      // thread.
      if (!MainApp.isSubscriptionModeOn()) {
         if (mRequestNewAccount) {
            mUsername = mUsernameEdit.getText().toString();
         }
         mPassword = mPasswordEdit.getText().toString();
         mServer = mServerEdit.getText().toString();
         mBuid = mBuidEdit.getText().toString();

         hideInputMethod();
      }

      boolean availableWiFi = checkWifiSettings(this);

      // Without a network or with any empty credential nothing happens; the network dialog, if
      // any, comes from checkWifiSettings.
      if (availableWiFi
         && !TextUtils.isEmpty(mUsername)
         && !TextUtils.isEmpty(mPassword)
         && !TextUtils.isEmpty(mServer)
         && !TextUtils.isEmpty(mBuid)) {
         // OOS_OR_TIMEOUT is stored before attaching, so the persisted state is never success
         // until the service reports in.
         mLoginAttemptState = LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT;
         saveLoginAttemptState(mLoginAttemptState);

         // The account is created only when none exists under this username, and
         // validateSubscriberId then runs for it.
         Account account = AccountHelper.getAccount(this, mUsername);
         if (account == null) {
            AccountHelper.newAccount(this, mUsername, mPassword);
            AccountHelper.validateSubscriberId(this);
         }

         // The fields are joined with ';' and a trailing 0. User "a", password "p", BUID "b" and
         // server "s" give "a;p;b;s;0".
         String ndm = mUsername + ";" + mPassword + ";" + mBuid + ";" + mServer + ";0";

         AccountHelper.updateAccount(this, mPassword, ndm, null);
         if (!MainApp.isSubscriptionModeOn()) {
            showProgress();
         }
         mLoginInProgress = true;

         NdmAccount.updateNdmEnabledPreference(true);
         NdmSettings.getInstance(this).refresh();
         MainApp.getInstance().attach();
         if (!MainApp.isSubscriptionModeOn()) {
            // The 40-second timeout is posted only outside subscription mode, because the
            // subscription login button posts its own.
            mHandler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, 40000);
         }
      }
   }

   /**
    * Called when response is received from the server for confirm credentials request. See onAuthenticationResult(). Sets the
    * AccountAuthenticatorResult which is sent back to the caller.
    * 
    * @param result the confirmCredentials result.
    */
   protected void finishConfirmCredentials(boolean result) {
      // Saves the entered password on the account of the app's account type before returning the
      // result under KEY_BOOLEAN_RESULT.
      final Account account = new Account(mUsername, "com.motorola.ptt.Account");
      mAccountManager.setPassword(account, mPassword);
      final Intent intent = new Intent();
      intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);
      setAccountAuthenticatorResult(intent.getExtras());
      setResult(RESULT_OK, intent);
      finish();
   }

   protected void finishLogin() {
      final Intent intent = new Intent();

      // The password doubles as the auth token, which is returned only when the caller asked for
      // the matching token type.
      mAuthtoken = mPassword;
      intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
      intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.motorola.ptt.Account");
      if ((mAuthtokenType != null) && mAuthtokenType.equals("com.motorola.ptt")) {
         intent.putExtra(AccountManager.KEY_AUTHTOKEN, mAuthtoken);
      }

      setAccountAuthenticatorResult(intent.getExtras());
      setResult(RESULT_OK, intent);

      // MainActivity is started before finish, so the user lands on the main screen.
      Intent mainActivity = new Intent(this, MainActivity.class);
      startActivity(mainActivity);
      finish();
   }

   private void onAuthenticationResult(int result) {
      OLog.v(TAG, "onAuthenticationResult, result = " + result);
      mLoginInProgress = false;
      // A timeout message still queued means the service answered first. A success before 40 s
      // gives loginTimedout false; when the LOGIN_TIMEOUT message itself is being handled it has
      // already left the queue, so loginTimedout is true.
      boolean loginTimedout = !mHandler.hasMessages(LOGIN_TIMEOUT);
      mHandler.removeMessages(LOGIN_TIMEOUT);

      ((MainApp) getApplication()).enableServiceEnabledListener(result == LOGIN_ATTEMPT_STATE_SUCCESS);
      // When the activity is already finishing, the UI is skipped and the attempt state is not
      // saved.
      if (!isFinishing()) {
         hideProgress();
         switch (result) {
            case LOGIN_ATTEMPT_STATE_SUCCESS:
               if (!mConfirmCredentials) {
                  finishLogin();
               } else {
                  finishConfirmCredentials(true);
               }
               break;

            case LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT:
            case LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL:
               // A failed first login removes the account handleLogin created for it.
               if (mRequestNewAccount) {
                  Account account = AccountHelper.getCurrentAccount(this);
                  if (account != null) {
                     mAccountManager.removeAccount(account, null, new Handler());
                  }
               }

               MainApp.getInstance().detach();

               // The timeout screen shows only for OOS_OR_TIMEOUT with no network or a fired
               // timer. A new account's bad credentials that arrive before the timeout, while
               // connected, show no dialog.
               if ((result == LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT)
                  && (!checkWifiSettings(this) || loginTimedout)) {
                  Intent i = new Intent();
                  i.setClass(this, LoggedOutActivity.class);
                  i.putExtra("dlg_title", getString(R.string.login_activity_login_timeout_title));
                  i.putExtra("dlg_message", getString(R.string.login_activity_login_timeout_message));
                  i.putExtra("dlg_type", 7);
                  try {
                     startActivity(i);
                  } catch (Exception ex) {
                     OLog.v(TAG, "onAuthenticationResult show login timeout dialog, could not start activity", ex);
                  }
               }
               if (!MainApp.isSubscriptionModeOn()) {
                  // After a failure in form mode, Cancel is disabled.
                  mRightButton.setEnabled(false);
               }
               break;

            default:
               break;
         }

         mLoginAttemptState = result;
         saveLoginAttemptState(mLoginAttemptState);
      }

   }

   /**
    * Returns the message for the first missing field, checked in the order username, BUID, server,
    * password, or -1 when all four are set.
    */
   private int getMessage() {
      getString(R.string.app_name);
      if (TextUtils.isEmpty(mUsername)) {
         // If no username, then we ask the user to log in using an
         // appropriate service.
         return R.string.login_activity_newaccount_text;
      }

      if (TextUtils.isEmpty(mBuid)) {
         return R.string.login_activity_loginfail_text_buidmissing;
      }

      if (TextUtils.isEmpty(mServer)) {
         return R.string.login_activity_loginfail_text_servermissing;
      }

      if (TextUtils.isEmpty(mPassword)) {
         // We have an account but no password
         return R.string.login_activity_loginfail_text_pwmissing;
      }

      return -1;
   }

   private void showProgress() {
      // Indeterminate and not cancelable, so back cannot dismiss it. The key listener also
      // consumes the search key.
      mProgressDialog = ProgressDialog.show(this, null, getText(R.string.ui_activity_authenticating), true, false);
      mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
         @Override
         public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return KeyEvent.KEYCODE_SEARCH == keyCode;
         }
      });
   }

   private void hideProgress() {
      if (mProgressDialog != null) {
         mProgressDialog.dismiss();
         mProgressDialog = null;
      }
   }

   /**
    * Wi-Fi counts whenever it is connected; mobile data counts only when the
    * "preferences_wifi_only" setting is false. Without a ConnectivityManager the result is false.
    * On false it shows a dialog without waiting: OK opens Wi-Fi settings and Cancel finishes the
    * activity.
    */
   private boolean checkWifiSettings(final Activity context) {
      boolean networkConnected = false;
      NetworkInfo wifi = null;
      NetworkInfo mobile = null;
      boolean wifiOnly = true;

      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm != null) {
         wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
         mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
         wifiOnly = prefs.getBoolean("preferences_wifi_only", false);
      }
      // Check WIFI or Mobile Data
      if (wifi != null && wifi.isConnected()) {
         networkConnected = true;
      } else if (mobile != null && mobile.isConnected() && !wifiOnly) {
         networkConnected = true;
      }

      if (!networkConnected) {
         LayoutInflater factory = LayoutInflater.from(context);
         final View textEntryView = factory.inflate(R.layout.information_dialog, null);
         ((TextView) textEntryView.findViewById(R.id.dialog_information)).setText(R.string.setup_wifi);
         new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.network_not_available)
            .setView(textEntryView)
            .setPositiveButton(R.string.ok_label,
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                     /* User clicked Yes */
                     context.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                  }
               })
            .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int whichButton) {
                  /* User clicked No */
                  context.finish();
               }
            }).show();
      }

      return networkConnected;
   }

   /**
    * The state is kept by MainApp, which also supplies the value read back in view mode.
    */
   private void saveLoginAttemptState(int state) {
      ((MainApp) getApplication()).saveLoginAttemptState(state);
   }

   /*
    * In-app billing - Starts here.
    */

   IabHelper mHelper;
   /**
    * The owned subscription purchase from the inventory query or the purchase flow, passed to
    * getSubAccount at login.
    */
   private Purchase mOmegaPurchase;

   private Button mSubscribeButton;
   private Button mLoginButton;
   private TextView mSubDescription1;
   private TextView mSubDescription2;

   // (arbitrary) request code for the purchase flow
   private static final int RC_REQUEST = 10001;

   /**
    * The SKU bought in startSubscription and looked up in the inventory and purchase callbacks.
    */
   private static final String SKU_INFINITE_OMEGA = "prip_monthly.5";
   boolean mSubscribedToInfiniteOmega = false;

   /**
    * Rebuilds the subscription screen on each resume. The login button stays hidden until the
    * inventory or a purchase shows the subscription is owned.
    */
   private void handleSubscription() {
      mSherlock.setContentView(R.layout.login_activity);
      setWaitScreen(false);
      setTitle(R.string.sub_title);
      mSubscribeButton = (Button) findViewById(R.id.subscribe_button);
      mLoginButton = (Button) findViewById(R.id.login_button);
      mSubDescription1 = (TextView) findViewById(R.id.sub_description1);
      mSubDescription2 = (TextView) findViewById(R.id.sub_description2);

      mSubscribeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View arg0) {
            // Subscribing is offered only when isSIMSupportedForSub passes.
            if (isSIMSupportedForSub()) {
               startSubscription(arg0);
            } else {
               showAlert(R.string.sub_not_supported);
            }
         }
      });

      mLoginButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(final View v) {
            // The network lookup runs off the main thread. The 40-second timeout ends the progress
            // through onAuthenticationResult if no login follows.
            showProgress();
            // Safety check. If it happens, it should be an error.
            mHandler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, 40000);
            new Thread(new Runnable() {
               @Override
               public void run() {
                  SubscriptionLoginRetrieval subCheck = new SubscriptionLoginRetrieval();
                  try {
                     SubscriptionLoginRetrieval.SubscriptionLoginResult result = subCheck.getSubAccount(
                        AuthenticatorActivity.this, mOmegaPurchase, true);

                     // An "ERROR" status shows the network error dialog. Any other status with
                     // AccountDetail copies the credentials and logs in; without AccountDetail
                     // nothing more happens until the timeout.
                     if (result.Status.equals("ERROR")) {
                        hideProgress();
                        mHandler.removeMessages(LOGIN_TIMEOUT);
                        MainApp.showSubNetworkErrorDialog(AuthenticatorActivity.this);
                     } else {
                        if (result.AccountDetail) {
                           mPassword = result.Password;
                           mServer = result.Server;
                           mBuid = result.BUID;
                           mUsername = result.Username;
                           // For "VALID", retryInterval is read as epoch milliseconds, logged as a
                           // date and given to NotificationBoss as the expiry interval.
                           if (result.Status.equals("VALID")) {
                              Date expiryDay = new Date(result.retryInterval);
                              OLog.v(TAG, "expiryDay: " + expiryDay.toString());
                              if (NotificationBoss.getInstance() != null) {
                                 NotificationBoss.getInstance().setSubscriptionExpiryInterval(result.retryInterval);
                              } else {
                                 hideProgress();
                                 mHandler.removeMessages(LOGIN_TIMEOUT);
                                 MainApp.showSubNetworkErrorDialog(AuthenticatorActivity.this);
                              }
                           }
                           // Runs on the worker thread. In subscription mode handleLogin skips
                           // reading the form and uses the values copied above.
                           handleLogin(v);
                        }
                     }

                  } catch (IOException e) {
                     // Only logged, so the progress stays until the queued timeout fires.
                     OLog.w(TAG, "SubscriptionLoginRetrieval failed", e);
                  }
               }
            }).start();
         }
      });

      Button cancel = (Button) findViewById(R.id.sub_cancel);
      cancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View arg0) {
            // Cancel leaves for WelcomeActivity and closes this screen.
            Intent intent = new Intent(AuthenticatorActivity.this, WelcomeActivity.class);
            startActivity(intent);
            AuthenticatorActivity.this.finish();
         }
      });

      mLoginButton.setVisibility(View.GONE);

      // Billing is set up only for a supported SIM. The helper is created once and reused on later
      // resumes until onDestroy disposes it.
      if (isSIMSupportedForSub()) {
         if (mHelper == null) {
            mHelper = new IabHelper(this);
            mHelper.enableDebugLogging(false);
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

               @Override
               public void onIabSetupFinished(IabResult result) {
                  if (!result.isSuccess()) {
                     showAlert(R.string.sub_generic_error);
                  } else {
                     // Have we been disposed of in the meantime? If so, quit.
                     if (mHelper != null) {
                        OLog.v(TAG, "Setup successful. Querying inventory.");
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                     }
                  }
               }

            });
         } else {
            mHelper.queryInventoryAsync(mGotInventoryListener);
         }
      }
   }

   /*
    * In-app billing - Ends here.
    */

   /** Verifies the developer payload of a purchase. */
   boolean verifyDeveloperPayload(Purchase p) {
      // Checks the purchase payload against the one saved in startSubscription; it is false when
      // none was saved.
      String payload = p.getDeveloperPayload();

      // get it from the temporary preferences of the activity
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this /* Activity context */);
      String tPayload = prefs.getString("preference_dev_payload", null);

      return tPayload != null && tPayload.equals(payload);
   }

   // User clicked the subscribe button.
   void startSubscription(View v) {
      // A fresh UUID payload is committed before the flow starts so the purchase callback can
      // verify it. The wait screen stays up until a callback clears it.
      if (!mHelper.subscriptionsSupported()) {
         showAlert(R.string.sub_not_supported);
      } else {
         String payload = UUID.randomUUID().toString();
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this /* Activity context */);
         prefs.edit().putString("preference_dev_payload", payload).commit();

         setWaitScreen(true);
         mHelper.launchPurchaseFlow(this, SKU_INFINITE_OMEGA,
            "subs", RC_REQUEST,
            mPurchaseFinishedListener, payload);
      }
   }

   // Listener that's called when we finish querying the items and subscriptions we own
   IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
      @Override
      public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
         OLog.v(TAG, "Query inventory finished.");

         // Have we been disposed of in the meantime? If so, quit.
         if (mHelper == null) {
            return;
         }

         // Marks the async billing operation done so the helper can start another.
         mHelper.flagEndAsync();

         // Is it a failure?
         if (result.isFailure()) {
            showAlert(R.string.sub_generic_error);
            return;
         }

         OLog.v(TAG, "Query inventory was successful.");

         // Do we have the Omega subscription?
         mOmegaPurchase = inventory.getPurchase(SKU_INFINITE_OMEGA);
         mSubscribedToInfiniteOmega = mOmegaPurchase != null;
         OLog.v(TAG, "User " + (mSubscribedToInfiniteOmega ? "HAS" : "DOES NOT HAVE") + " Omega subscription.");

         if (mSubscribedToInfiniteOmega) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AuthenticatorActivity.this /* Activity context */);
            prefs.edit().putString("preference_order_id", mOmegaPurchase.getOrderId()).commit();

            mLoginButton.setVisibility(View.VISIBLE);
            mSubscribeButton.setVisibility(View.GONE);
            setTitle(R.string.sub_purchased_title);
            mSubDescription1.setText(R.string.sub_purchased_desc_1);
            mSubDescription2.setText(R.string.sub_purchased_desc_2);
         }

         // Runs whether or not the subscription is owned, bringing back the main pane.
         setWaitScreen(false);

         OLog.v(TAG, "Initial inventory query finished; enabling main UI.");
      }
   };

   // Callback for when a purchase is finished
   IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
      @Override
      public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

         // if we were disposed of in the meantime, quit.
         if (mHelper == null) {
            return;
         }

         mHelper.flagEndAsync();

         // A failure or a payload mismatch shows an error and restores the main pane.
         if (result.isFailure()) {
            showAlert(R.string.sub_generic_error);
            setWaitScreen(false);
            return;
         }
         if (!verifyDeveloperPayload(purchase)) {
            showAlert(R.string.sub_generic_error);
            setWaitScreen(false);
            return;
         }

         // A matching SKU gives the same purchased screen as the inventory path.
         if (purchase.getSku().equals(SKU_INFINITE_OMEGA)) {
            // bought the Omega subscription
            mOmegaPurchase = purchase;
            mSubscribedToInfiniteOmega = true;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AuthenticatorActivity.this /* Activity context */);
            prefs.edit().putString("preference_order_id", mOmegaPurchase.getOrderId()).commit();

            mLoginButton.setVisibility(View.VISIBLE);
            mSubscribeButton.setVisibility(View.GONE);
            setTitle(R.string.sub_purchased_title);
            mSubDescription1.setText(R.string.sub_purchased_desc_1);
            mSubDescription2.setText(R.string.sub_purchased_desc_2);

            setWaitScreen(false);
         }
      }
   };

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {

      // if we were disposed of in the meantime, quit.
      if (mHelper == null) {
         return;
      }

      mHelper.flagEndAsync();

      // Pass on the activity result to the helper for handling
      if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
         // not handled, so handle it ourselves (here's where you'd
         // perform any handling of activity results not related to in-app
         // billing...
         super.onActivityResult(requestCode, resultCode, data);
      } else {
         OLog.v(TAG, "onActivityResult handled by IABUtil.");
      }
   }

   void setWaitScreen(boolean set) {
      // Swaps the main and wait panes; the normal account form is hidden in both cases.
      findViewById(R.id.sub_screen_main).setVisibility(set ? View.GONE : View.VISIBLE);
      findViewById(R.id.sub_screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
      findViewById(R.id.normal_account).setVisibility(View.GONE);
   }

   void showAlert(int message) {
      // The dialog is kept in mSubInfoDialog so onResume can dismiss it.
      mSubInfoDialog = new AlertDialog.Builder(this)
         .setMessage(message)
         .setNeutralButton(R.string.ok_label, null)
         .show();
   }

   boolean isSIMSupportedForSub() {
      // When the SIM is not ready or has no operator, the MCC stays 0 and the SIM counts as
      // supported. Only an operator code whose first three digits equal MX_MCC returns false.
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      int sim_mcc = 0;
      if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
         String sim_mccmnc = manager.getSimOperator();
         if (sim_mccmnc != null) {
            sim_mcc = Integer.parseInt(sim_mccmnc.substring(0, 3));
         }
      }
      return sim_mcc != MX_MCC;
   }
}
