/*
 * A badge image that turns an email address, phone number, PTT number, talk-group number or
 * contact id into a contact lookup URI through asynchronous ContactsContract queries, and opens
 * QuickContactActivity for the matched contact. The assign methods store the identifier. They
 * either query at once or, for a lazy lookup, leave the query to onClick, which always uses a
 * triggering token. QueryHandler.onQueryComplete branches on the token, stores the resulting URI
 * and refreshes the background. When the token triggers and a contact matched, it starts the
 * activity. When nothing matched, it may show an add-number dialog. The identifier fields are
 * shared state: the assign methods write them, and both onClick and the dialog branch read them.
 */
package com.motorola.ptt.ui;

import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.QuickContact;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.motorola.ptt.QuickContactActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;

/**
 * Only the PTT, talk-group and contact-id assign methods register this view as its own click
 * listener, so an email or phone badge reacts to clicks only if a caller registers the listener.
 */
public class PttQuickContactBadge extends ImageView implements View.OnClickListener {

    static private String TAG = "PttQuickContactBadge";

    // this only serves to show if there is a contact set for this
    private Drawable mNoBadgeBackground;

    private Drawable mBadgeBackground;
    /**
     * Holds the lookup URI from the latest query result. A query that matched no row sets it to
     * null.
     */
    private Uri mContactUri;

    private String mContactEmail;
    private String mContactPhone;
    /**
     * mContactPtt and mContactTalkGroup exclude each other, because each assign method clears the
     * other. The add-number dialog reads the current field, not the query cookie, so an assign
     * that lands before a result arrives changes which number is offered.
     */
    private String mContactPtt;
    private String mContactTalkGroup;

    /**
     * onClick uses these ids only when every identifier string is null, and only a positive id
     * starts a query, so 0 or -1 means no contact.
     */
    private long mPttContactId;
    private long mTalkGroupContactId;

    private QueryHandler mQueryHandler;
    private int mMode;

    protected String[] mExcludeMimes = null;

    Context mContext = null;

    /**
     * The token tells onQueryComplete which query finished. The _AND_TRIGGER tokens and the two
     * CONTACT_TRIGGER tokens open the quick-contact screen on a match; the plain tokens only
     * update the badge.
     */
    private static final int TOKEN_EMAIL_LOOKUP = 0;
    private static final int TOKEN_PHONE_LOOKUP = 1;
    private static final int TOKEN_EMAIL_LOOKUP_AND_TRIGGER = 2;
    private static final int TOKEN_PHONE_LOOKUP_AND_TRIGGER = 3;
    private static final int TOKEN_PTT_LOOKUP = 4;
    private static final int TOKEN_PTT_LOOKUP_AND_TRIGGER = 5;
    private static final int TOKEN_TALK_GROUP_LOOKUP = 6;
    private static final int TOKEN_TALK_GROUP_LOOKUP_AND_TRIGGER = 7;
    private static final int TOKEN_PTT_CONTACT_TRIGGER = 8;
    private static final int TOKEN_TALKGROUP_CONTACT_TRIGGER = 9;

    /**
     * The column index constants below must match the positions in their projection arrays.
     */
    static final String[] EMAIL_LOOKUP_PROJECTION = new String[] {
            ContactsContract.RawContacts.CONTACT_ID, Contacts.LOOKUP_KEY
    };

    static int EMAIL_ID_COLUMN_INDEX = 0;

    static int EMAIL_LOOKUP_STRING_COLUMN_INDEX = 1;

    static final String[] PHONE_LOOKUP_PROJECTION = new String[] {
            PhoneLookup._ID, PhoneLookup.LOOKUP_KEY
    };

    static int PHONE_ID_COLUMN_INDEX = 0;

    static int PHONE_LOOKUP_STRING_COLUMN_INDEX = 1;

    /**
     * DATA1 is the column the selections compare against. The MIMETYPE of the matched row is
     * passed on as the "mimetypes" extra.
     */
    static final String[] PTT_DATA_PROJECTION = new String[] {
            Data.DATA1, Data.MIMETYPE, Data.CONTACT_ID, Data.LOOKUP_KEY
    };

    static int PTT_NUMBER_COLUMN_INDEX = 0;
    static int PTT_DATA_MIMETYPE_COLUMN_INDEX = 1;
    static int PTT_CONTACT_ID_COLUMN_INDEX = 2;
    static int PTT_LOOKUP_KEY_COLUMN_INDEX = 3;

    /*
     * Private implementation for AsyncQueryHandler.
     */
    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            Uri lookupUri = null;
            Uri createUri = null;

            boolean trigger = false;
            String mimetype = null;

            try {
                switch (token) {
                    case TOKEN_EMAIL_LOOKUP: {
                        if (cursor != null && cursor.moveToFirst()) {
                            long contactId = cursor.getLong(EMAIL_ID_COLUMN_INDEX);
                            String lookupKey = cursor.getString(EMAIL_LOOKUP_STRING_COLUMN_INDEX);
                            lookupUri = Contacts.getLookupUri(contactId, lookupKey);
                        }
                        break;
                    }
                    case TOKEN_EMAIL_LOOKUP_AND_TRIGGER: {
                        if (cursor != null && cursor.moveToFirst()) {
                            long contactId = cursor.getLong(EMAIL_ID_COLUMN_INDEX);
                            String lookupKey = cursor.getString(EMAIL_LOOKUP_STRING_COLUMN_INDEX);
                            lookupUri = Contacts.getLookupUri(contactId, lookupKey);
                        }

                        trigger = true;
                        // The cookie is the email that onClick passed in. createUri is only used
                        // further down when trigger is false or no contact matched.
                        createUri = Uri.fromParts("mailto", (String) cookie, null);
                        break;
                    }
                    case TOKEN_PHONE_LOOKUP: {
                        if (cursor != null && cursor.moveToFirst()) {
                            long contactId = cursor.getLong(PHONE_ID_COLUMN_INDEX);
                            String lookupKey = cursor.getString(PHONE_LOOKUP_STRING_COLUMN_INDEX);
                            lookupUri = Contacts.getLookupUri(contactId, lookupKey);
                        }
                        break;
                    }

                    case TOKEN_PHONE_LOOKUP_AND_TRIGGER: {
                        if (cursor != null && cursor.moveToFirst()) {
                            long contactId = cursor.getLong(PHONE_ID_COLUMN_INDEX);
                            String lookupKey = cursor.getString(PHONE_LOOKUP_STRING_COLUMN_INDEX);
                            lookupUri = Contacts.getLookupUri(contactId, lookupKey);
                        }
                        trigger = true;
                        createUri = Uri.fromParts("tel", (String) cookie, null);
                        break;
                    }
                    // Both PTT tokens share the row reading. The plain token then breaks before
                    // trigger and createUri are set.
                    case TOKEN_PTT_LOOKUP_AND_TRIGGER:
                    case TOKEN_PTT_LOOKUP: {
                        if (cursor != null && cursor.moveToFirst()) {
                            long contactId = cursor.getLong(PTT_CONTACT_ID_COLUMN_INDEX);
                            String lookupKey = cursor.getString(PTT_LOOKUP_KEY_COLUMN_INDEX);
                            mimetype = cursor.getString(PTT_DATA_MIMETYPE_COLUMN_INDEX);
                            lookupUri = Contacts.getLookupUri(contactId, lookupKey);
                        }

                        if (token == TOKEN_PTT_LOOKUP) {
                            break;
                        }

                        trigger = true;
                        // The scheme comes from the Omega_PTT string resource, so the scheme
                        // comparison after the switch recognises this case and shows the PTT
                        // dialog.
                        createUri = Uri.fromParts(mContext.getString(R.string.Omega_PTT),
                                (String) cookie, null);
                        break;
                    }
                    // The contact-id tokens set trigger only when a row exists and never set
                    // createUri. An empty result therefore just clears the URI and shows no
                    // dialog.
                    case TOKEN_TALKGROUP_CONTACT_TRIGGER:
                    case TOKEN_PTT_CONTACT_TRIGGER: {
                        if (cursor != null && cursor.moveToFirst()) {
                            trigger = true;
                            long contactId = cursor.getLong(PTT_CONTACT_ID_COLUMN_INDEX);
                            String lookupKey = cursor.getString(PTT_LOOKUP_KEY_COLUMN_INDEX);
                            mimetype = cursor.getString(PTT_DATA_MIMETYPE_COLUMN_INDEX);
                            lookupUri = Contacts.getLookupUri(contactId, lookupKey);
                        }
                        break;
                    }
                    case TOKEN_TALK_GROUP_LOOKUP_AND_TRIGGER: {
                        if (cursor != null && cursor.moveToFirst()) {
                            long contactId = cursor.getLong(PTT_CONTACT_ID_COLUMN_INDEX);
                            String lookupKey = cursor.getString(PTT_LOOKUP_KEY_COLUMN_INDEX);
                            mimetype = cursor.getString(PTT_DATA_MIMETYPE_COLUMN_INDEX);
                            lookupUri = Contacts.getLookupUri(contactId, lookupKey);
                        }

                        trigger = true;

                        createUri = Uri.fromParts(mContext.getString(R.string.Omega_Talk_Group),
                                (String) cookie, null);
                        break;
                    }
                    case TOKEN_TALK_GROUP_LOOKUP: {
                        if (cursor != null && cursor.moveToFirst()) {
                            long contactId = cursor.getLong(PTT_CONTACT_ID_COLUMN_INDEX);
                            String lookupKey = cursor.getString(PTT_LOOKUP_KEY_COLUMN_INDEX);
                            mimetype = cursor.getString(PTT_DATA_MIMETYPE_COLUMN_INDEX);
                            lookupUri = Contacts.getLookupUri(contactId, lookupKey);
                        }

                        break;
                    }
                }
            } finally {
                // The cursor is closed in finally, so it is released even if a column read throws.
                if (cursor != null) {
                    cursor.close();
                }
            }

            // A miss overwrites any earlier URI with null. The background still stays the badge
            // one as long as an identifier string is set.
            mContactUri = lookupUri;

            onContactUriChanged();

            // Example: a PTT lookup that finds contact id 5 builds a lookup URI with trigger true
            // and starts the activity. With no row, lookupUri is null and control falls to the
            // createUri branch.
            if (trigger && lookupUri != null) {
                try {
                    Intent intent = new Intent();
                    intent.setClass(mContext, QuickContactActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setData(lookupUri);
                    intent.putExtra("mimetypes", mimetype);
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (createUri != null) {
                String scheme = createUri.getScheme();
                if (!TextUtils.isEmpty(scheme)) {
                    if (mContext.getString(R.string.Omega_PTT).equals(scheme)) {
                        ContactUtils.addtPttNumberToNewContactDialog(mContext, mContactPtt).show();
                    } else if (mContext.getString(R.string.Omega_Talk_Group).equals(scheme)) {
                        ContactUtils.addGroupNumberToNewTalkgroupDialog(mContext,
                                mContactTalkGroup).show();
                    }
                }
            }
        }
    }

    /**
     * Constructor of ContactBadge class
     * 
     * @param context The Context the view is running in.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style will be applied.
     */
    public PttQuickContactBadge(Context context, AttributeSet attrs, int defStyle) {
        // The background from XML or style is captured before any assignment, so onClickUriChanged
        // can restore it later.
        super(context, attrs, defStyle);
        mContext = context;
        mMode = QuickContact.MODE_MEDIUM;
        mQueryHandler = new QueryHandler(mContext.getContentResolver());
        mBadgeBackground = getBackground();
    }

    public PttQuickContactBadge(Context context) {
        // Delegates to the two-argument constructor, which passes a defStyle of 0.
        this(context, null);
    }

    public PttQuickContactBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setMode(int size) {
        mMode = size;
    }

    /**
     * Clears email and phone so onClick won't re-query them. PTT and talk-group fields are left as
     * they were, and no click listener is registered here.
     */
    @SuppressWarnings("hiding")
    public void assignContactUri(Uri contactUri) {
        mContactUri = contactUri;
        mContactEmail = null;
        mContactPhone = null;
        onContactUriChanged();
    }

    /**
     * The badge background is used whenever the URI or any identifier string is set; the contact
     * id fields are not checked. The no-id drawable is loaded once and then reused.
     */
    private void onContactUriChanged() {

        if ((mContactUri != null || mContactEmail != null || mContactPhone != null || mContactPtt != null || mContactTalkGroup != null)) {
            setBackgroundDrawable(mBadgeBackground);
        } else {
            if (mNoBadgeBackground == null) {
                // no background set, will do a default
                mNoBadgeBackground = getResources().getDrawable(R.drawable.ic_caller_id_no_id);
            }

            setBackgroundDrawable(mNoBadgeBackground);
        }
    }

    /**
     * With lazyLookup the query waits for onClick and the URI is cleared now. Otherwise a
     * non-triggering lookup runs at once and only updates the badge. The address is URI-encoded as
     * a path segment.
     */
    public void assignContactFromEmail(String emailAddress, boolean lazyLookup) {
        mContactEmail = emailAddress;
        if (!lazyLookup) {
            mQueryHandler.startQuery(TOKEN_EMAIL_LOOKUP, null,
                    Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(mContactEmail)),
                    EMAIL_LOOKUP_PROJECTION, null, null, null);
        } else {
            mContactUri = null;
            onContactUriChanged();
        }
    }

    /**
     * Follows the same lazy and eager split as assignContactFromEmail, using the phone filter URI
     * and projection.
     */
    public void assignContactFromPhone(String phoneNumber, boolean lazyLookup) {
        mContactPhone = phoneNumber;
        if (!lazyLookup) {
            mQueryHandler.startQuery(TOKEN_PHONE_LOOKUP, null,
                    Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, mContactPhone),
                    PHONE_LOOKUP_PROJECTION, null, null, null);
        } else {
            mContactUri = null;
            onContactUriChanged();
        }
    }

    /**
     * The eager path uses the triggering token, so assigning a PTT number at once opens the
     * quick-contact screen, or the add-number dialog if nothing matches.
     */
    public void assignContactFromPtt(String pttNumber, boolean lazyLookup) {
        mContactPtt = pttNumber;
        mContactTalkGroup = null;
        setOnClickListener(this);
        if (!lazyLookup) {
            // Matches rows of either mimetype whose DATA1 equals the number. The number is bound
            // as a selection argument rather than concatenated into the SQL.
            String selection = "(" + Data.MIMETYPE + "='vnd.android.cursor.item/phone_v2' OR "
                    + Data.MIMETYPE + "='vnd.android.cursor.item/vnd.iden20.profile') AND "
                    + Data.DATA1 + "=?";
            mQueryHandler.startQuery(TOKEN_PTT_LOOKUP_AND_TRIGGER, mContactPtt, Data.CONTENT_URI,
                    PTT_DATA_PROJECTION, selection, new String[] {
                        mContactPtt
                    }, null);

        } else {
            mContactUri = null;
            onContactUriChanged();
        }
    }

    /**
     * Mirrors assignContactFromPtt for talk-group rows, including the immediate trigger on the
     * eager path.
     */
    public void assignContactFromTalkGroup(String tlkNumber, boolean lazyLookup) {
        mContactTalkGroup = tlkNumber;
        mContactPtt = null;
        setOnClickListener(this);
        if (!lazyLookup) {
            String selection = Data.MIMETYPE + "='vnd.android.cursor.item/IdenTalkGroup' AND "
                    + Data.DATA1 + "=?";
            mQueryHandler.startQuery(TOKEN_TALK_GROUP_LOOKUP_AND_TRIGGER, mContactTalkGroup,
                    Data.CONTENT_URI, PTT_DATA_PROJECTION, selection, new String[] {
                        mContactTalkGroup
                    }, null);

        } else {
            mContactUri = null;
            onContactUriChanged();
        }
    }

    /**
     * Clears both number strings so onClick reaches the contact-id branches. mTalkGroupContactId
     * is kept, but the PTT-contact branch is checked first.
     */
    public void assignPttContact(long contactId) {
        mPttContactId = contactId;
        mContactPtt = null;
        mContactTalkGroup = null;
        setOnClickListener(this);
        onContactUriChanged();
    }

    /**
     * Sets mPttContactId to -1 so onClick skips the PTT-contact branch. The background is left
     * unchanged here.
     */
    public void assignTalkGroupContact(long contactId) {
        mTalkGroupContactId = contactId;
        mPttContactId = -1;
        mContactPtt = null;
        setOnClickListener(this);
        mContactTalkGroup = null;

    }

    /**
     * Checks in a fixed order: email, phone, PTT, talk group, PTT contact id, then talk-group
     * contact id. The first one set wins, and every branch uses a triggering token.
     */
    public void onClick(View v) {
        if (mContactEmail != null) {
            mQueryHandler.startQuery(TOKEN_EMAIL_LOOKUP_AND_TRIGGER, mContactEmail,
                    Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(mContactEmail)),
                    EMAIL_LOOKUP_PROJECTION, null, null, null);
        } else if (mContactPhone != null) {
            mQueryHandler.startQuery(TOKEN_PHONE_LOOKUP_AND_TRIGGER, mContactPhone, Uri
                    .withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, mContactPhone),
                    PHONE_LOOKUP_PROJECTION, null, null, null);
        } else if (mContactPtt != null) {
            String selection = "(" + Data.MIMETYPE + "='vnd.android.cursor.item/phone_v2' OR "
                    + Data.MIMETYPE + "='vnd.android.cursor.item/vnd.iden20.profile') AND "
                    + Data.DATA1 + "=?";
            mQueryHandler.startQuery(TOKEN_PTT_LOOKUP_AND_TRIGGER, mContactPtt, Data.CONTENT_URI,
                    PTT_DATA_PROJECTION, selection, new String[] {
                        mContactPtt
                    }, null);
        } else if (mContactTalkGroup != null) {
            String selection = Data.MIMETYPE + "='vnd.android.cursor.item/IdenTalkGroup' AND "
                    + Data.DATA1 + "=?";
            mQueryHandler.startQuery(TOKEN_TALK_GROUP_LOOKUP_AND_TRIGGER, mContactTalkGroup,
                    Data.CONTENT_URI, PTT_DATA_PROJECTION, selection, new String[] {
                        mContactTalkGroup
                    }, null);
        } else if (mPttContactId > 0) {
            // Queries the contact's data directory. LIKE '_%*_%*_%' keeps DATA1 values with at
            // least two '*' characters and at least one character before, between and after them.
            mQueryHandler.startQuery(
                    TOKEN_PTT_CONTACT_TRIGGER,
                    mPttContactId,
                    Uri.withAppendedPath(Uri.withAppendedPath(Contacts.CONTENT_URI,
                            Long.toString(mPttContactId)), Contacts.Data.CONTENT_DIRECTORY),
                    PTT_DATA_PROJECTION, "(" + Data.MIMETYPE
                            + "='vnd.android.cursor.item/phone_v2' OR " + Data.MIMETYPE
                            + "='vnd.android.cursor.item/vnd.iden20.profile')" + " AND "
                            + Data.DATA1 + " LIKE " + "'_%*_%*_%'", null, null);
        } else if (mTalkGroupContactId > 0) {
            String sQuery = null;
            // The DeviceProfile flag chooses between IdenTalkGroup rows and phone or profile rows
            // whose DATA1 starts with '#'.
            if (DeviceProfile.mIdenTalkGroupCapable) {
                sQuery = Data.MIMETYPE + "='vnd.android.cursor.item/IdenTalkGroup'";
            } else {
                sQuery = "(" + Data.MIMETYPE + "='vnd.android.cursor.item/phone_v2' OR "
                        + Data.MIMETYPE + "='vnd.android.cursor.item/vnd.iden20.profile')"
                        + " AND " + Data.DATA1 + " LIKE " + " '#%' ";
            }

            mQueryHandler.startQuery(
                    TOKEN_TALKGROUP_CONTACT_TRIGGER,
                    mTalkGroupContactId,
                    Uri.withAppendedPath(Uri.withAppendedPath(Contacts.CONTENT_URI,
                            Long.toString(mTalkGroupContactId)), Contacts.Data.CONTENT_DIRECTORY),
                    PTT_DATA_PROJECTION, sQuery, null, null);
        } else {
            // A click with nothing assigned is logged and does nothing else.
            OLog.d(TAG, "onClick, no contact assigned to ignoring the click");
        }
    }

    /**
     * Stores the caller's array reference as is.
     */
    public void setExcludeMimes(String[] excludes) {
        mExcludeMimes = excludes;
    }
}
