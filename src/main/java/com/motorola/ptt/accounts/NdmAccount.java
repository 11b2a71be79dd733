/*
 * Holds the NDM login as one semicolon-separated string that AccountHelper stores encrypted in the
 * platform account's user data, and parses it into a mutable object. Callers change fields and
 * call commit, which serialises them back through AccountHelper. Static helpers keep the
 * "service_enabled" preference, tell the bound service to refresh its notification, and inform
 * registered observers. They also start the platform add, confirm or update-credentials flows and
 * build the login intent. Initialize must run before any static method, since they all read
 * mContext.
 */
package com.motorola.ptt.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.authenticator.AuthenticatorActivity;

import java.util.HashSet;
import java.util.Set;

public class NdmAccount {
  
  public static final String PARAM_USERNAME = "username";
  public static final String PARAM_PASSWORD = "password";
  public static final String PARAM_SERVER   = "server";
  public static final String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";
  public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
  public static final String PARAM_NDM_ACCOUNT = "ndm-account";
  public static final String PARAM_XMPP_ACCOUNT = "xmpp-account";
  public static final String PARAM_BUID = "buid";
  public static final String PARAM_TG = "tg";

  /**
   * Shared by every static helper and by commit; until Initialize sets it, they pass a null
   * Context.
   */
  public static Context mContext;

  private String name;
  private String password;
  private String server;
  private String buid;
  private String talkgroup;

  public String getServer() {
    return server;
  }

  public String getBuid() {
    return buid;
  }

  public String getUser() {
    return name;
  }

  public String getPassword() {
    return password;
  }

  public String getTalkgroup() {
    return talkgroup;
  }

  public void setTalkgroup(String id) {
    talkgroup = id;
  }

  public void setPassword(String pass) {
    this.password = pass;
  }

  @Override
  public String toString() {
    // Field order must match the parsing constructor: name, password, buid, server, talkgroup.
    return name + ";" + password + ";" + buid + ";" + server + ";" + talkgroup;
  }

  public void commit() {
    // Overwrites the whole stored NDM record and refreshes NdmSettings through
    // AccountHelper.setNdmAccount.
    AccountHelper.setNdmAccount(mContext, toString());
  }

  public static void Initialize(Context context) {
      mContext = context;
  }

  // Parses "name;password;buid;server;talkgroup".
  private NdmAccount(String account_cred) {
    int i = 0;
    int start = 0;
    int end = 0;
    // At most four fields end with ";"; the rest is the talkgroup. "u;p;b;s;t" fills all five.
    // "a;b;c" stops at i=2, so "c" becomes talkgroup and buid and server stay null. "u;p;b;s;"
    // leaves talkgroup null.
    while (i < 4 && start < account_cred.length()) {
        end = account_cred.indexOf(";", start);
        if (end < 0)
            break;
        String value = account_cred.substring(start, end);
        switch (i++) {
            case 0: name = value; break;
            case 1: password = value; break;
            case 2: buid = value; break;
            case 3: server = value; break;
            default: break;
        }
        start = end + 1;
    }
    if (start < account_cred.length())
        talkgroup = account_cred.substring(start);
  }

  /**
   * Persists the flag and notifies observers first; the service notification is updated only if
   * the service binder exists, with state 2 when disabled and 0 when enabled.
   */
  public static void setNdmEnabled(boolean enable) {
      updateNdmEnabledPreference(enable);
      MainApp tmp_app = MainApp.getInstance();
      MainService.MainServiceBinder svc = tmp_app.getMainServiceBinder();
      if (svc != null) {
          if (!enable) {
              svc.updateServiceStateNotification(2);
          } else {
              svc.updateServiceStateNotification(0);
          }
      }
  }

  public static void updateNdmEnabledPreference(boolean enable) {
      SharedPreferences.Editor editor = PreferenceManager
              .getDefaultSharedPreferences(mContext).edit();
      editor.putBoolean("service_enabled", Boolean.valueOf(enable));
      editor.commit();
      notifyNdmStatusChanged(enable);

  }

  /**
   * With no stored NDM data this returns true whatever the preference holds; otherwise the
   * preference decides, defaulting to true.
   */
  public static boolean getNdmEnabled() {
      String ndm_info = AccountHelper.getNdmAccount(mContext);
      if (!TextUtils.isEmpty(ndm_info)) {
          return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
                "service_enabled", true);
      }

      return true;
  }

  /**
   * Returns null when no account exists or its NDM data is empty or unreadable.
   */
  public static NdmAccount getCurrentNdmAccount() {
    String ndm_info = AccountHelper.getNdmAccount(mContext);
    NdmAccount ndmAccount = null;
    if (!TextUtils.isEmpty(ndm_info)) {
      ndmAccount = new NdmAccount(ndm_info);
    }

    return ndmAccount;
  }

  /**
   * The callback ignores the result, so this only starts the confirmation flow.
   */
  public static void authAccount(Activity activity) {
    AccountManager am = AccountManager.get(mContext);
    Account account = AccountHelper.getCurrentAccount(mContext);
    if (account != null) {
      am.confirmCredentials(account, null, activity,
          new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
        }
      }, null);
    }
  }

  /**
   * Returns false when it has started an add or update flow, so the caller should wait for it.
   * Returns true when nothing was started, including when no account exists and createIfNone is
   * false.
   */
  public static boolean checkAccount(Activity activity,
      boolean createIfNone, boolean update) {

    AccountManager am = AccountManager.get(activity);
    Account account = AccountHelper.getCurrentAccount(mContext);

    if (account == null) {
      if (createIfNone) {
        am.addAccount("com.motorola.ptt.Account", "com.motorola.ptt", null,
            null, activity, new AccountManagerCallback<Bundle>() {
          @Override
          public void run(AccountManagerFuture<Bundle> future) {
          }
        }, null);
        return false;
      }
    } else {
      if (update) {
        am.updateCredentials(account, "com.motorola.ptt", null,
            activity, new AccountManagerCallback<Bundle>() {
          @Override
          public void run(AccountManagerFuture<Bundle> future) {
          }
        }, null);
        return false;
      }
    }
    return true;
  }

  /**
   * Does nothing when there is no stored NDM account, since there is no record to rewrite.
   */
  public static void setTalkgroupId(String groupId) {
    NdmAccount ndm = getCurrentNdmAccount();
    if (ndm != null) {
      ndm.setTalkgroup(groupId);
      ndm.commit();
    }
  }

  public interface AccountStatusObserver {
      void notifyAccountStatusChanged(boolean status);
  }

  /**
   * A HashSet, so an observer registered twice is held once and the add method then returns false.
   */
  private static Set<AccountStatusObserver> statusObservers = new HashSet<AccountStatusObserver>();

  public static boolean addNdmStatusObserver(AccountStatusObserver so) {
      boolean ret;
      ret = statusObservers.add(so);
      return ret;
  }

  public static boolean removeNdmStatusObserver(AccountStatusObserver so) {
      boolean ret;
      ret = statusObservers.remove(so);
      return ret;

  }

  /**
   * Marks the intent as auto-login; AccountHelper's revalidation intent overrides that extra with
   * false.
   */
  public static Intent getAutoLoginIntent(final String accountName, final String authTokenType,
          final boolean confirmCredentials) {
      Intent intent = new Intent(mContext, AuthenticatorActivity.class);
      intent.putExtra(PARAM_USERNAME, accountName);
      intent.putExtra(PARAM_AUTHTOKEN_TYPE, authTokenType);
      intent.putExtra(PARAM_CONFIRMCREDENTIALS, confirmCredentials);
      intent.putExtra("EXTRA_AUTO_LOGIN", true);
      return intent;
  }

  private static void notifyNdmStatusChanged(boolean status) {
      for (AccountStatusObserver so : statusObservers) {
          // Each observer's exception is swallowed so one failing observer does not stop the
          // others from being told.
          try {
              so.notifyAccountStatusChanged(status);
          }
          catch (Exception ignored) {}
      }
  }
}
