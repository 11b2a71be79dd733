package com.motorola.ptt.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.sync.ContactManager;

import java.security.MessageDigest;

public class AccountHelper {

  public static final String TAG = "AccountHelper";

  public static final String ACCOUNT_NAME = "Moto Talk";

  private static String NDM_DATA  = "ndm-data";
  private static String XMPP_DATA = "xmpp-data";

  public static String getNdmAccount(Context context) {
    return get(context, NDM_DATA);
  }

  public static String getXmppAccount(Context context) {
    return get(context, XMPP_DATA);
  }

  public static void setNdmAccount(Context context, String ndm) {
    set(context, NDM_DATA, ndm);
    NdmSettings.getInstance(context).refresh();
  }

  public static void setXmppAccount(Context context, String xmpp) {
    set(context, XMPP_DATA, xmpp);
  }

  private static String get(Context context, String key) {
    String s = null;
    AccountManager am = AccountManager.get(context);
    Account account = getCurrentAccount(context);
    if (account != null) {
      String value = am.getUserData(account, key);
      String password = am.getPassword(account);
      if (password != null && !TextUtils.isEmpty(value)) {
        s = decrypt(value, password);
      }
    }
    return s;
  }

  private static void set(Context context, String key, String value) {
    AccountManager am = AccountManager.get(context);
    Account account = getCurrentAccount(context);
    if (account != null) {
      am.setUserData(account, key, encrypt(value, am.getPassword(account)));
    }
  }

  private static String encrypt(String data, String password) {
    return Base64.encodeToString(encode(data.getBytes(), password.getBytes()), Base64.DEFAULT);
  }

  private static String decrypt(String data, String password) {
    byte[] buf = Base64.decode(data, Base64.DEFAULT);
    String text = new String(encode(buf, password.getBytes()));
    return text;
  }

  // XORs the data with the SHA-1 hash of the password, repeating the hash as needed.
  private static byte[] encode(byte[] data, byte[] password) {
    byte[] ret = null;
    byte[] hash;
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
      messageDigest.update(password);
      hash = messageDigest.digest();
    } catch (Exception e) {
      return ret;
    }

    ret = new byte[data.length];

    int j = 0;
    for (int i = 0; i != data.length; i++) {
      ret[i] = (byte) (data[i] ^ hash[j++]);
      if (j == hash.length) {
        j = 0;
      }
    }

    return ret;
  }

  public static Account getCurrentAccount(Context context) {
    Account[] accounts = AccountManager.get(context).getAccountsByType(
        "com.motorola.ptt.Account");
    return accounts == null || accounts.length == 0 ? null : accounts[0];
  }

  public static Account getAccount(Context context, String name) {
    Account[] accounts = AccountManager.get(context).getAccountsByType(
        "com.motorola.ptt.Account");
    if (accounts != null) {
      for (Account account : accounts) {
        if (account.name.equals(name)) {
          return account;
        }
      }
      return null;
    } else {
      return null;
    }
  }

  public static Account newAccount(Context context, String name, String password) {
    Account account = new Account(name, "com.motorola.ptt.Account");
    AccountManager.get(context).addAccountExplicitly(account, password, null);
    return account;
  }

  public static void updateAccount(Context context, String newpass, String ndm, String xmpp) {
    String ndm_to_update;
    if (ndm != null) {
      ndm_to_update = ndm;
    }
    else {
      ndm_to_update = getNdmAccount(context);
    }

    String xmpp_to_update;
    if (xmpp != null) {
      xmpp_to_update = xmpp;
    }
    else {
      xmpp_to_update = getXmppAccount(context);
    }

    AccountManager mgr = AccountManager.get(context);
    Account account = getCurrentAccount(context);

    mgr.setPassword(account, newpass);

    if(!TextUtils.isEmpty(ndm_to_update))
      setNdmAccount(context, ndm_to_update);

    if(!TextUtils.isEmpty(xmpp_to_update))
      setXmppAccount(context, xmpp_to_update);
  }
  
  // Validate Subscriber id.
  // If the subscriber id has changed (SIM swap), the stored id is updated and
  // the NDM account is revalidated.
  public static void validateSubscriberId(Context ctx) {
    boolean detectedSimSwap = false;
   
    TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    String current_subid1 = telephonyManager.getSubscriberId();

    // Make sure that sub id is valid, If its valid sim then we can take action.
    if(current_subid1 == null || current_subid1.isEmpty())
      return;
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    // NULL won't be in here (Subscriber ID )
    String stored_subid1 = prefs.getString("preference_subscriber_id1", "");

    // First Case, there are no stored ID's.
    if (stored_subid1.isEmpty()) {
        // Save the non null sub id in shared preferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preference_subscriber_id1", current_subid1);
        editor.commit();

        // Try to activate where we are currently
        OmegaAccountActivator mgr = MainApp.getInstance().mOmegaAccountActivator;
        if (mgr != null) {
          mgr.cleanup();
          mgr.activate();
        }
    } else if (!stored_subid1.equals(current_subid1)) {
      detectedSimSwap = true;
      // The sub id has changed, keep the shared preferences synchronized with it.
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("preference_subscriber_id1", current_subid1);
      editor.commit();
    }
    if(!MainApp.isSubscriptionModeOn() && detectedSimSwap && AccountHelper.getNdmAccount(ctx)!= null) {
      // Revalidate credentials after a SIM swap
      AccountHelper.revalidateNdmAccount(ctx);
    }
  }

  /**
   * Clears locally stored user data.
   * @param context
   */

  public static void clearLocalUserData(Context context) {
    // general shared preferences
      PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
      // NDM config
      context.getSharedPreferences("NDM_CONFIG", Context.MODE_PRIVATE).edit().clear().commit();
      // Pre-load preferences
      context.getSharedPreferences("preloadpref", Context.MODE_PRIVATE).edit().clear().commit();
      // Configuration preferences
      context.getSharedPreferences("_configration_update_preferences", Context.MODE_PRIVATE).edit().clear().commit();
      // Contacts cache and PTT profile data
      ContactManager.inflateCache();
      ContactManager.deletePttPrifileData(context);
  }

  /**
   * Marks NDM account as not-validated so that the login process has to be gone through again.
   * Posts a notification with a pending intent to revalidate credentials.
   * @param context
   */
  public static void revalidateNdmAccount(Context context) {

    Account a = getCurrentAccount(context);

    if(a != null) {

      AccountManager am = AccountManager.get(context);

      // flag account as not-initialized
      Context c = context;
      NdmAccount.setNdmEnabled(false);
      am.invalidateAuthToken("com.motorola.ptt.Account", am.peekAuthToken(a, "com.motorola.ptt"));
      am.setPassword(a, "f9996mqyjji08h2zzp79");
      am.setUserData(a, NDM_DATA, "");
      am.setUserData(a, XMPP_DATA, "");
      XmppAccount.initialize(c);

      // if the SIM was reported as blocked, reset the error (force to revalidate credentials).
      if(MainApp.getOmegaActivationError().equals("OMEGA_SIM_BLOCKED")) {
        MainApp.setOmegaActivationError("");
      }

      // refresh NDM account to reflect pending-ndm-login state
      NdmSettings.getInstance(c).refresh();
      MainApp.getInstance().saveLoginAttemptState(2);

      // Update service status notification.
      NotificationBoss.getInstance().notifyServiceStatus(2);

      // Notify manager
      NotificationBoss.getInstance().notify(NotificationBoss.NotificationType.REVALIDATE_CREDS,
              getRevalidateCredentialsIntent(context));
    }
  }

  /**
   * Simply create a Pending Intent to be used in case we need to request creds.
   * @param context
   */
  public static PendingIntent getRevalidateCredentialsIntent(Context context) {
    Intent intent = NdmAccount.getAutoLoginIntent(getCurrentAccount(context).name,
            "com.motorola.ptt", true);
    intent.putExtra("EXTRA_AUTO_LOGIN", false);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    return pintent;
  }

  /**
   * Remove Account
   */

  public static void removeAccount(Context context) {
    Account account = getCurrentAccount(context);

    if (account != null) {

      PreferenceManager.getDefaultSharedPreferences(context)
          .edit()
          .putInt("preference_login_attempt_status", 1)
          .commit();

      AccountManager.get(context).removeAccount(account, null, new Handler());
    }
  }

}
