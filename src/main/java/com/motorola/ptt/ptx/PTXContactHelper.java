/*
 * Rebuilds contact details from an intent whose MYINFO string extra holds another intent
 * serialized as a URI. Each method parses that URI back into an Intent and reads ContactsContract
 * insert extras from it. getMyInfoFromIntent copies the name, two emails, up to three typed phone
 * numbers and two typed PTT slots into a MyInfo. getMobileNumber and getNameFromMyinfoIntent each
 * pull out a single field and return null on any failure. The parallel key arrays pair each value
 * extra with the extra that holds its type.
 */
package com.motorola.ptt.ptx;

import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.motorola.ptt.MyInfo;
import com.motorola.ptt.frameworks.logger.OLog;

import java.net.URISyntaxException;

public class PTXContactHelper {

    /**
     * Gates the verbose logging in getMobileNumber and getNameFromMyinfoIntent; it is public and
     * non-final, so callers can switch it at runtime.
     */
    public static boolean DBG = false;

    public static String TAG = "PTXContactHelper";

    /**
     * Codes expected in the extras named by intent_ptt_type_array; any other value, including -1
     * for an absent type, leaves that slot unread.
     */
    public static final int TYPE_PTT1 = 1;
    public static final int TYPE_PTT2 = 2;
    public static final int TYPE_WIFI = 3;

    /**
     * Key of the string extra that carries the serialized intent URI all three readers parse.
     */
    public static String MYINFO = "MYINFO_INTINT";
    public static String VIEW_CONTACT_KEY = "vcontact";
    public static String ACTION_VIEW_MYINFO = "com.motorola.ptt.ptx.ACTION_PTX_VIEW_MYINFO";
    public static String ACTION_VIEW_CONTACT = "com.motorola.ptt.ptx.ACTION_PTX_VIEW_CONTACT";

    /**
     * Entry i here names the extra holding a phone number, and entry i of intent_phones_type_array
     * names the extra holding its ContactsContract phone type, so both arrays must keep the same
     * length and order.
     */
    private static String[] intent_phones_array = {
            "phone",
            "secondary_phone",
            "tertiary_phone"
    };

    private static String[] intent_phones_type_array = {
            "phone_type",
            "secondary_phone_type",
            "tertiary_phone_type"
    };

    /**
     * Paired by index with intent_ptt_type_array, in the same way as the phone arrays.
     */
    private static String[] intent_ptt_array = {
            "PTT",
            "PTT2"
    };

    private static String[] intent_ptt_type_array = {
            "PTT_TYPE",
            "PTT2_TYPE"
    };
    
    private static final boolean DBGV = false;
    
    /**
     * Fills the passed MyInfo in place and returns it, or returns null when the extra is missing
     * or not a valid URI; the argument must be non-null when the extra is present. Name and emails
     * are always overwritten, with null if absent, while phone and PTT fields change only when
     * some slot carries the matching type.
     */
    public static MyInfo getMyInfoFromIntent(MyInfo mMyInfo, Intent intent) {

        String uri = intent.getStringExtra(PTXContactHelper.MYINFO);

        // A null extra and an empty string are both treated as missing.
        if (TextUtils.isEmpty(uri)) {
            OLog.e("MyInfo", "cant find exra: " + PTXContactHelper.MYINFO);
            mMyInfo = null;
        } else {
            Intent tmpIntent = null;
            
            try {
                tmpIntent = Intent.getIntent(uri);
            } catch (URISyntaxException e) {
                OLog.e("MyInfo", "wrong uri : " + uri);
                mMyInfo = null;
                // Returning here leaves every field of the passed object untouched.
                return mMyInfo;
            }

            mMyInfo.mName = tmpIntent.getStringExtra(ContactsContract.Intents.Insert.NAME);
            // The slot's type, not its position, picks the field: phone_type=TYPE_MOBILE with
            // phone="555" sets mMobile. If two slots share a type, the later slot overwrites the
            // earlier one.
            for (int i = 0; i < PTXContactHelper.intent_phones_type_array.length; i++) {
                int type = tmpIntent.getIntExtra(
                        PTXContactHelper.intent_phones_type_array[i],
                        -1);
                switch (type) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        mMyInfo.mHome = tmpIntent
                                .getStringExtra(PTXContactHelper.intent_phones_array[i]);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        mMyInfo.mMobile = tmpIntent
                                .getStringExtra(PTXContactHelper.intent_phones_array[i]);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        mMyInfo.mWork = tmpIntent
                                .getStringExtra(PTXContactHelper.intent_phones_array[i]);
                        break;
                }
            }

            // Same routing for PTT: PTT2_TYPE=1 puts the PTT2 value into mPTT, because the type
            // decides the target field.
            for (int i = 0; i < PTXContactHelper.intent_ptt_type_array.length; i++) {
                int type = tmpIntent.getIntExtra(PTXContactHelper.intent_ptt_type_array[i], -1);
                switch (type) {
                    case PTXContactHelper.TYPE_PTT1:
                        mMyInfo.mPTT = tmpIntent
                                .getStringExtra(PTXContactHelper.intent_ptt_array[i]);
                        break;
                    case PTXContactHelper.TYPE_PTT2:
                        mMyInfo.mPTT2 = tmpIntent
                                .getStringExtra(PTXContactHelper.intent_ptt_array[i]);
                        break;

                    case PTXContactHelper.TYPE_WIFI:
                        mMyInfo.mPTT2 = tmpIntent
                                .getStringExtra(PTXContactHelper.intent_ptt_array[i]);
                        break;
                }
            }

            // The primary email goes to the home field and the secondary email to the work field.
            mMyInfo.mEmailHome = tmpIntent
                    .getStringExtra(ContactsContract.Intents.Insert.EMAIL);
            mMyInfo.mEmailWork = tmpIntent
                    .getStringExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL);
        }

        return mMyInfo;

    }

    /**
     * Returns the number from the first phone slot whose type is TYPE_MOBILE. Returns null when
     * the extra is absent, no slot is mobile, or parsing throws; any Exception is swallowed.
     */
    public static String getMobileNumber(Intent intent) {
        String uri = intent.getStringExtra(PTXContactHelper.MYINFO);
        String mMobileNumber = null;
        Intent tempIntent = new Intent();
        if (uri == null) {
            OLog.w(TAG, "getMobileNumber: uri is null");
            mMobileNumber = null;
        } else {
            try {
                tempIntent = Intent.getIntent(uri);
                int i = 0;
                for (i = 0; i < PTXContactHelper.intent_phones_type_array.length; i++) {
                    int type = tempIntent
                            .getIntExtra(
                                    PTXContactHelper.intent_phones_type_array[i],
                                    -1);
                    if (DBG)
                        OLog.w(TAG, "getMobileNumberFromMyinfoIntent i= " + i + "type= " + type);
                    if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        mMobileNumber = tempIntent
                                .getStringExtra(PTXContactHelper.intent_phones_array[i]);
                        if (DBG)
                            OLog.w(TAG, "getMobileNumberFromMyinfoIntent mobileNumber= "
                                    + mMobileNumber);
                        // Stops at the first mobile slot, so an earlier slot wins here.
                        break;
                    }
                }
            } catch (Exception mException) {
                if (DBG)
                    OLog.w(TAG, "getMobileNumber");
            }
        }
        return mMobileNumber;
    }

    /**
     * Returns null without reading extras when the incoming intent has no action. Otherwise it
     * returns the NAME extra of the parsed URI intent, or null if the URI is absent or fails to
     * parse.
     */
    public static String getNameFromMyinfoIntent(Intent intent) {
        String name = null;

        if (null != intent.getAction()) {

            String uri = intent.getStringExtra(PTXContactHelper.MYINFO);
            Intent tempIntent = new Intent();
            if (uri == null) {
                OLog.w(TAG, "getNameFromMyinfoIntent:uri is null");
                name = null;
            } else {
                try {
                    tempIntent = Intent.getIntent(uri);
                    name = tempIntent
                            .getStringExtra(ContactsContract.Intents.Insert.NAME);
                } catch (Exception mException) {
                    if (DBG)
                        OLog.v(TAG, "getName");
                }
            }
        }
        return name;
    }
}
