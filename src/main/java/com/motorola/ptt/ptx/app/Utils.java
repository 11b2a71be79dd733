/*
 * Static helpers for incoming pushed data. Each notify method decodes the indication carried by an
 * intent into a location, link or contact card, records it in the call log with its own type code
 * (2007, 2006 or 2002), and posts an auto-cancelling notification. All notifications share one id,
 * so a new one replaces the previous. When PTXApp reports exactly one attachment, the notification
 * opens the item itself; otherwise it opens MainActivity's calls list under a summary title.
 */
package com.motorola.ptt.ptx.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.motorola.ptt.R;
import com.motorola.ptt.ptx.PTXIndData;

import java.io.IOException;
import java.util.Map;

public class Utils {

    public final static int NO_SERVICE_MASK = 0x0000;
    public final static int ALL_SERVICE_MASK_EXCEPT_PACKET_DATA = 0x000A;

    public final static boolean DBG = true;
    /**
     * Indication data must be longer than this many bytes to be used, and notifyLink skips this
     * prefix.
     */
    private static final int APPID_LENGTH = 4;

    // A Search key is physically present
    public static boolean isSearchKeyPresence(Context context) {
        // a QWERTY keyboard does not guarantee a search key, so also ask KeyCharacterMap
        return (context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY)
                && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_SEARCH);
    }

    public static void notifyLocation(Intent intent, Context context) {
        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        PTXApp appPtx = PTXApp.getInstance();
        String number = appPtx.getLastPTT();
        // Without a last PTT number, no location is logged or notified.
        if (number != null) {
            PTXIndData indData = new PTXIndData(intent);
            byte[] locationdata = indData.getIndData();

            // Data of 4 bytes or fewer is dropped without a notification.
            if ((locationdata != null) && (locationdata.length > APPID_LENGTH)) {
                PTXLocation locationinfo = null;
                try {
                    // An IOException while parsing leaves locationinfo null, and the method then
                    // returns silently.
                    locationinfo = new PTXLocation(locationdata);
                } catch (IOException e) {
                }
                if (locationinfo == null) {
                    return;
                }
                Intent locationIntent = locationinfo.toLocationIntent(Intent.ACTION_VIEW);
                // The intent is stored in the call log as its URI string.
                String intentUri = locationIntent.toURI();

                ContactUtils.addPTXToCallLog(context, intentUri, 2007);

                String locationStr = String.format(context
                        .getString(R.string.ptx_notify_location_number), PTXApp.getPTTName(context,
                        number));

                CharSequence contentTitle = null;

                Intent notificationIntent = null;
                // With exactly one attachment, tapping the notification opens the location view
                // directly.
                if (PTXApp.getInstance().getAttachmentCount() == 1) {

                    contentTitle = locationStr;
                    notificationIntent = locationIntent;
                } else {

                    contentTitle = PTXApp.getInstance().getNotiSummary(context);

                    notificationIntent = new Intent(context, com.motorola.ptt.MainActivity.class);
                    notificationIntent.setType("vnd.android.cursor.dir/iden_calls");
                }

                Notification notification = new Notification(
                        R.drawable.ic_ptx_incoming_contact, locationStr, System.currentTimeMillis());

                // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent
                // instead of keeping stale ones.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification.setLatestEventInfo(context, context.getText(R.string.ptx_notify_attachments),
                        contentTitle, contentIntent);

                // The shared id replaces any earlier link, contact or location notification.
                mgr.notify(R.string.ptx_notify_attachments, notification);

            }
        }
    }

    public static void notifyLink(Intent intent, Context context) {
        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        PTXApp appPtx = PTXApp.getInstance();
        String number = appPtx.getLastPTT();
        if (number != null) {
            PTXIndData indData = new PTXIndData(intent);
            byte[] data = indData.getIndData();

            if ((data != null) && (data.length > APPID_LENGTH)) {
                byte linkBytes[] = null;
                // Drops the 4-byte prefix. A 10-byte indication yields a 6-byte link taken from
                // offset 4.
                linkBytes = new byte[data.length - 4];
                System.arraycopy(data, 4, linkBytes, 0, linkBytes.length);

                // Decoded with the platform default charset.
                String linkUri = new String(linkBytes);
                Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUri));
                linkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                // With no component, the view intent is resolved through intent filters.
                linkIntent.setComponent(null);
                String intentUri = linkIntent.toURI();

                ContactUtils.addPTXToCallLog(context, intentUri, 2006);

                String linkStr = String.format(context
                        .getString(R.string.ptx_notify_link_number), PTXApp.getPTTName(context,
                        number));

                CharSequence contentTitle = null;
                Intent notificationIntent = null;

                if (PTXApp.getInstance().getAttachmentCount() == 1) {

                    contentTitle = linkStr;
                    notificationIntent = linkIntent;
                } else {

                    contentTitle = PTXApp.getInstance().getNotiSummary(context);
                    notificationIntent = new Intent(context, com.motorola.ptt.MainActivity.class);
                    notificationIntent.setType("vnd.android.cursor.dir/iden_calls");
                }
                Notification notification = new Notification(
                        R.drawable.ic_ptx_incoming_contact, linkStr, System.currentTimeMillis());

                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification.setLatestEventInfo(context, context
                        .getText(R.string.ptx_notify_attachments), contentTitle, contentIntent);

                mgr.notify(R.string.ptx_notify_attachments, notification);
            }
        }
    }

    public static void notifyContact(Intent intent, Context context) {
        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        PTXApp appPtx = PTXApp.getInstance();
        // Unlike the other two methods, a null last PTT number does not stop this one; the null is
        // passed on to getPTTName.
        String number = appPtx.getLastPTT();

        PTXIndData indData = new PTXIndData(intent);
        byte[] vcontactData = indData.getIndData();
        // If the bytes cannot be turned into a contact card, nothing is logged or notified.
        VContacts vcontact = VContacts.getVcontactFromByteArray(context
                .getContentResolver(), vcontactData, intent.getAction());

        if (vcontact != null) {
            // The CALL_INFO extra is read as a raw Map and attached to the card before any intent
            // is built.
            Map callerInfo = (Map)intent.getSerializableExtra("CALL_INFO");
            vcontact.setCallerInfo(callerInfo);
            Intent i = vcontact
                    .toIcardIntent("com.motorola.ptt.ptx.ACTION_PTX_VIEW_CONTACT");

            String intentUri = i.toURI();
          //add call log
            ContactUtils.addPTXToCallLog(context, intentUri, 2002);

            CharSequence contentTitle = null;

            Intent notificationIntent = null;

            String contactStr = String.format(context.getString(R.string.ptx_notify_contact_number), PTXApp.getPTTName(
                    context, number));
            if (PTXApp.getInstance().getAttachmentCount() == 1) {

                contentTitle = contactStr;

                // Builds a second intent for the notification, separate from the one logged above.
                notificationIntent = vcontact
                        .toIcardIntent("com.motorola.ptt.ptx.ACTION_PTX_VIEW_CONTACT");

            } else {

                contentTitle = PTXApp.getInstance().getNotiSummary(context);
                notificationIntent = new Intent(context, com.motorola.ptt.MainActivity.class);
                notificationIntent.setType("vnd.android.cursor.dir/iden_calls");

            }

            Notification notification = new Notification(
                    R.drawable.ic_ptx_incoming_contact, contactStr, System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(context, context
                    .getText(R.string.ptx_notify_attachments), contentTitle, contentIntent);

            mgr.notify(R.string.ptx_notify_attachments, notification);

        }
    }

}
