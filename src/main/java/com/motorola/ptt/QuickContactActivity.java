/*
 * Shows a quick-contact popup for the contact lookup URI and mimetype given in the launching
 * intent, and offers push-to-talk, alert, talkgroup and join actions for it. onCreate wires the
 * header, the details buttons and a ViewPager, then show() starts an async query for the contact's
 * matching data rows and its photo row. The query listener filters the cursor and hands it to
 * handleData, which builds one action list per kind, fills the header photo and name, stores
 * ActionItems in mActionMap and appends an icon for each kind present. mSortedActionMimeTypes
 * holds the shared page order, so the track icons, pager pages and click lookups must all be
 * filled from the same ordered pass.
 */
package com.motorola.ptt;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.FallbackSource;
import com.motorola.ptt.ui.CheckableImageView;
import com.motorola.ptt.ui.PttQuickContactListFragment;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.NotifyingAsyncQueryHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class QuickContactActivity extends SherlockFragmentActivity {
    private static final String TAG = "QuickContactActivity";
    /**
     * Token for the only query this activity issues; show() cancels and restarts work under it.
     */
    private static final int TOKEN_DATA = 1;
    /**
     * ActionItems keyed by mimetype. show() clears it, considerAdd fills it, and a second put for
     * the same key replaces the first.
     */
    private HashMap<String, ActionItem> mActionMap;
    /**
     * Order in which action icons and pages are shown: PTT, alert, join, talkgroup. It applies
     * even though handleData builds the talkgroup item before the join item.
     */
    private static final String[] ORDERED_MIMETYPES = {
            FallbackSource.MIMETYPES_OMEGA_PTT, FallbackSource.MIMETYPES_OMEGA_ALERT,
            FallbackSource.MIMETYPES_OMEGA_TALKGROUP_JOIN,
            FallbackSource.MIMETYPES_OMEGA_TALKGROUP
        };
    
    /**
     * Set in show(). It is compared with the query cookie to drop stale results, and the details
     * button reads it.
     */
    private Uri mLookupUri;
    private NotifyingAsyncQueryHandler mHandler;
    private ViewGroup mTrack;
    private HorizontalScrollView mTrackScroller;
    private View mPhotoContainer;
    private ImageButton mOpenDetailsButton;
    private ImageButton mOpenDetailsPushLayerButton;
    /**
     * Read from the "mimetypes" extra. It picks the query filter and decides whether the details
     * button opens talkgroup details or the contact.
     */
    public String mMimeType;
    private ViewPager mListPager;
    private View mSelectedTabRectangle;

    /**
     * Mimetypes that have an ActionItem, in ORDERED_MIMETYPES order. Page positions and icon
     * clicks index into this list.
     */
    private List<String> mSortedActionMimeTypes = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Passing the flag as both value and mask changes only FLAG_ALT_FOCUSABLE_IM and leaves
        // the other window flags as they are.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, 
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setContentView(R.layout.quickcontact_activity);

        mActionMap = new HashMap<String, ActionItem>();

        mTrack = (ViewGroup) findViewById(R.id.tracks);
        mTrackScroller = (HorizontalScrollView) findViewById(R.id.scroll);
        mPhotoContainer = findViewById(R.id.photo_container);
        // The layout holds a ViewStub here. inflate() puts the real header in its place, and that
        // header becomes mPhotoContainer. It must happen before show(), because setHeaderNameText
        // and handleData search this view for the name and photo.
        ViewStub stub = (ViewStub) mPhotoContainer;
        mPhotoContainer = stub.inflate();
        mOpenDetailsButton = (ImageButton) findViewById(R.id.open_details_button);
        mOpenDetailsPushLayerButton = (ImageButton) findViewById(R.id.open_details_push_layer);
        
        // One handler serves both details buttons.
        OnClickListener openDetailsClickHandler = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // For talkgroup entries, the numeric id is parsed from the last path segment of
                // the lookup URI and passed as the "id" extra.
                if ("vnd.android.cursor.item/IdenTalkGroup".equals(mMimeType)) {
                    long id = ContentUris.parseId(mLookupUri);
                    Intent it = new Intent(getBaseContext(), TalkGroupDetailActivity.class).putExtra("id",
                            id);
                    startActivity(it);
                    
                } else {
                    // view contact
                    Intent intent = new Intent(Intent.ACTION_VIEW, mLookupUri);
                    // NEW_TASK together with CLEAR_TOP starts the contact viewer in a task and
                    // clears any activities above an existing instance of it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                // The popup closes after either launch.
                finish();
            }
        };
        mOpenDetailsButton.setOnClickListener(openDetailsClickHandler);
        mOpenDetailsPushLayerButton.setOnClickListener(openDetailsClickHandler);

        mListPager = (ViewPager)findViewById(R.id.item_list_pager);
        mSelectedTabRectangle = findViewById(R.id.selected_tab_rectangle);
        // The adapter sizes itself from mSortedActionMimeTypes, so it has no pages until
        // handleData has run.
        mListPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        mListPager.setOnPageChangeListener(new PageChangeListener());

        // mQueryListener is a field initializer, so it is already set before onCreate runs and can
        // be passed here.
        mHandler = new NotifyingAsyncQueryHandler(this, mQueryListener);

        show();
    }

    /**
     * Reads the intent, clears earlier results and starts the data query. The results arrive in
     * mQueryListener.
     */
    public void show() {
        Intent intent = getIntent();
        Uri lookupUri = intent.getData();
        mLookupUri = lookupUri;
        Bundle extras = intent.getExtras();
        mMimeType = extras != null ? extras.getString("mimetypes") : null;
        // Without a data URI or a non-empty mimetype extra there is nothing to look up, so the
        // popup closes and no query is made.
        if (lookupUri == null || TextUtils.isEmpty(mMimeType)) {
            finish();
        } else {
            mActionMap.clear();
            // Removes the action icons added by an earlier pass and keeps the first and last
            // children. For example, with 6 children, index 1 is removed four times, which leaves
            // the original children 0 and 5.
            while (mTrack.getChildCount() > 2) {
                mTrack.removeViewAt(1);
            }
            
            // Placeholder shown until handleData sets a talkgroup address or display name.
            setHeaderNameText(R.id.name, "(No name)");
            // Throws IllegalArgumentException for URIs that are not lookup-style; see getDataUri.
            Uri dataUri = getDataUri(lookupUri);
            // Selects the contact's own photo row (its _id equals photo_id), OR-ed with the rows
            // of the requested mimetype.
            String where = "(mimetype='vnd.android.cursor.item/photo' AND _id=photo_id)";
            String mimeTypes = "mimetype=?";
            // Phone rows are narrowed to DATA1 values with two '*' separators between non-empty
            // parts, such as "1*2*3" but not "12*34". When DeviceProfile.mIdenTalkGroupCapable is
            // false, values starting with '#' are also allowed.
            if ("vnd.android.cursor.item/phone_v2".equals(mMimeType)) {
                if (DeviceProfile.mIdenTalkGroupCapable) {
                    mimeTypes += " AND " + ContactsContract.Data.DATA1 + " LIKE '_%*_%*_%'";
                } else {
                    mimeTypes += " AND (" + ContactsContract.Data.DATA1 + " LIKE '_%*_%*_%' OR "
                            + ContactsContract.Data.DATA1 + " LIKE '#%' )";
                }
            }
            where += " OR (" + mimeTypes + ")";
            
            // Cancels any pending query under the same token before starting a new one, so an
            // earlier request for this token is dropped if it has not run yet.
            mHandler.cancelOperation(TOKEN_DATA);
            // The lookup URI is passed as the cookie and checked in onQueryComplete. The single
            // '?' is bound to mMimeType, while the photo clause uses literals.
            mHandler.startQuery(TOKEN_DATA, lookupUri, dataUri, DataQuery.PROJECTION, where,
                    new String[] { mMimeType },
                    null);
        }
    }

    private boolean handleOutsideTouch() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private final NotifyingAsyncQueryHandler.AsyncQueryListener mQueryListener = new NotifyingAsyncQueryHandler.AsyncQueryListener() {
        @Override
        public synchronized void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A result is accepted when the cookie is null or matches the current lookup URI. Any
            // other result is stale, and its cursor is only closed.
            if (cookie == null || cookie.equals(mLookupUri)) {
                try {
                    if (isFinishing()) {
                        finish();
                        return;
                    }

                    // With no rows there are no actions to show, so the error is logged and the
                    // popup closes.
                    if (cursor == null || cursor.getCount() == 0) {
                        OLog.e(TAG, "onQueryComplete, missing cursor for token = " + token);
                        finish();
                        return;
                    }

                    // Because cursor is reassigned, the finally block closes the cursor returned
                    // by the filter.
                    cursor = ContactUtils.cursorFilterMultiData(cursor, DataQuery.Data1);
                    handleData(cursor);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    };

    /**
     * Text is set only when it is non-empty and the view is a TextView, so a null display name
     * leaves the earlier header text in place.
     */
    private void setHeaderNameText(int resId, CharSequence text) {
        View view = mPhotoContainer.findViewById(resId);
        if (view instanceof TextView && !TextUtils.isEmpty(text)) {
            ((TextView) view).setText(text);
        }
    }

    /**
     * Sorts each row into the PTT, alert, talkgroup and join lists by mimetype and DATA1 value,
     * and decodes the photo row. It then registers an ActionItem for each kind found and adds the
     * track icons in ORDERED_MIMETYPES order.
     */
    private void handleData(Cursor cursor) {
        if (cursor == null) {
            return;
        }

        DataActionList pttDataActionList = new DataActionList();
        DataActionList alertDataActionList = new DataActionList();
        DataActionList talkgroupDataActionList = new DataActionList();
        DataActionList talkgroupJoinDataActionList = new DataActionList();
        boolean isPrimary = false;
        boolean hasPttData = false;
        boolean hasTalkgroupData = false;
        
        // Looked up in the inflated header. The bitmap is applied only after the loop, so the last
        // photo row that decodes successfully wins.
        ImageView photoView = (ImageView) mPhotoContainer.findViewById(R.id.photo);
        Bitmap icon = null;
        // Cleared here because each call rebuilds the page order from scratch.
        mSortedActionMimeTypes.clear();
        while (cursor.moveToNext()) {
            long id = cursor.getLong(DataQuery._ID);
            String sipAddress = cursor.getString(DataQuery.Data1);
            String mimetype = cursor.getString(DataQuery.MIMETYPE);
            // Only rows with an empty DATA1 reach the photo check below. A non-empty DATA1 with an
            // unlisted mimetype is logged and skipped.
            if (!TextUtils.isEmpty(sipAddress)) {
                if ("vnd.android.cursor.item/phone_v2".equals(mimetype)
                        || FallbackSource.MIMETYPES_OMEGA_PTT.equals(mimetype)) {
                    // Phone or PTT values that start with '#' are treated as talkgroup addresses,
                    // not as numbers to call.
                    if (sipAddress.startsWith("#")) {
                        hasTalkgroupData = true;
                        NdmAccount ndmAccount = NdmAccount.getCurrentNdmAccount();
                        boolean isJoin = false;
                        if (ndmAccount != null) {
                            // Join is offered unless the address equals "#" plus the current
                            // account's talkgroup. When there is no current account, join is
                            // offered.
                            String talkGroup = "#" + ndmAccount.getTalkgroup();
                            if (!TextUtils.isEmpty(sipAddress)) {
                                isJoin = talkGroup.equals(sipAddress);
                            }
                        }
                        Intent it = ContactUtils.getPrivateCallOrTalkGroupIntent(getBaseContext(),
                                sipAddress);
                        // Talkgroup actions are always marked primary.
                        talkgroupDataActionList.add(new DataAction(getBaseContext().
                                getString(R.string.Omega_Talk_Group), sipAddress, it,
                                ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, id), true));
                        if (!isJoin) {
                            // In this branch the address already starts with '#', so the extra
                            // carries it unchanged.
                            it = new Intent("com.motorola.ptt.JOIN_TALKGROUP");
                            it.putExtra("address",
                                    sipAddress.startsWith("#") ? sipAddress
                                            : ("#" + sipAddress));
                            talkgroupJoinDataActionList.add(new DataAction(getBaseContext()
                                    .getString(R.string.group_join), sipAddress, it,
                                    ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI, id), true));
                        }
                        // Shows the talkgroup address as the header name. A non-empty display name
                        // set after the loop replaces it.
                        setHeaderNameText(R.id.name, sipAddress);
                        // Skips the photo check for this row.
                        continue;
                    }
                    // Rows without a '#' prefix get a PTT action and an alert action, each added
                    // only when ContactUtils returns a non-null intent. hasPttData is set even if
                    // both intents are null.
                    Intent it = ContactUtils.getPrivateCallOrTalkGroupIntent(getBaseContext(),
                            sipAddress);
                    hasPttData = true;
                    // isPrimary is set for each row from that row's own super-primary flag, so
                    // only the PTT and alert actions of a super-primary row are marked primary.
                    isPrimary = cursor.getInt(DataQuery.SUPER_PRIMARY) != 0;
                    if (it != null) {
                        pttDataActionList.add(new DataAction(getBaseContext().getString(
                                R.string.Omega_PTT), sipAddress, it,
                                ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, id), isPrimary));
                    }

                    it = ContactUtils.getAlertCallIntent(getBaseContext(),
                            sipAddress);
                    if (it != null) {
                        alertDataActionList.add(new DataAction(getBaseContext().getString(
                                R.string.Omage_Alert), sipAddress, it,
                                ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, id), isPrimary));
                    }
                } else if ("vnd.android.cursor.item/IdenTalkGroup".equals(mimetype)) {
                    hasTalkgroupData = true;
                    
                    NdmAccount ndmAccount = NdmAccount.getCurrentNdmAccount();
                    // isJoin compares the stored value with a '#' prefix added if missing. Join
                    // is offered unless the value equals "#" plus the current account's talkgroup,
                    // and is always offered when there is no current account.
                    boolean isJoin = false;
                    if (ndmAccount != null) {
                        String talkGroup = "#" + ndmAccount.getTalkgroup();
                        if (!TextUtils.isEmpty(sipAddress)) {
                            isJoin = talkGroup.equals(sipAddress.startsWith("#") ? sipAddress
                                    : ("#" + sipAddress));
                        }
                    }
                    
                    // Normalizes the stored value. For example, "123" becomes "#123", which is
                    // then used for the call intent, the join extra and the header.
                    if (!sipAddress.startsWith("#")) {
                        sipAddress = "#" + sipAddress;
                    }
                    
                    Intent it = ContactUtils.getPrivateCallOrTalkGroupIntent(getBaseContext(),
                            sipAddress);
                    // The intent from ContactUtils is stored without a null check, so a talkgroup
                    // DataAction may carry a null intent.
                    talkgroupDataActionList.add(new DataAction(getBaseContext().
                            getString(R.string.Omega_Talk_Group), sipAddress, it,
                            ContentUris.withAppendedId(
                                    ContactsContract.Data.CONTENT_URI, id), true));
                    
                    if (!isJoin) {
                        it = new Intent("com.motorola.ptt.JOIN_TALKGROUP");
                        it.putExtra("address",
                                sipAddress.startsWith("#") ? sipAddress
                                        : ("#" + sipAddress));
                        talkgroupJoinDataActionList.add(new DataAction(getBaseContext()
                                .getString(R.string.group_join), sipAddress, it,
                                ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI, id), true));
                    }
                    setHeaderNameText(R.id.name, sipAddress);
                } else {
                    OLog.e(TAG, "handleData, unknown mimetype = " + mimetype
                            + " for QuickContact");
                    continue;
                }
            }
            // The photo bytes are read by column name rather than through DataQuery, and a failed
            // decode leaves icon unchanged.
            if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
                int viewIdIndex = cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Photo.PHOTO);
                byte[] data = cursor.getBlob(viewIdIndex);
                if (data != null) {
                    icon = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
        }

        if (photoView != null && icon != null) {
            photoView.setImageBitmap(icon);
        }

        // The display name comes from the last row. If it is empty, setHeaderNameText keeps
        // whatever text was already shown.
        if (cursor.moveToLast()) {
            String name = cursor.getString(DataQuery.DISPLAY_NAME);
            setHeaderNameText(R.id.name, name);
        }

        // The PTT and alert items are both registered whenever any PTT row was seen, so the alert
        // page can have an empty list.
        if (hasPttData) {
            ActionItem item = new ActionItem(getBaseContext().getResources().getDrawable(
                    R.drawable.sym_action_mlink), FallbackSource.MIMETYPES_OMEGA_PTT, pttDataActionList);
            considerAdd(item, FallbackSource.MIMETYPES_OMEGA_PTT);
            item = new ActionItem(getBaseContext().getResources().getDrawable(
                    R.drawable.sym_action_mlink_alert), FallbackSource.MIMETYPES_OMEGA_ALERT, alertDataActionList);
            considerAdd(item, FallbackSource.MIMETYPES_OMEGA_ALERT);
        }

        if (hasTalkgroupData) {
            ActionItem item = new ActionItem(getBaseContext().getResources().getDrawable(
                    R.drawable.sym_action_mlink_group), FallbackSource.MIMETYPES_OMEGA_TALKGROUP, talkgroupDataActionList);
            considerAdd(item, FallbackSource.MIMETYPES_OMEGA_TALKGROUP);
            // The join page exists only if at least one talkgroup differs from the account's
            // current one.
            if (talkgroupJoinDataActionList.size() > 0) {
                item = new ActionItem(getBaseContext().getResources().getDrawable(
                        R.drawable.sym_action_mlink_join), FallbackSource.MIMETYPES_OMEGA_TALKGROUP_JOIN, talkgroupJoinDataActionList);
                considerAdd(item, FallbackSource.MIMETYPES_OMEGA_TALKGROUP_JOIN);
            }
        }

        Set<String> containedMimeTypes = mActionMap.keySet();
        // Iterating the fixed order decouples page order from cursor order. For example, a contact
        // that has only talkgroup rows offering join gets the order [JOIN, TALKGROUP], so page 0
        // is join.
        for (String mimeType : ORDERED_MIMETYPES) {
            if (containedMimeTypes.contains(mimeType)) {
                mSortedActionMimeTypes.add(mimeType);
                View actionView = inflateActionItem(mimeType);
                if (actionView != null) {
                    mTrack.addView(actionView);
                }
            }
        }
    }

    /**
     * Registers or replaces the item for the mimetype. Display order is decided later in
     * handleData, not here.
     */
    private void considerAdd(ActionItem actionItem, String mimeType) {
        mActionMap.put(mimeType, actionItem);
    }

    private final OnClickListener mTypeViewClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckableImageView checkableImageView = (CheckableImageView)v;
            // The tag is the mimetype set in inflateActionItem, and its index in
            // mSortedActionMimeTypes is the matching page. A tag that is not in the list gives -1.
            String mimetype = (String)checkableImageView.getTag();
            int position = mSortedActionMimeTypes.indexOf(mimetype);
            mListPager.setCurrentItem(position, true);
        }
    };

    /**
     * Builds one checkable track icon for a mimetype. It returns null when no ActionItem is
     * registered under that mimetype, and the caller skips null.
     */
    private View inflateActionItem(String mimeType) {
        final LayoutInflater inflater = getLayoutInflater();
        // Inflated with attachToRoot false, so the view gets mTrack's layout params but is added
        // by the caller.
        CheckableImageView typeView = (CheckableImageView) inflater.inflate(
                R.layout.quickcontact_item, mTrack, false);
        typeView.setTag(mimeType);
        ActionItem action = mActionMap.get(mimeType);
        if (action == null) {
            typeView = null;
        } else {
            Drawable icon = action.getIcon();
            typeView.setChecked(false);
            typeView.setImageDrawable(icon);
            typeView.setOnClickListener(mTypeViewClickListener);
        }
        return typeView;
    }

    /**
     * Creates one PttQuickContactListFragment per entry in mSortedActionMimeTypes, showing that
     * mimetype's action list.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        public ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            PttQuickContactListFragment fragment = new PttQuickContactListFragment();
            // Every entry in mSortedActionMimeTypes was added only after being found in
            // mActionMap's key set, so the lookup finds an item.
            String mimeType = mSortedActionMimeTypes.get(position);
            ActionItem actionItem = mActionMap.get(mimeType);
            fragment.setActions(actionItem.getDataActionList());
            return fragment;
        }

        @Override
        public int getCount() {
            return mSortedActionMimeTypes.size();
        }
    }

    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        /**
         * Scrolls the icon strip so that the track child at the page's index is fully visible.
         */
        public void onPageSelected(int position) {
            View view = mTrack.getChildAt(position);
            mTrackScroller.requestChildRectangleOnScreen(view,
                    new Rect(0, 0, view.getWidth(), view.getHeight()),
                    false);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mSelectedTabRectangle.getLayoutParams();
            int viewWidth = mSelectedTabRectangle.getWidth();
            layoutParams.leftMargin = (int)((position + positionOffset) * viewWidth);
            mSelectedTabRectangle.setLayoutParams(layoutParams);
        }
    }

    /**
     * Column indices below must match the PROJECTION order. DATA15 is index 5, the position of
     * Photo.PHOTO.
     */
    private interface DataQuery {
        String[] PROJECTION = {
                ContactsContract.Data._ID,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.IS_SUPER_PRIMARY,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Photo.PHOTO,
        };
        int _ID = 0;
        int Data1 = 1;
        int SUPER_PRIMARY = 2;
        int MIMETYPE = 3;
        int DISPLAY_NAME = 4;
        int DATA15 = 5;
    }
    
    /**
     * Turns a lookup URI into the contact's data directory. At least three segments with "lookup"
     * second are required. With exactly three (contacts/lookup/KEY), the key is resolved through
     * ContactsContract, and a failed resolution gives null. With more segments, the last segment
     * is parsed as the id. The result has the form contacts/<id>/data.
     */
    private Uri getDataUri(Uri uri) {
        final List<String> pathSegments = uri.getPathSegments();
        final int segmentCount = pathSegments.size();
        if (segmentCount < 3) {
            throw new IllegalArgumentException("Expecting lookup-style Uri");
        } else if (!"lookup".equals(pathSegments.get(1))) {
            throw new IllegalArgumentException("Expecting lookup-style Uri");
        }

        if (segmentCount == 3) {
            uri = ContactsContract.Contacts.lookupContact(getContentResolver(), uri);
        }

        return uri == null ? null : Uri.withAppendedPath(ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI,
                ContentUris.parseId(uri)), ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        PttQuickContactListFragment PttQuickContactListFragment = (PttQuickContactListFragment)fragment;
        PttQuickContactListFragment.setListener(mListFragmentListener);
    }

    private final PttQuickContactListFragment.Listener mListFragmentListener = new PttQuickContactListFragment.Listener() {
        @Override
        public void onOutsideClick() {
            // An outside click closes the popup only when the pager has no background.
            boolean hasPushLayer = mListPager.getBackground() == null ? true : false;
            if (hasPushLayer) {
                handleOutsideTouch();
            }
        }
    };

    protected static final int ANIM_GROW_FROM_LEFT = 1;    
    protected static final int ANIM_GROW_FROM_RIGHT = 2;
    protected static final int ANIM_GROW_FROM_CENTER = 3;
    protected static final int ANIM_AUTO = 4;
    
    /**
     * Groups the track icon, the mimetype key and the list of actions shown on that mimetype's
     * page.
     */
    public static class ActionItem {
        private Drawable mIcon;

        private String mMimeType;
        private DataActionList mDataActionList;

        public ActionItem(Drawable icon, String mimeType, DataActionList dataActionList) {
            mIcon = icon;
            mMimeType = mimeType;
            mDataActionList = dataActionList;
        }

        public DataActionList getDataActionList() {
            return mDataActionList;
        }

        public void setDataAction(DataActionList dataActionList) {
            mDataActionList = dataActionList;
        }

        public void setMimeType(String mimeType) {
            mMimeType = mimeType;
        }

        public String getMimeType() {
            return mMimeType;
        }

        public void setIcon(Drawable icon) {
            mIcon = icon;
        }

        public Drawable getIcon() {
            return mIcon;
        }
    }

    /**
     * A non-static inner list, so instances can be created only through an activity instance, as
     * handleData does.
     */
    public class DataActionList extends ArrayList<DataAction> {
    }

    /**
     * A single row action: a label string, the address or number, the intent to launch, the data
     * row URI built from the row _id, and whether it is primary. PTT and alert actions take the
     * row's super-primary flag, and talkgroup and join actions always pass true.
     */
    public class DataAction {
        private String mLable;
        private String mNumber;
        private Intent mIntent;
        private Uri mDataUri;
        private boolean mIsPrimary;

        public DataAction(String lable, String number, Intent intent, Uri dataUri,
                boolean isPrimary) {
            mLable = lable;
            mNumber = number;
            mIntent = intent;
            mDataUri = dataUri;
            mIsPrimary = isPrimary;
        }

        public boolean isPrimary() {
            return mIsPrimary;
        }

        public Uri getDataUri() {
            return mDataUri;
        }

        public void setDataUri(Uri dataUri) {
            mDataUri = dataUri;
        }

        public String getLable() {
            return mLable;
        }

        public void setLable(String lable) {
            mLable = lable;
        }

        public String getNumber() {
            return mNumber;
        }

        public void setNumber(String number) {
            mNumber = number;
        }

        public void setIntent(Intent intent) {
            mIntent = intent;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }

}
