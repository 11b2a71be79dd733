/*
 * Builds the insert and update operations for one raw contact of the PTT account and queues them
 * on a shared BatchOperation; nothing is written until that batch is executed. createNewContact
 * queues the raw contact insert and returns an instance whose data rows point to that insert by
 * its index in the batch. updateExistingContact returns one whose rows name a known raw contact
 * id. The add methods chain and skip empty values, the update methods queue a change only when the
 * value differs, and every URI is marked as coming from a sync adapter.
 */
package com.motorola.ptt.sync;

import static com.motorola.ptt.sync.SyncAdapterColumns.DATA_DETAIL;
import static com.motorola.ptt.sync.SyncAdapterColumns.DATA_PID;
import static com.motorola.ptt.sync.SyncAdapterColumns.DATA_SUMMARY;
import static com.motorola.ptt.sync.SyncAdapterColumns.MIME_PROFILE;
import static com.motorola.ptt.sync.SyncAdapterColumns.MIME_PROFILE_ALERT;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.motorola.ptt.R;

/**
 * Queues the operations that write one raw contact of the PTT account into a BatchOperation:
 * either a new raw contact (its data rows refer back to its insert in the same batch) or an
 * existing one. Empty values are not written.
 */
public class ContactOperations {
    private final Context mContext;
    private final BatchOperation mBatchOperation;
    private final boolean mIsNewContact;
    /**
     * Index in the batch of this contact's raw contact insert; read only when mIsNewContact is
     * set.
     */
    private final int mBackReference;
    /**
     * Row id of the existing raw contact; 0 and unread for a new contact.
     */
    private final long mRawContactId;

    private ContactOperations(Context context, boolean isNewContact, long rawContactId,
            BatchOperation batchOperation) {
        mContext = context;
        mIsNewContact = isNewContact;
        mRawContactId = rawContactId;
        mBatchOperation = batchOperation;
        // This is read before createNewContact adds the raw contact insert, so it is that insert's
        // index. With 3 operations already queued it is 3, and each data row takes its raw contact
        // id from result 3. The rows must be applied in the same batch as that insert for the
        // index to hold.
        mBackReference = batchOperation.size();
    }

    /** The raw contact's source id is the user id, so it can be found again by it. */
    public static ContactOperations createNewContact(Context context, long userId,
            String accountName, BatchOperation batchOperation) {
        ContactOperations op = new ContactOperations(context, true, 0, batchOperation);
        ContentValues values = new ContentValues();
        values.put(RawContacts.SOURCE_ID, userId);
        values.put(RawContacts.ACCOUNT_TYPE, "com.motorola.ptt.Account");
        values.put(RawContacts.ACCOUNT_NAME, accountName);
        // Allowing a yield here lets the provider's transaction yield between contacts. Data rows
        // are queued with yielding off, so one contact's rows are not split.
        batchOperation.add(newInsertCpo(RawContacts.CONTENT_URI, true).withValues(values).build());
        return op;
    }

    public static ContactOperations updateExistingContact(Context context, long rawContactId,
            BatchOperation batchOperation) {
        return new ContactOperations(context, false, rawContactId, batchOperation);
    }

    public ContactOperations addDisplayName(String name) {
        if (!TextUtils.isEmpty(name)) {
            ContentValues values = new ContentValues();
            values.put(StructuredName.DISPLAY_NAME, name);
            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            addInsertOp(values);
        }
        return this;
    }

    public ContactOperations addEmail(String email) {
        if (!TextUtils.isEmpty(email)) {
            ContentValues values = new ContentValues();
            values.put(Email.ADDRESS, email);
            values.put(Email.TYPE, Email.TYPE_OTHER);
            values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            addInsertOp(values);
        }
        return this;
    }

    public ContactOperations addPhone(String phone, int phoneType) {
        if (!TextUtils.isEmpty(phone)) {
            ContentValues values = new ContentValues();
            values.put(Phone.NUMBER, phone);
            values.put(Phone.TYPE, phoneType);
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            addInsertOp(values);
        }
        return this;
    }

    /**
     * Adds the PTT call and call alert rows for the number, laid out as ContactsPreloader writes
     * them; the name is the raw contact's display name and is not stored again.
     */
    public ContactOperations addPttProfileAction(String ptt, String name) {
        // Both rows carry the same PTT number and summary and differ only in MIME type and detail
        // label; an empty number adds neither.
        if (!TextUtils.isEmpty(ptt)) {
            ContentValues values = new ContentValues();
            values.put(Data.MIMETYPE, MIME_PROFILE);
            values.put(DATA_PID, ptt);
            values.put(DATA_SUMMARY, mContext.getString(R.string.native_contact_omega_title));
            values.put(DATA_DETAIL, mContext.getString(R.string.native_contact_omega_ptt_lable));
            addInsertOp(values);

            values = new ContentValues();
            values.put(Data.MIMETYPE, MIME_PROFILE_ALERT);
            values.put(DATA_PID, ptt);
            values.put(DATA_SUMMARY, mContext.getString(R.string.native_contact_omega_title));
            values.put(DATA_DETAIL, mContext.getString(R.string.native_contact_omega_alert_lable));
            addInsertOp(values);
        }
        return this;
    }

    public void updateName(Uri uri, String existingGivenName, String existingFamilyName,
            String givenName, String familyName) {
        ContentValues values = new ContentValues();
        // TextUtils.equals treats two nulls as equal, so an unchanged part, null or not, is left
        // out. If neither part changed, no operation is queued.
        if (!TextUtils.equals(existingGivenName, givenName)) {
            values.put(StructuredName.GIVEN_NAME, givenName);
        }
        if (!TextUtils.equals(existingFamilyName, familyName)) {
            values.put(StructuredName.FAMILY_NAME, familyName);
        }
        if (values.size() > 0) {
            mBatchOperation.add(newUpdateCpo(uri).withValues(values).build());
        }
    }

    public void updatePhone(String existingPhone, String phone, Uri uri) {
        if (!TextUtils.equals(existingPhone, phone)) {
            mBatchOperation.add(newUpdateCpo(uri).withValue(Phone.NUMBER, phone).build());
        }
    }

    /**
     * This method takes the new address first and the existing one second, the reverse of
     * updatePhone's order.
     */
    public void updateEmail(String email, String existingEmail, Uri uri) {
        if (!TextUtils.equals(existingEmail, email)) {
            mBatchOperation.add(newUpdateCpo(uri).withValue(Email.ADDRESS, email).build());
        }
    }

    /** The sync adapter writes as the account's owner (caller_is_syncadapter). */
    public static ContentProviderOperation.Builder newInsertCpo(Uri uri, boolean yieldAllowed) {
        return ContentProviderOperation.newInsert(asSyncAdapter(uri)).withYieldAllowed(yieldAllowed);
    }

    public static ContentProviderOperation.Builder newDeleteCpo(Uri uri, boolean yieldAllowed) {
        return ContentProviderOperation.newDelete(asSyncAdapter(uri)).withYieldAllowed(yieldAllowed);
    }

    private static ContentProviderOperation.Builder newUpdateCpo(Uri uri) {
        return ContentProviderOperation.newUpdate(asSyncAdapter(uri));
    }

    private static Uri asSyncAdapter(Uri uri) {
        // Adds caller_is_syncadapter=true, so the contacts provider handles the change as coming
        // from the account's sync adapter rather than from the user.
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /**
     * Every data row passes through here, so the link to the raw contact is set in one place for
     * both new and existing contacts.
     */
    private void addInsertOp(ContentValues values) {
        ContentProviderOperation.Builder builder = newInsertCpo(Data.CONTENT_URI, false)
                .withValues(values);
        if (mIsNewContact) {
            // Resolved when the batch runs: the id returned by the operation at mBackReference is
            // written into raw_contact_id.
            builder.withValueBackReference(Data.RAW_CONTACT_ID, mBackReference);
        } else {
            builder.withValue(Data.RAW_CONTACT_ID, mRawContactId);
        }
        mBatchOperation.add(builder.build());
    }
}
