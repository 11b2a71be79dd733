package com.motorola.ptt.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.motorola.ptt.CallInterfaceActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.PrivateCallActivity;
import com.motorola.ptt.PttErrorMsg;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch.DispatchState;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask.Direction;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask.Service;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask.Source;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask.Status;
import com.motorola.ptt.frameworks.logger.OLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PttUtils {

  /**
   * Holds 0 until first resolved. After that it holds -1 (unavailable) or the native code, and it
   * is not looked up again for the life of the process.
   */
  private static int sNativePttKeyCode = 0;

  private static String TAG = "PttUtils";

  public static final int NO_SERVICE_MASK = 0;
  public static final int ALL_SERVICE_MASK = 1;
  public static final int DISPATCH_CALL_MASK = 2;
  public static final int INCOMING_DISPATCH_CALL_MASK = 3;
  public static final int IDLE_DEFAULT_MASK = 4;
  /**
   * Same value as IDLE_DEFAULT_MASK. doServiceMask treats both as masking incoming group calls.
   */
  public static final int INCOMING_GROUP_CALL_MASK = 4;
  public static final int INCOMING_GROUP_CALL_UNMASK = 5;
  public static final int MO_CALL_ALERT_MASK = 6;
  public static final int MO_CALL_ALERT_UNMASK = 7;
  public static final int MT_CALL_ALERT_MASK = 8;
  public static final int PRIVATE_CALL_INUSE_MASK = 9;
  public static final int ALL_SERVICE_MASK_EXCEPT_PACKET_DATA = 10;
  public static final int MO_PD_SERVICE_MASK = 11;
  public static final int MO_PD_SERVICE_UNMASK = 12;
  public static final int MT_CALL_SDGC_MASK = 13;
  public static final int MO_CALL_SDGC_MASK = 14;

  /**
   * Dispatch a private call using the supplied target address. If the address
   * format is invalid, an error message is shown to the user.
   */
  public static void dialPrivate(Context context, String address) {
    if (!isValidTargetAddress(address)) {
      OLog.w(TAG, "dialPrivate, invalid target address = " + address);
      PttErrorMsg.showErrorMsgFromApp(context, 1);
      PttTonePlayer.startTone(context, 7);
    } else {
      // verify no outstanding dispatch calls active
      if (!isDispatchCallActive()) {
        // have PTT app send the request
        Intent screen_intent = new Intent(context, PrivateCallActivity.class);
        screen_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
          | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Validation ran on the raw address. Only the converted form is sent to
        // PrivateCallActivity.
        String dialAddress = DispatchNumberUtils.convertToEncodeableUFMI(address);
        screen_intent.putExtra("address", dialAddress);
        context.startActivity(screen_intent);
      } else {
        OLog.w(TAG, "dialPrivate, ignoring dial request because another call is active");
        Toast.makeText(context, R.string.error_user_already_in_call, Toast.LENGTH_SHORT).show();
      }
    }
  }

  public static void dialPrivate(Context context, String address, boolean ispttkey) {
    if (ispttkey) {
      // On the PTT key, an empty address with no active call does nothing. While a call is active,
      // a valid address still starts PrivateCallActivity, and an empty one shows the
      // invalid-address error.
      if (isDispatchCallActive() || !TextUtils.isEmpty(address)) {
        if (!isValidTargetAddress(address)) {
          OLog.w(TAG, "dialPrivate, invalid target address = " + address);
          PttErrorMsg.showErrorMsgFromApp(context, 1);
          PttTonePlayer.startTone(context, 7);
        } else {
          Intent screen_intent = new Intent(context, PrivateCallActivity.class);
          screen_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
          String dialAddress = DispatchNumberUtils.convertToEncodeableUFMI(address);
          screen_intent.putExtra("address", dialAddress);
          context.startActivity(screen_intent);
        }
      }
    } else {
      // The active-call check is repeated inside dialPrivate(Context, String).
      if (isDispatchCallActive()) {
        OLog.w(TAG, "dialPrivate, ignoring dial request because another call is active");
        Toast.makeText(context, R.string.error_user_already_in_call, Toast.LENGTH_SHORT).show();
      } else {
        dialPrivate(context, address);
      }
    }
  }

  /**
   * Dispatch an sdgc to the supplied talkgroup address. If the address format
   * is invalid, an error message is shown to the user.
   */
  public static void dialGroup(Context context, String group) {
    if (!TextUtils.isEmpty(group)) {
      // A bare number gets '#' so dialPrivate validates it as a group, e.g. "5" becomes "#5". A
      // null or empty group does nothing.
      group = group.startsWith("#") ? group : "#" + group;
      dialPrivate(context, group);
    }
  }

  /**
   * Send a call alert using the supplied target address. If the address format
   * is invalid, an error message is shown to the user.
   */
  public static void dialCallAlert(Context context, String address) {
    if (!isValidTargetAddress(address)) {
      OLog.w(TAG, "dialCallAlert, invalid target address = " + address);
      PttErrorMsg.showErrorMsgFromApp(context, 1);
      PttTonePlayer.startTone(context, 7);

    } else {
      // verify no outstanding dispatch calls active
      if (!isDispatchCallActive()) {
        Intent intent = new Intent(context, CallInterfaceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
          | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setAction("android.intent.action.VIEW");
        // Need a distinct content type so the call alert activity is started
        // rather than the edit contact activity
        intent.setType("vnd.android.cursor.item/vnd.iden20.profile_alert");
        String dialAddress = DispatchNumberUtils.convertToEncodeableUFMI(address);
        intent.putExtra("address", dialAddress);
        context.startActivity(intent);
      } else {
        OLog.w(TAG, "dialCallAlert, ignoring dial request because another call is active");
        Toast.makeText(context, R.string.error_user_already_in_call, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Place a phone call using the supplied phone number.
   */
  public static void dialPhoneCall(Context context, String phoneNumber) {
    // The number is not validated. ACTION_CALL needs the CALL_PHONE permission.
    Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * Ask the service to join a talkgroup using the supplied talkgroup address.
   * Validity of the address is not checked.
   */
  public static void joinGroup(Context context, String address) {
    Intent intent = new Intent("com.motorola.ptt.JOIN_TALKGROUP");
    // With an empty address, the broadcast is sent with no "address" extra.
    if (!TextUtils.isEmpty(address)) {
      address = address.startsWith("#") ? address : "#" + address;
      intent.putExtra("address", address);
    }
    context.sendBroadcast(intent);
  }

  /**
   * Gets the current joined talkgroup id as known by the stack
   * 
   * @return id of the joined talkgroup. If there is no joined talkgroup, zero
   *         (0) is returned
   */
  public static int getCurrentJoinedTgId() {
    int tgId = 0;
    MainApp app = MainApp.getInstance();

    MainService.MainServiceBinder binder = app.getMainServiceBinder();
    // the main service binder may be null
    if (binder != null) {
      tgId = binder.getCurrentJoinedTgId();
    }
    return tgId;
  }

  /**
   * Request a change in call masking. Allowed masks are defined in
   * PttUtils.java. If a mask is not defined, an empty mask list is sent.
   */
  public static void doServiceMask(Dispatch ipDispatch, Source source, int svc_mask) {
    // Masks without a case below, such as DISPATCH_CALL_MASK or MO_PD_SERVICE_MASK, reach
    // maskServices as an empty list.
    ArrayList<ServiceMask> serviceMask = new ArrayList<ServiceMask>();

    switch (svc_mask) {
    case ALL_SERVICE_MASK:
      // mask all services
      serviceMask = ServiceMask.createMaskAll(Status.MASK, Direction.BOTH);
      break;

    case NO_SERVICE_MASK:
      // unmask all services
      serviceMask = ServiceMask.createMaskAll(Status.UNMASK, Direction.BOTH);
      break;

    case INCOMING_GROUP_CALL_MASK:
      // mask incoming group calls
      serviceMask.add(new ServiceMask(Service.GROUP_CALL, Direction.INCOMING, Status.MASK));
      break;

    case INCOMING_GROUP_CALL_UNMASK:
      // unmask incoming group calls
      serviceMask.add(new ServiceMask(Service.GROUP_CALL, Direction.INCOMING, Status.UNMASK));
      break;

    // MO_CALL_ALERT_UNMASK reverses the first four entries here but not the packet data entry.
    case MO_CALL_ALERT_MASK:
      // mask group calls
      serviceMask.add(new ServiceMask(Service.GROUP_CALL, Direction.BOTH, Status.MASK));

      // mask private calls
      serviceMask.add(new ServiceMask(Service.PRIVATE_CALL, Direction.BOTH, Status.MASK));

      // mask sdgc
      serviceMask.add(new ServiceMask(Service.SDGC, Direction.BOTH, Status.MASK));

      // mask outgoing interconnect calls
      serviceMask.add(new ServiceMask(Service.INTERCONNECT, Direction.OUTGOING, Status.MASK));

      // mask packet data
      serviceMask.add(new ServiceMask(Service.PACKET_DATA, Direction.OUTGOING, Status.MASK));
      break;

    case MO_CALL_ALERT_UNMASK:
      // unmask group calls
      serviceMask.add(new ServiceMask(Service.GROUP_CALL, Direction.BOTH, Status.UNMASK));

      // unmask private calls
      serviceMask.add(new ServiceMask(Service.PRIVATE_CALL, Direction.BOTH, Status.UNMASK));

      // unmask sdgc
      serviceMask.add(new ServiceMask(Service.SDGC, Direction.BOTH, Status.UNMASK));

      // unmask outgoing interconnect calls
      serviceMask.add(new ServiceMask(Service.INTERCONNECT, Direction.OUTGOING, Status.UNMASK));
      break;

    case MT_CALL_ALERT_MASK:
      // mask call alerts
      serviceMask.add(new ServiceMask(Service.CALL_ALERT, Direction.OUTGOING, Status.MASK));

      // mask group calls
      serviceMask.add(new ServiceMask(Service.GROUP_CALL, Direction.BOTH, Status.MASK));

      // mask private calls
      serviceMask.add(new ServiceMask(Service.PRIVATE_CALL, Direction.BOTH, Status.MASK));

      // mask INTERCONNECT calls
      serviceMask.add(new ServiceMask(Service.INTERCONNECT, Direction.BOTH, Status.MASK));

      // mask SMS
      serviceMask.add(new ServiceMask(Service.SMS, Direction.BOTH, Status.MASK));

      // mask SDGC
      serviceMask.add(new ServiceMask(Service.SDGC, Direction.BOTH, Status.MASK));
      break;

    case PRIVATE_CALL_INUSE_MASK:

      // mask group calls
      serviceMask.add(new ServiceMask(Service.GROUP_CALL, Direction.BOTH, Status.MASK));

      // mask SDGC
      serviceMask.add(new ServiceMask(Service.SDGC, Direction.BOTH, Status.MASK));

      // mask OUTGOING call alert
      serviceMask.add(new ServiceMask(Service.CALL_ALERT, Direction.OUTGOING, Status.MASK));

      // mask outgoing interconnect calls
      serviceMask.add(new ServiceMask(Service.INTERCONNECT, Direction.OUTGOING, Status.MASK));

      break;

    default:
      break;
    }

    if (ipDispatch != null) {
      ipDispatch.maskServices(serviceMask, source);
    } else {
      OLog.e(TAG, "doServiceMask, ipDispatch was null");
    }
  }

  /**
   * Check to see if the user is already in a dispatch call.
   */
  public static boolean isDispatchCallActive() {
    MainApp app = MainApp.getInstance();
    Dispatch ipDispatch = app.ipDispatch;
    // With no dispatch object, this reports no active call.
    return ipDispatch != null && ipDispatch.getDispatchState() != DispatchState.IDLE;
  }

  /**
   * Returns true if the supplied key code is the ptt key
   */
  public static boolean isPttKeycode(int keycode, Context context) {
    boolean isPttKey = false;
    if (keycode == getNativePttKeyCode(context)) {
      isPttKey = true;
    } else {
      // The preference is consulted only when no native PTT key is in use. If a native key exists,
      // any other keycode is rejected whatever the preference says.
      if (getNativePttKeyCode(context) == -1) {
        String ptt_key = getPreferredPttKeyCode(context);

        // Volume Up is counted as Volume Down, matching the migration in getPreferredPttKeyCode.
        if (KeyEvent.KEYCODE_VOLUME_UP == keycode) {
          keycode = KeyEvent.KEYCODE_VOLUME_DOWN;
        }
        isPttKey = (Integer.toString(keycode)).equals(ptt_key);
      }
    }

    return isPttKey;
  }

  /**
   * Returns true if the PTT Key is a on-screen button
   */
  public static boolean isSoftPttKey(Context context) {
    String[] ptt_key_codes = context.getResources().getStringArray(R.array.preferences_ptt_key_values);
    int length = ptt_key_codes.length;
    String ptt_key = getPreferredPttKeyCode(context);

    // The on-screen option must stay the last entry of preferences_ptt_key_values. An empty array
    // throws here.
    return ptt_key_codes[length - 1].equals(ptt_key);
  }

  /**
   * Reflect the presence of the ptt key declared in
   * android.view.KeyEvent.KEYCODE_PTT
   */
  public static int getNativePttKeyCode(Context context) {
    int ptt_code = -1;
    if (sNativePttKeyCode != 0) {
      ptt_code = sNativePttKeyCode;
    } else {
      // Check if we configured that the native PTT key should be used
      Resources resources = context.getResources();
      boolean useNativePTTKey = resources.getBoolean(R.bool.use_native_ptt_key);
      // When disabled by configuration, -1 is cached, so the reflection lookup is never tried.
      if (!useNativePTTKey) {
        OLog.e(TAG, "getNativePttKeyCode, ptt key is not available for use");
        ptt_code = sNativePttKeyCode = -1;
      } else {
        try {
          Class<?> clazz = Class.forName(KeyEvent.class.getName());
          // KEYCODE_PTT is looked up by name because it is not present on every platform build. A
          // missing field leaves -1, which is then cached.
          Field fieldPtt = clazz.getField("KEYCODE_PTT");
          ptt_code = fieldPtt.getInt(null);
        } catch (Exception e) {
          OLog.e(TAG, "getNativePttKeyCode, ptt key not available on this device");
        }
        sNativePttKeyCode = ptt_code;
      }
    }

    return ptt_code;
  }

  /**
   * Get the preferred PTT key code, defined by the user
   */
  public static String getPreferredPttKeyCode(Context context) {
    String ptt_key_code = null;

    SharedPreferences configPref = PreferenceManager.getDefaultSharedPreferences(context);

    // Falls back to Volume Down when nothing is stored.
    ptt_key_code = configPref.getString("preferences_ptt_key", String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN));
    // if the volume up key was previously selected, change it to Volume Down
    if (ptt_key_code.equals(String.valueOf(KeyEvent.KEYCODE_VOLUME_UP))) {
      ptt_key_code = String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN);
      SharedPreferences.Editor editor = configPref.edit();
      editor.putString("preferences_ptt_key", ptt_key_code);
      editor.commit();
    }

    return ptt_key_code;
  }

  /**
   * Get the name of the user-preferred ptt key
   */
  public static String getPreferredPttKeyName(Context context) {

    String ptt_key_name = null;
    if (getNativePttKeyCode(context) != -1) {
      String[] ptt_key_name_list = context.getResources().getStringArray(R.array.preferences_ptt_key_labels);
      int length = ptt_key_name_list.length;

      // With a native key, the first label names it, or "PTT" when the labels array is empty.
      ptt_key_name = length > 0 ? ptt_key_name_list[0] : "PTT";
    } else {

      // The map is rebuilt on every call. Values and labels are paired by index, so the labels
      // array must be at least as long as the values array. The result is null when the preference
      // is not among the values.
      Map<String, String> keyConfiguration = new HashMap<String, String>();

      if (keyConfiguration.isEmpty()) {
        String[] ptt_key_codes = context.getResources().getStringArray(R.array.preferences_ptt_key_values);
        String[] ptt_key_names = context.getResources().getStringArray(R.array.preferences_ptt_key_labels);

        for (int i = 0; i < ptt_key_codes.length; i++) {
          keyConfiguration.put(ptt_key_codes[i], ptt_key_names[i]);
        }
      }
      ptt_key_name = keyConfiguration.get(getPreferredPttKeyCode(context));
    }

    return ptt_key_name;
  }

  /**
   * Get the name of a ptt key set by the supplied key code.
   */
  public static String getPttKeyNameFromKeyCode(Context context, String key_code) {
    // key_code must not be null. Volume Up resolves to the Volume Down label. An unknown code
    // gives "" rather than null.
    if (key_code.equals(String.valueOf(KeyEvent.KEYCODE_VOLUME_UP))) {
      key_code = String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN);
    }

    String[] ptt_key_codes = context.getResources().getStringArray(R.array.preferences_ptt_key_values);
    String[] ptt_key_names = context.getResources().getStringArray(R.array.preferences_ptt_key_labels);

    int index = -1;
    for (int i = 0; i < ptt_key_codes.length; i++) {
      if (ptt_key_codes[i].equals(key_code)) {
        index = i;
        break;
      }
    }

    return (-1 != index) ? ptt_key_names[index] : "";
  }

  /**
   * Check if the supplied address matches that of the joined talkgroup.
   */
  public static boolean isTalkgroupJoined(String talkgroupAddress) {
    boolean joined = false;
    if (!TextUtils.isEmpty(talkgroupAddress)) {
      // gets the raw id without the #
      String id = talkgroupAddress.startsWith("#") ? talkgroupAddress.substring(1) : talkgroupAddress;

      try {
        int tgId = PttUtils.getCurrentJoinedTgId();
        String currtg = Integer.toString(tgId);
        joined = TextUtils.equals(id, currtg);
      } catch (Exception e) {
        OLog.e(TAG, "", e);
      }
    }
    return joined;
  }

  /**
   * Returns true if the supplied number is a valid group number. Group numbers
   * are preceded by '#' and should not exceed the range 1 - 255.
   */
  public static boolean isValidGroupNumber(String number) {

    boolean valid = false;
    // "#1" through "#255" are valid. "#", "#0", "#256" and non-numeric text are not. A bare "5"
    // fails because '#' is required.
    if ((number != null) && (number.length() >= 1) && (number.charAt(0) == '#')) {
      String temp = number.substring(1);
      try {
        int groupNo = Integer.parseInt(temp);
        if ((groupNo > 0) && (groupNo < 256)) {
          valid = true;
        }
      } catch (NumberFormatException ex) {
        valid = false;
      }
    } else {
      valid = false;
    }
    return valid;
  }

  /**
   * Returns true if the supplied target address is a valid group or ufmi
   * address.
   */
  public static boolean isValidTargetAddress(String targetAddressString) {
    boolean ret = false;
    // Null or empty is invalid. A leading '#' selects the group rule. Anything else is amended to
    // dispatch form and then checked as a UFMI.
    if (targetAddressString != null && targetAddressString.length() >= 1) {
      if (targetAddressString.charAt(0) == '#') {
        ret = isValidGroupNumber(targetAddressString);
      } else {
       ret = DispatchNumberUtils.isValidUFMI(DispatchNumberUtils.amendNumberToDispatchNumber(targetAddressString),true);
      }
    }

    return ret;
  }
}
