/*
 * Converts a contact card between three forms: rows of the Android contacts provider, UTF-8 vCard
 * text with numeric type codes, and intents for display or for the contacts app. The readers
 * (getVcontact, getVcontactFromByteArray, and getVcontactFromStr, which Base64-decodes first) fill
 * two parallel lists of type codes and values through add. ofKind then returns a VTalkGroup copy
 * when the card has a talk group and no first private number. The writers reverse this:
 * toByteArray and toIcardStr produce the link text, putInsertExtras fills the view and insert
 * intents, and addDataOperations builds the provider rows that addContact and editContact apply.
 */
package com.motorola.ptt.ptx.app;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.ptx.PTXContactHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A contact card pushed over PTX: a name and a list of typed entries (numbers, e-mail, PTT
 * numbers, talk groups). The type codes are those ContactAttachmentActivity labels: 0 main,
 * 1 private (PTT), 2 home, 3 work, 4 mobile, 5 fax, 6 pager, 7 talk group, 9 other, 10 e-mail,
 * 14 second private, 15 second e-mail, 24 Wi-Fi private.
 * <p>
 * On the link a card is UTF-8 vCard text:
 * "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:name\r\nTEL;code:number\r\nEMAIL;code:address\r\nEND:VCARD\r\n".
 * Its "icard string" (PTX_DATA, the VIEW_CONTACT_KEY extra) is that text in Base64.
 */
public class VContacts {
    private static final String TAG = "VContacts";

    /**
     * Codes follow TEL; or EMAIL; in the vCard and are kept in mTypes. isPhone accepts 0, 2 to 6
     * and 9, and isEmail accepts 10 and 15. addDataOperations writes every other code, such as 1,
     * 7, 14 and 24, as a row of MIMETYPE_PTT.
     */
    static final int TYPE_MAIN = 0;
    static final int TYPE_PRIVATE = 1;
    static final int TYPE_HOME = 2;
    static final int TYPE_WORK = 3;
    static final int TYPE_MOBILE = 4;
    static final int TYPE_FAX = 5;
    static final int TYPE_PAGER = 6;
    static final int TYPE_TALK_GROUP = 7;
    static final int TYPE_OTHER = 9;
    static final int TYPE_EMAIL = 10;
    static final int TYPE_PRIVATE2 = 14;
    static final int TYPE_EMAIL2 = 15;
    static final int TYPE_PRIVATE_WIFI = 24;

    /**
     * getVcontact reads rows of this mimetype as PTT numbers, or as talk groups when the value
     * starts with "#". addDataOperations writes them back with no type column, so only the prefix
     * and the row order decide the code again.
     */
    private static final String MIMETYPE_PTT = "vnd.android.cursor.item/vnd.iden20.profile";

    /**
     * May stay null: toByteArray then writes no FN line, and getVcontact fills it from the first
     * data row.
     */
    protected String mName;

    /**
     * Index i of mTypes pairs with index i of mValues. Only add appends, to both lists at once, so
     * their lengths stay equal. Order is kept and a type may repeat.
     */
    private final ArrayList<Integer> mTypes = new ArrayList<Integer>();
    private final ArrayList<String> mValues = new ArrayList<String>();

    /**
     * Set only through setCallerInfo and read only by toIcardIntent; a card that was never given
     * one sends no call extras.
     */
    private Map mCallerInfo;

    protected VContacts() {
    }

    /**
     * Null or blank values are dropped and kept values are trimmed, so " 555 " is stored as "555"
     * and "  " adds nothing.
     */
    protected void add(int type, String value) {
        if (value != null && value.trim().length() > 0) {
            mTypes.add(Integer.valueOf(type));
            mValues.add(value.trim());
        }
    }

    private boolean has(int type) {
        return mTypes.contains(Integer.valueOf(type));
    }

    /**
     * A card with a talk group and no private PTT number is a talk group card.
     */
    private VContacts ofKind() {
        // For example, entries {7:"#12"} become a VTalkGroup, while {1:"100*2*3", 7:"#12"} stay a
        // plain VContacts.
        if (!has(TYPE_TALK_GROUP) || has(TYPE_PRIVATE)) {
            return this;
        }
        // The class of an object cannot change, so the name and both entry lists are copied into a
        // new VTalkGroup.
        VContacts group = new VTalkGroup();
        group.mName = mName;
        group.mTypes.addAll(mTypes);
        group.mValues.addAll(mValues);
        return group;
    }

    /**
     * Reads a contact of the contacts provider: a contact, lookup or raw contact URI. Null when
     * the contact does not exist.
     */
    public static VContacts getVcontact(ContentResolver resolver, Uri uri, String action) {
        // For a raw contact URI the first query projects CONTACT_ID, so contactId always names the
        // aggregate contact, whatever kind of URI is given.
        boolean raw = uri.getPathSegments().contains("raw_contacts");
        // -1 marks "not found". It covers a null cursor and an empty result alike.
        long contactId = -1;
        Cursor c = resolver.query(uri, new String[] { raw ? RawContacts.CONTACT_ID : Contacts._ID },
                null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                contactId = c.getLong(0);
            }
            c.close();
        }
        if (contactId < 0) {
            return null;
        }

        VContacts card = new VContacts();
        // Selecting by CONTACT_ID returns the rows of every raw contact joined into this contact,
        // in the provider's default order.
        c = resolver.query(Data.CONTENT_URI,
                new String[] { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DISPLAY_NAME },
                Data.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
        if (c == null) {
            return null;
        }
        while (c.moveToNext()) {
            String mimetype = c.getString(0);
            String value = c.getString(1);
            // This runs before the null-value check, so a row with no DATA1 can still supply the
            // display name.
            if (card.mName == null) {
                card.mName = c.getString(3);
            }
            if (value == null) {
                continue;
            }
            // The first private number gets code 1 and every later one gets code 14. This is the
            // same scheme as the PTT-looking phone numbers on the next branch.
            if (MIMETYPE_PTT.equals(mimetype)) {
                card.add(value.startsWith("#") ? TYPE_TALK_GROUP : card.nextPrivateType(), value);
            } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                // the app's own notion of a PTT number (see ContactUtils.CONTACT_SELECTION)
                card.add(value.matches(".+\\*.+\\*.+") ? card.nextPrivateType()
                        : fromPhoneType(c.getInt(2)), value);
            } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                // The first e-mail gets code 10 and every later one gets code 15.
                card.add(card.has(TYPE_EMAIL) ? TYPE_EMAIL2 : TYPE_EMAIL, value);
            }
        }
        c.close();
        return card.ofKind();
    }

    /**
     * Returns 1 until a code 1 entry exists, then 14 for each further call.
     */
    private int nextPrivateType() {
        return has(TYPE_PRIVATE) ? TYPE_PRIVATE2 : TYPE_PRIVATE;
    }

    /**
     * Decodes a card received over PTX. Null when the data holds no vCard.
     */
    public static VContacts getVcontactFromByteArray(ContentResolver resolver, byte[] data,
            String action) {
        if (data == null) {
            return null;
        }
        String text = new String(data, StandardCharsets.UTF_8);
        // The marker may appear anywhere in the text. Without it the bytes are treated as not a
        // card, and the method logs and returns null.
        if (!text.contains("BEGIN:VCARD")) {
            OLog.w(TAG, "getVcontactFromByteArray, no vCard in the data");
            return null;
        }

        VContacts card = new VContacts();
        // Accepts both CRLF and bare LF line ends. Lines such as BEGIN, VERSION and END have a
        // colon but match no prefix, so they are ignored.
        for (String line : text.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            // If there is more than one FN line, the last one wins.
            if (line.startsWith("FN:")) {
                card.mName = line.substring(colon + 1);
            } else if (line.startsWith("TEL;") || line.startsWith("EMAIL;")) {
                try {
                    // The code is the text between the first ';' and the first ':'. "TEL;4:555"
                    // adds (4, "555"). The value is everything after that colon, so "TEL;4:1:2"
                    // stores "1:2". A code that is not a number, as in "TEL;x:1", is logged and
                    // skipped. A numeric code outside the known set is kept as it is.
                    card.add(Integer.parseInt(line.substring(line.indexOf(';') + 1, colon)),
                            line.substring(colon + 1));
                } catch (NumberFormatException e) {
                    OLog.w(TAG, "getVcontactFromByteArray, skipping line " + line);
                }
            }
        }
        return card.ofKind();
    }

    /**
     * Decodes an icard string (Base64 vCard). Null for no string.
     */
    public static VContacts getVcontactFromStr(ContentResolver resolver, String icard,
            String action) {
        if (icard == null) {
            return null;
        }
        // Decodes with the package's Base64 class, then parses as received bytes.
        return getVcontactFromByteArray(resolver, Base64.decodeBase64(icard.getBytes()), action);
    }

    /**
     * Produces exactly what getVcontactFromByteArray parses. For example, name "Ann" with entry
     * (4, "555") gives "...FN:Ann\r\nTEL;4:555\r\nEND:VCARD\r\n". Codes 10 and 15 go on EMAIL
     * lines and every other code goes on a TEL line, talk groups included.
     */
    private byte[] toByteArray() {
        StringBuilder sb = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        if (mName != null) {
            sb.append("FN:").append(oneLine(mName)).append("\r\n");
        }
        for (int i = 0; i < mTypes.size(); i++) {
            int type = mTypes.get(i).intValue();
            sb.append(isEmail(type) ? "EMAIL;" : "TEL;").append(type).append(':')
                    .append(oneLine(mValues.get(i))).append("\r\n");
        }
        sb.append("END:VCARD\r\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A line break inside a value would split it across lines for the parser. Each run of CR or LF
     * becomes one space, so "A\r\nB" becomes "A B".
     */
    private static String oneLine(String value) {
        return value.replaceAll("[\r\n]+", " ");
    }

    /**
     * Uses the standard java.util.Base64 encoder. getVcontactFromStr reads the result back.
     */
    public String toIcardStr() {
        return java.util.Base64.getEncoder().encodeToString(toByteArray());
    }

    public String getName() {
        return mName;
    }

    /**
     * A card is worth sending when it carries a PTT number or a talk group.
     */
    public boolean isValid() {
        return has(TYPE_PRIVATE) || has(TYPE_PRIVATE2) || has(TYPE_PRIVATE_WIFI)
                || has(TYPE_TALK_GROUP);
    }

    /**
     * One single-entry map per entry: type code to value.
     */
    public ArrayList<Map> toArrayList() {
        // A list of single-entry maps keeps entry order and repeated type codes, which one shared
        // map would collapse.
        ArrayList<Map> list = new ArrayList<Map>();
        for (int i = 0; i < mTypes.size(); i++) {
            Map<Integer, String> entry = new HashMap<Integer, String>();
            entry.put(mTypes.get(i), mValues.get(i));
            list.add(entry);
        }
        return list;
    }

    /**
     * The call the card came with: "CONNECT_TIME" (Long) and "CONNECT_NUMBER" (String), as
     * PTXApp.getPTTCallInfo gives them.
     */
    public void setCallerInfo(Map callerInfo) {
        mCallerInfo = callerInfo;
    }

    /**
     * The intent that shows the card (ContactAttachmentActivity) and is stored with its call-log
     * row: the icard string under VIEW_CONTACT_KEY, the card as contact-insert extras under
     * MYINFO (what PTXContactHelper and MyInfo read), and the call it came with.
     */
    public Intent toIcardIntent(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(PTXContactHelper.VIEW_CONTACT_KEY, toIcardStr());
        // This bare intent only carries the insert extras. toUri(0) flattens it into a string so
        // it can travel as one extra of the outer intent.
        Intent card = new Intent();
        putInsertExtras(card);
        intent.putExtra(PTXContactHelper.MYINFO, card.toUri(0));
        if (mCallerInfo != null) {
            // CONNECT_TIME is put only when the map holds a Long. CONNECT_NUMBER is always put,
            // even when absent, in which case it is null.
            Object time = mCallerInfo.get("CONNECT_TIME");
            if (time instanceof Long) {
                intent.putExtra("CONNECT_TIME", ((Long) time).longValue());
            }
            intent.putExtra("CONNECT_NUMBER", (String) mCallerInfo.get("CONNECT_NUMBER"));
        }
        return intent;
    }

    /**
     * Lets the contacts app add the card to a new or an existing contact.
     */
    public Intent getInsertOrEditIntent() {
        // With the contact item type, the contacts app can apply these extras to a new contact or
        // to one the user picks.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(Contacts.CONTENT_ITEM_TYPE);
        putInsertExtras(intent);
        return intent;
    }

    /**
     * ContactsContract.Intents.Insert extras: name, up to three phones with their types, the two
     * e-mails; PTT numbers as "PTT"/"PTT_TYPE" and "PTT2"/"PTT2_TYPE" (PTXContactHelper's types).
     */
    private void putInsertExtras(Intent intent) {
        // phones and phoneTypes are index-aligned slots, filled in entry order through the counter
        // phone.
        String[] phones = { ContactsContract.Intents.Insert.PHONE,
                ContactsContract.Intents.Insert.SECONDARY_PHONE,
                ContactsContract.Intents.Insert.TERTIARY_PHONE };
        String[] phoneTypes = { ContactsContract.Intents.Insert.PHONE_TYPE,
                ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
                ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE };
        int phone = 0;

        intent.putExtra(ContactsContract.Intents.Insert.NAME, mName);
        for (int i = 0; i < mTypes.size(); i++) {
            int type = mTypes.get(i).intValue();
            String value = mValues.get(i);
            // putExtra replaces an earlier value under the same key, so with two code 10 entries
            // the last one is used.
            if (type == TYPE_EMAIL) {
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, value);
            } else if (type == TYPE_EMAIL2) {
                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, value);
            } else if (type == TYPE_PRIVATE) {
                intent.putExtra("PTT", value);
                intent.putExtra("PTT_TYPE", PTXContactHelper.TYPE_PTT1);
            } else if (type == TYPE_PRIVATE2 || type == TYPE_PRIVATE_WIFI) {
                intent.putExtra("PTT2", value);
                intent.putExtra("PTT2_TYPE", type == TYPE_PRIVATE2 ? PTXContactHelper.TYPE_PTT2
                        : PTXContactHelper.TYPE_WIFI);
            } else if (isPhone(type) && phone < phones.length) {
                intent.putExtra(phones[phone], value);
                intent.putExtra(phoneTypes[phone], toPhoneType(type));
                phone++;
            }
        }
    }

    /**
     * Adds the card as a new contact; returns its lookup URI, or null if the insert failed.
     */
    public Uri addContact(Context context) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Operation 0 inserts the raw contact with a null account type and name. The later
        // operations refer back to its id.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null).build());
        // The back reference to index 0 takes the raw contact id that operation 0 produced when
        // the batch runs.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, mName).build());
        addDataOperations(ops, -1);
        try {
            ContentProviderResult[] results = context.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, ops);
            // results[0].uri is the new raw contact's URI, which getContactLookupUri turns into
            // the aggregate contact's lookup URI.
            return RawContacts.getContactLookupUri(context.getContentResolver(), results[0].uri);
        } catch (Exception e) {
            OLog.e(TAG, "addContact failed", e);
            return null;
        }
    }

    /**
     * Adds the card's entries to an existing contact (to its first raw contact).
     */
    public void editContact(Context context, long contactId) {
        ContentResolver resolver = context.getContentResolver();
        long rawContactId = -1;
        // Uses the first row in the provider's default order. Other raw contacts of the same
        // contact are left unchanged.
        Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
        if (c != null) {
            if (c.moveToFirst()) {
                rawContactId = c.getLong(0);
            }
            c.close();
        }
        if (rawContactId < 0) {
            OLog.w(TAG, "editContact, no raw contact for contact " + contactId);
            return;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        addDataOperations(ops, rawContactId);
        try {
            // Failures are only logged, so the caller cannot tell whether the rows were added.
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            OLog.e(TAG, "editContact failed", e);
        }
    }

    /**
     * One data row per entry; rawContactId -1 refers back to the raw contact inserted by ops[0].
     */
    private void addDataOperations(ArrayList<ContentProviderOperation> ops, long rawContactId) {
        for (int i = 0; i < mTypes.size(); i++) {
            int type = mTypes.get(i).intValue();
            ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI);
            // A negative id means the raw contact is inserted by ops[0] in the same batch. Any
            // other id is written directly.
            if (rawContactId < 0) {
                b.withValueBackReference(Data.RAW_CONTACT_ID, 0);
            } else {
                b.withValue(Data.RAW_CONTACT_ID, rawContactId);
            }
            b.withValue(Data.DATA1, mValues.get(i));
            // Code 10 is stored as a home e-mail and code 15 as a work e-mail, which are the two
            // slots VMyInfo fills.
            if (isEmail(type)) {
                b.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.TYPE, type == TYPE_EMAIL ? Email.TYPE_HOME : Email.TYPE_WORK);
            } else if (isPhone(type)) {
                b.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.TYPE, toPhoneType(type));
            } else {
                b.withValue(Data.MIMETYPE, MIMETYPE_PTT);
            }
            ops.add(b.build());
        }
    }

    private static boolean isEmail(int type) {
        return type == TYPE_EMAIL || type == TYPE_EMAIL2;
    }

    private static boolean isPhone(int type) {
        return type == TYPE_MAIN || (type >= TYPE_HOME && type <= TYPE_PAGER) || type == TYPE_OTHER;
    }

    private static int fromPhoneType(int phoneType) {
        switch (phoneType) {
            case Phone.TYPE_MAIN:
                return TYPE_MAIN;
            case Phone.TYPE_HOME:
                return TYPE_HOME;
            case Phone.TYPE_WORK:
                return TYPE_WORK;
            case Phone.TYPE_MOBILE:
                return TYPE_MOBILE;
            case Phone.TYPE_FAX_HOME:
            case Phone.TYPE_FAX_WORK:
            case Phone.TYPE_OTHER_FAX:
                return TYPE_FAX;
            case Phone.TYPE_PAGER:
            case Phone.TYPE_WORK_PAGER:
                return TYPE_PAGER;
            default:
                return TYPE_OTHER;
        }
    }

    /**
     * This mapping is coarser than fromPhoneType, so a round trip can change a type. For example,
     * Phone.TYPE_FAX_HOME reads as 5 and is written back as Phone.TYPE_FAX_WORK.
     */
    private static int toPhoneType(int type) {
        switch (type) {
            case TYPE_MAIN:
                return Phone.TYPE_MAIN;
            case TYPE_HOME:
                return Phone.TYPE_HOME;
            case TYPE_WORK:
                return Phone.TYPE_WORK;
            case TYPE_MOBILE:
                return Phone.TYPE_MOBILE;
            case TYPE_FAX:
                return Phone.TYPE_FAX_WORK;
            case TYPE_PAGER:
                return Phone.TYPE_PAGER;
            default:
                return Phone.TYPE_OTHER;
        }
    }
}
