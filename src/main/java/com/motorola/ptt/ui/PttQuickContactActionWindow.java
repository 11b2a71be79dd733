/*
 * Shows a popup next to an anchor view that offers push-to-talk actions (private call, alert,
 * talkgroup call, talkgroup join) for one contact. show() records the lookup Uri and query
 * mimetype, clears the previous track items, places the window above or below the anchor, and
 * starts an async query for the contact's data rows. onQueryComplete drops results whose cookie is
 * not the current lookup Uri; handleData then sorts rows into one DataActionList per action kind,
 * registers an ActionItem per kind in mActionMap, and inserts one track view per kind in
 * ORDERED_MIMETYPES order. The tag on each view decides what a click does: a single DataAction is
 * launched or joined, while a DataActionList opens the resolve list, whose rows route back through
 * onClick. The checkbox state decides whether the launched data row is then written as super
 * primary.
 */
package com.motorola.ptt.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.FallbackSource;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.NotifyingAsyncQueryHandler;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * One instance is the listener for the anchor, the track items, the resolve list rows and the
 * primary checkbox, so all clicks meet in onClick and are told apart only by view tags.
 */
public class PttQuickContactActionWindow extends PopupWindow  implements OnClickListener, 
    NotifyingAsyncQueryHandler.AsyncQueryListener, OnItemClickListener, OnCheckedChangeListener{

    private static final String TAG = "PttQuickContactActionWindow";
    /**
     * Token of the single data query; show cancels any pending query with this token before it
     * starts a new one.
     */
    private static final int TOKEN_DATA = 1;
    /**
     * Order in which handleData inserts track items; a kind present in mActionMap but absent from
     * this array would never be inflated. All four kinds that handleData registers appear here.
     */
    private static final String[] ORDERED_MIMETYPES = {
        FallbackSource.MIMETYPES_OMEGA_PTT,
        FallbackSource.MIMETYPES_OMEGA_ALERT,
        FallbackSource.MIMETYPES_OMEGA_TALKGROUP_JOIN,
        FallbackSource.MIMETYPES_OMEGA_TALKGROUP
    };
    
    
    protected final View mAnchor;
    /**
     * A second PopupWindow, separate from this instance: preShow configures it with mRoot, and
     * showAtLocation and every dismiss act on it, while the superclass window only receives
     * setContentView in the constructor.
     */
    protected final PopupWindow mWindow;
    private View mRoot;
    private Drawable mBackground = null;
    protected final WindowManager mWindowManager;
    /**
     * Set by show and used three ways: in the query selection, in handleData to treat non-phone
     * rows as talkgroup rows, and again when a view tagged with a Uri under R.id.photo re-shows
     * the window.
     */
    public String mQueryMimeType;
    /**
     * The contact currently shown; it is also passed as the query cookie, and onQueryComplete
     * compares against it to reject late results for an earlier contact.
     */
    private Uri mLookupUri;
    private final Animation mTrackAnim;
    
    private ArrayList<ActionItem> mActionList;
    /**
     * Maps an action mimetype to its ActionItem; cleared on each show, and its key set decides
     * which track items handleData inflates.
     */
    private HashMap<String, ActionItem> mActionMap;
    protected static final int ANIM_GROW_FROM_LEFT = 1;
    protected static final int ANIM_GROW_FROM_RIGHT = 2;
    protected static final int ANIM_GROW_FROM_CENTER = 3;
    protected static final int ANIM_AUTO = 4;

    private final Context mContext;
    private final LayoutInflater mInflater;

    private final ImageView mArrowDown;
    private final ImageView mArrowUp;

    private View mFooterDisambig;
    private ListView mResolveList;
    private View mFooter;
    private CheckBox mSetPrimaryCheckBox; 
    private NotifyingAsyncQueryHandler mHandler;
    
    /**
     * Mirrors the checkbox; onClick reads it when an entry is launched, not when it is checked.
     */
    private boolean mMakePrimary = false;
    /**
     * Holds the action views; show keeps the first and last children, and handleData inserts new
     * items from index 1, so items always sit between those two.
     */
    private ViewGroup mTrack;
    
    private int mAnimStyle;
    private boolean mAnimateTrack;
    /**
     * Remembers that the down arrow was visible before the resolve list hid it, so closing the
     * list can restore it.
     */
    private boolean mWasDownArrow = false;
    
    /**
     * Builds the views once; later calls to show reuse them. mAnimateTrack starts false and
     * nothing here sets it, so the track animation does not run unless something changes it.
     */
    public PttQuickContactActionWindow(View anchor) {
        super(anchor);
        
        mAnchor = anchor;
        mWindow = new PopupWindow(anchor.getContext());

        // Touches outside the window dismiss mWindow and are consumed; every other event returns
        // false so the window handles it normally.
        mWindow.setTouchInterceptor(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        
        mWindowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
        mActionList = new ArrayList<ActionItem>();
        mActionMap = new HashMap<String, ActionItem>();
        
        mContext = anchor.getContext();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = (ViewGroup) mInflater.inflate(R.layout.quickcontact, null);
        
        // Anchor clicks also reach onClick; with no tag on the anchor they are ignored, and with a
        // Uri tag under R.id.photo they re-show the window.
        mAnchor.setOnClickListener(this);
        
        mArrowDown = (ImageView) mRoot.findViewById(R.id.arrow_down);
        mArrowUp = (ImageView) mRoot.findViewById(R.id.arrow_up);
        
        setContentView(mRoot);
        
        mTrackAnim = AnimationUtils.loadAnimation(anchor.getContext(), R.anim.quickcontact);
        mTrackAnim.setInterpolator(new Interpolator() {
            public float getInterpolation(float t) {
                // Pushes past the target area, then snaps back into place.
                // Equation for graphing: 1.2-((x*1.55)-1.1)^2
                final float inner = (t * 1.55f) - 1.1f;
                // Worked values: t=0 gives 1.2-1.21=-0.01, the peak of 1.2 comes at t=1.1/1.55,
                // about 0.71, and t=1 gives 1.2-0.2025=0.9975.
                return 1.2f - inner * inner;
            }
        });
        
        mFooterDisambig = mRoot.findViewById(R.id.footer_disambig);
        mResolveList = (ListView) mRoot.findViewById(R.id.list);
        mFooter = mRoot.findViewById(R.id.footer);
        mSetPrimaryCheckBox = (CheckBox) mRoot.findViewById(R.id.checkbox);
        mSetPrimaryCheckBox.setOnCheckedChangeListener(this);
        
        // Query results come back to onQueryComplete through this listener.
        mHandler = new NotifyingAsyncQueryHandler(mContext, this);
        
        mTrack = (ViewGroup) mRoot.findViewById(R.id.tracks);
        mAnimStyle = ANIM_AUTO;
        mAnimateTrack = false;
    }

    /**
     * A null cookie passes the stale check and is handled as current. A null cursor for the
     * current contact dismisses the window; otherwise the cursor is closed here after handleData
     * has read it.
     */
    @Override
    public synchronized void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Ignore any stale loads coming in after newer ones
        if (cookie != null && !cookie.equals(mLookupUri)) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }

        if (cursor == null) {
            OLog.e(TAG, "onQueryComplete, missing cursor for token = " + token);
            mWindow.dismiss();
            return;
        }
        // Merge and display data, if available
        handleData(cursor);
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * The index constants are positions in PROJECTION, so the two must change together.
     */
    private interface DataQuery {
        String[] PROJECTION = new String[] {
            Data._ID,
            Data.DATA1,
            Data.IS_SUPER_PRIMARY,
            Data.MIMETYPE
        };
        
        int _ID = 0;
        int Data1 = 1;
        int SUPER_PRIMARY = 2; 
        int MIMETYPE = 3;
    }
    
    /**
     * A named list type so onClick can tell a list tag from a single DataAction with instanceof.
     */
    @SuppressWarnings("serial")
    private class DataActionList extends ArrayList<DataAction> {        
    }
    
    /**
     * One launchable entry: the label and number shown in a resolve row, the intent to start, the
     * data row Uri that receives the super-primary update, and the primary flag that
     * inflateActionItem uses to choose a default. onClick compares the label with
     * R.string.group_join to spot join entries.
     */
    public class DataAction {
        private String mLable;
        private String mNumber;
        private Intent mIntent;
        private Uri mDataUri;
        private boolean mIsPrimary;
        
        public DataAction(String label, String number,
            Intent intent, Uri dataUri, boolean isPrimary) {
            mLable = label;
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
            this.mLable = lable;
        }

        public String getNumber() {
            return mNumber;
        }

        public void setNumber(String number) {
            this.mNumber = number;
        }

        public void setIntent(Intent intent) {
            this.mIntent = intent;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }

    /**
     * Reads every row once and fills four lists; rows with an empty number are skipped before any
     * list is touched. The lists only become visible through the ActionItems registered after the
     * loop.
     */
    private void handleData(Cursor cursor) {
        if (cursor != null) {
            boolean hasPTTData = false;
            boolean hasTalkgroupData = false;
            // once a super primary row is seen, it stays set for the following rows
            boolean isPrimary = false;
            DataActionList pttDataList = new DataActionList();
            DataActionList alertDataList = new DataActionList();
            DataActionList talkGroupDataList = new DataActionList();
            DataActionList joinTalkGroupDataList = new DataActionList();

            while (cursor.moveToNext()) {
                long dataid = cursor.getLong(DataQuery._ID);
                String number = cursor.getString(DataQuery.Data1);
                String mimetype = cursor.getString(DataQuery.MIMETYPE);
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
                
                // A phone or PTT row whose number starts with "#" becomes a talkgroup entry; any
                // other number yields both a PTT entry and an alert entry from the same row, each
                // only when its intent is non-null. Talkgroup entries are always flagged primary.
                if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)
                    || FallbackSource.MIMETYPES_OMEGA_PTT.equals(mimetype)) {
                    // check phone type
                    if (number.startsWith("#")) {
                        hasTalkgroupData = true;
                        Intent tlkintent = ContactUtils.getPrivateCallOrTalkGroupIntent(mContext,
                            number);
                        talkGroupDataList.add(new DataAction(
                            mContext.getString(R.string.Omega_Talk_Group),
                            number, tlkintent,
                            ContentUris.withAppendedId(Data.CONTENT_URI, dataid), true));
                    } else {
                        Intent pttIntent = ContactUtils.getPrivateCallOrTalkGroupIntent(mContext,
                            number);
                        // hasPTTData is set before the intent checks, so the PTT and alert items
                        // are registered even when both of their lists stay empty.
                        hasPTTData = true;
                        if (cursor.getInt(DataQuery.SUPER_PRIMARY) != 0) {
                            isPrimary = true;
                        }
                        if (pttIntent != null) {
                            pttDataList.add(new DataAction(
                                mContext.getString(R.string.Omega_PTT), number,
                                pttIntent, ContentUris.withAppendedId(Data.CONTENT_URI, dataid),
                                isPrimary));
                        }
                        pttIntent = ContactUtils.getAlertCallIntent(mContext, number);
                        if (pttIntent != null) {
                            alertDataList.add(new DataAction(
                                mContext.getString(R.string.Omage_Alert), number,
                                pttIntent, ContentUris.withAppendedId(Data.CONTENT_URI, dataid),
                                isPrimary));
                        }
                    }
                } else if ("vnd.android.cursor.item/IdenTalkGroup".equals(mQueryMimeType)) {
                    hasTalkgroupData = true;
                    // The join entry is left out when the number, with a leading "#", equals "#"
                    // plus the current account's talkgroup. With no current account, a join entry
                    // is always added.
                    NdmAccount account = NdmAccount.getCurrentNdmAccount();
                    boolean isJoind = false;
                    if (account != null) {
                        // Example: with an account talkgroup of 500, group is "#500"; a row number
                        // of "500" or "#500" matches and gets no join entry, while "501" does.
                        String group = "#" + account.getTalkgroup();
                        if (!TextUtils.isEmpty(number) && group.equals(number.startsWith("#") ? number : "#" + number)) {
                            isJoind = true;
                        }
                    }
                    // After this the number always starts with "#", so the talkgroup intent, the
                    // displayed number and the join extra all use the prefixed form.
                    if (!number.startsWith("#")) {
                        number = "#" + number;
                    }
                    Intent tlkintent = ContactUtils.getPrivateCallOrTalkGroupIntent(mContext, number);
                    talkGroupDataList.add(new DataAction(
                        mContext.getString(R.string.Omega_Talk_Group),
                        number, tlkintent, ContentUris.withAppendedId(Data.CONTENT_URI, dataid), true));
                    if (!isJoind) {
                        // The join target travels as the "address" extra; onClick reads it back
                        // and hands it to PttUtils.joinGroup instead of starting the intent.
                        Intent joinIntent = new Intent("com.motorola.ptt.JOIN_TALKGROUP");
                        joinIntent.putExtra("address", number.startsWith("#") ? number : "#" + number);
                        joinTalkGroupDataList.add(new DataAction(
                            mContext.getString(R.string.group_join),
                            number, joinIntent, ContentUris.withAppendedId(Data.CONTENT_URI, dataid), true));
                    }
                } else {
                    OLog.e(TAG, "handleData, unknown mimetype = " + mimetype
                        + " for QuickContact");
                }
                
            }
            // One ActionItem per kind; considerAdd keys them by mimetype, and those keys drive the
            // inflation loop below.
            if (hasPTTData) {
                ActionItem pttCallItem = new ActionItem(
                    mContext.getResources().getDrawable(R.drawable.ccr_ic_launcher_mlink),
                    FallbackSource.MIMETYPES_OMEGA_PTT, pttDataList);
                considerAdd(pttCallItem, FallbackSource.MIMETYPES_OMEGA_PTT);
                ActionItem pttAlertItem = new ActionItem(
                    mContext.getResources().getDrawable(R.drawable.ic_launcher_mlink_alert),
                    FallbackSource.MIMETYPES_OMEGA_ALERT, alertDataList);
                considerAdd(pttAlertItem, FallbackSource.MIMETYPES_OMEGA_ALERT);
            }
            
            if (hasTalkgroupData) {
                ActionItem talkgroupItem = new ActionItem(
                    mContext.getResources().getDrawable(R.drawable.ic_launcher_mlink_group),
                    FallbackSource.MIMETYPES_OMEGA_TALKGROUP, talkGroupDataList);
                considerAdd(talkgroupItem, FallbackSource.MIMETYPES_OMEGA_TALKGROUP);
                // The join item is registered only when at least one talkgroup row was not the
                // current account's group.
                if (joinTalkGroupDataList.size() > 0) {
                    ActionItem joingroupItem = new ActionItem(
                        mContext.getResources().getDrawable(R.drawable.ic_launcher_mlink_join),
                        FallbackSource.MIMETYPES_OMEGA_TALKGROUP_JOIN, joinTalkGroupDataList);
                    considerAdd(joingroupItem, FallbackSource.MIMETYPES_OMEGA_TALKGROUP_JOIN);
                }
            }
            
            // Starting at index 1 puts the items after the track's first child; a null view does
            // not advance the index, so the items stay contiguous in ORDERED_MIMETYPES order.
            View addView = null;
            int index = 1;
            Set<String> containedTypes = mActionMap.keySet();
            for (String mimeType : ORDERED_MIMETYPES) {
               if (containedTypes.contains(mimeType)) {
                   addView = inflateActionItem(mimeType);
                   if (addView != null) {
                       mTrack.addView(addView, index);
                       index++;
                   }
               }
            }
        }
    }
    
    /**
     * Returns null when no ActionItem is registered for the mimetype. Otherwise the view's tag
     * sets its click behaviour: a one-entry list tags that entry; a longer list tags its first
     * primary entry or, if none is primary, the whole list; an empty list is also tagged as a
     * list. Example: PTT rows A then B with only B super primary give flags false and true, so B
     * is the tag. Because talkgroup and join entries are always primary, their first entry is
     * always chosen.
     */
    private View inflateActionItem(String mimetype)
    {
        View container = null;
        ActionItem actionItem = mActionMap.get(mimetype);
        if (actionItem == null) {
            return container;
        }
        DataActionList actionList = null; 
        Drawable icon = actionItem.getIcon();
        container = mInflater.inflate(R.layout.quickcontact_item, mTrack, false);
        ImageView img = (ImageView) container.findViewById(R.id.icon);
        if (icon != null) {
            img.setImageDrawable(icon);
        } else {
            img.setVisibility(View.GONE);
        }
        container.setOnClickListener(this);

        actionList = actionItem.getDataActionList();
        DataAction primaryAction = null;
        DataAction info = (actionList != null && !actionList.isEmpty()) ? actionList.get(0) : null;
        if (actionList != null) {
            if (actionList.size() != 1) {
                boolean setPrimary = false;
                for (DataAction dataAction : actionList) {
                    if (dataAction.isPrimary()) {
                        primaryAction = dataAction;
                        container.setTag(primaryAction);
                        setPrimary = true;
                        break;
                    }
                }
                if (!setPrimary) {
                    container.setTag(actionList);
                }
            } else {
                container.setTag(info);
            }
        }
        return container;
    }

    /**
     * Always stores; a second call with the same mimetype replaces the earlier item.
     */
    private void considerAdd(ActionItem actionItem, String mimeType) {
        mActionMap.put(mimeType, actionItem);
    }
    
    /**
     * Icon, mimetype and entries behind one track item; inflateActionItem reads the icon and the
     * list, hiding the image when the icon is null.
     */
    public static class ActionItem {
        private DataActionList mDataActionList;
        private String mMimeType;
        private Drawable mIcon;
        
        public ActionItem(Drawable icon, String mimeType, DataActionList actionList) {
            mIcon = icon;
            mMimeType = mimeType;
            mDataActionList = actionList;
        }
        
        public DataActionList getDataActionList() {
            return mDataActionList;
        }
        
        public void setDataAction(DataActionList actionList) {
            mDataActionList = actionList;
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
     * lookupUri must be lookup-style, or getDataUri throws IllegalArgumentException. The window
     * appears before the query runs, and the action items are filled in when results arrive.
     */
    public void show(Uri lookupUri, String queryMimeType) {
        mLookupUri = lookupUri;
        mQueryMimeType = queryMimeType;
        
        // Without this, kinds found for the previous contact would be inflated again for this one.
        mActionMap.clear();
        
        // for contact switch, only hold 2 track
        while (mTrack.getChildCount() > 2) {
            // Removing at index 1 repeatedly deletes the items a previous handleData inserted.
            // Example: with 5 children, three removals leave the old children 0 and 4.
            mTrack.removeViewAt(1);
        }
        mAnchor.setOnClickListener(this);
        // Each show starts with the action row visible, not a resolve list left open from before.
        setResolveVisible(false);
        preShow();

        int[] location = new int[2];
        
        mAnchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(), location[1]
                + mAnchor.getHeight());

        mRoot.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        mRoot.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        // The measured size is used only for the placement below.
        int rootWidth   = mRoot.getMeasuredWidth();
        int rootHeight  = mRoot.getMeasuredHeight();

        final int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        
        // The window is centred across the screen and placed just above the anchor. Example:
        // screen 480 and root width 300 give x=90; anchor top 200 and root height 150 give y=50
        // with onTop true. A root height of 250 exceeds 200, so the window goes below the anchor
        // at its bottom edge instead.
        int xPos = (screenWidth - rootWidth) / 2;
        int yPos        = anchorRect.top - rootHeight;
        boolean onTop   = true;
        
        // display on bottom
        if (rootHeight > anchorRect.top) {
            yPos = anchorRect.bottom;
            onTop = false;
        }
 
        // Above the anchor the down arrow shows, below it the up arrow, in both cases centred on
        // the anchor's horizontal centre.
        showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), anchorRect.centerX());
        
        mWindow.showAtLocation(this.mAnchor, Gravity.NO_GRAVITY, xPos, yPos);
        if (mAnimateTrack) {
            mTrack.startAnimation(mTrackAnim);
        }

        // Null when lookupContact cannot resolve a three-segment lookup Uri.
        Uri dataUri = getDataUri(lookupUri);
        
        // The selection always filters on queryMimeType; phone rows get further number filters.
        String querySelection = new StringBuilder(Data.MIMETYPE).append("='").append(queryMimeType)
            .append('\'').toString();
        // only query numbers in the *-separated ptt format, or with a # prefix
        if (Phone.CONTENT_ITEM_TYPE.equals(queryMimeType)) {
            // '_%*_%*_%' needs at least one character, a star, at least one character, a star, and
            // at least one character: "1*2*3" matches but "1**3" does not. When the device profile
            // is talkgroup-capable, "#" numbers in phone rows are not queried.
            if(DeviceProfile.mIdenTalkGroupCapable) {
                querySelection += " AND data1 LIKE '_%*_%*_%'";
            } else {
                querySelection += " AND (data1 LIKE '_%*_%*_%' OR data1 LIKE '#%' )";
            }
            if (Build.VERSION.SDK_INT < 14) {
                // group rows by number on older platforms
                querySelection += ") group by (data1";
            }
        } 
        // Cancelling the pending query, together with the cookie check in onQueryComplete, keeps
        // results for an earlier contact from filling this window.
        mHandler.cancelOperation(TOKEN_DATA);
        
        mHandler.startQuery(TOKEN_DATA, lookupUri, dataUri, DataQuery.PROJECTION,
                querySelection, null, null);
        
    }
    
    /**
     * Accepts paths whose second segment is "lookup" and that have at least three segments.
     * Example: [contacts, lookup, KEY] is resolved through Contacts.lookupContact to get the id,
     * while [contacts, lookup, KEY, 42] yields 42 straight from parseId. Both then become the
     * contact's data directory, contacts/42/data.
     */
    private Uri getDataUri(Uri lookupContactUri) {
        boolean isContactUri = false;
        List<String> paths = lookupContactUri.getPathSegments();
        if (paths.size() >= 3 && "lookup".equals(paths.get(1))) {
            isContactUri = true;
        }

        if (!isContactUri) {
            throw new IllegalArgumentException("Expecting lookup-style Uri");            
        }
        if (paths.size() == 3) {
            lookupContactUri = Contacts.lookupContact(mContext.getContentResolver(), lookupContactUri);
        }
        if (lookupContactUri == null) {
            return null;
        }
        long contactId = ContentUris.parseId(lookupContactUri);
        return Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
            Contacts.Data.CONTENT_DIRECTORY);
    }
    
    /**
     * Reapplies mWindow's settings before each show; outside-touchable lets the ACTION_OUTSIDE
     * interceptor set in the constructor see taps beyond the window.
     */
    protected void preShow() {
        if (mRoot == null)
            throw new IllegalStateException("Could not find root view for quick contact windows");

        if (mBackground == null) {
            mWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            mWindow.setBackgroundDrawable(mBackground);
        }

        mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        mWindow.setContentView(mRoot);
    }
    
    /**
     * The up arrow's width is used for either arrow. Example: anchor centre 240 and arrow width 30
     * give leftMargin 225. The other arrow is made INVISIBLE rather than GONE, so it keeps its
     * space in the layout.
     */
    private void showArrow(int whichArrow, int requestedX) {
        final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
        final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;

        final int arrowWidth = mArrowUp.getMeasuredWidth();

        showArrow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
        
        param.leftMargin = requestedX - arrowWidth / 2;

        hideArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Dispatches on the view's tag. A DataAction is launched, or joined when it is a join entry. A
     * DataActionList opens the resolve list. Any other tag re-shows the window for a Uri stored
     * under R.id.photo. A view with no tag does nothing.
     */
    public void onClick(View view) {
        Object tag = view.getTag();
        if (tag == null) {
            return;
        } else if (tag instanceof DataAction) {
            final DataAction dataAction = (DataAction) tag;
            final String number = dataAction.getIntent().getStringExtra("address");
            // Captured before the window is dismissed, so the checkbox value in effect at the
            // click is the one applied.
            final boolean makePrimary = mMakePrimary;
            // Join entries are recognised by their label and need a non-empty "address" extra;
            // they join the group directly instead of starting the intent.
            if (mContext.getString(R.string.group_join).equals(dataAction.mLable) && !TextUtils.isEmpty(number)) {
                PttUtils.joinGroup(mContext, number.startsWith("#") ? number : "#" + number);
                setResolveVisible(false);
                mWindow.dismiss();
            }
            else {
                try {
                    mContext.startActivity(dataAction.getIntent());
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, R.string.quickcontact_missing_app, Toast.LENGTH_SHORT).show();
                }
                // dismiss the resolve list
                setResolveVisible(false);
                mWindow.dismiss();
                // The super-primary write happens after the activity is started and the window is
                // dismissed, and only when the entry has a data Uri.
                if (makePrimary) {
                    final ContentValues values = new ContentValues(1);
                    values.put(Data.IS_SUPER_PRIMARY, 1);
                    final Uri dataUri = dataAction.getDataUri();
                    if (dataUri != null) {
                        mContext.getContentResolver().update(dataUri, values, null, null);
                    }
                }
            }
        } else if (tag instanceof DataActionList) {
            final DataActionList children = (DataActionList) tag;
            setResolveVisible(true);
            mResolveList.setOnItemClickListener(this);
            // Each row is tagged with its DataAction, so a row click forwarded through onItemClick
            // takes the DataAction branch of onClick.
            mResolveList.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return children.size();
                }

                @Override
                public Object getItem(int position) {
                    return children.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.quickcontact_resolve_item, parent,
                                false);
                    }

                    final DataAction dataAction = (DataAction)getItem(position);
                    final TextView text1 = (TextView)convertView.findViewById(android.R.id.text1);
                    final TextView text2 = (TextView)convertView.findViewById(android.R.id.text2);

                    text1.setText(dataAction.getLable());
                    text2.setText(dataAction.getNumber());

                    convertView.setTag(dataAction);

                    return convertView;
                }

            });
        } else {
            // Views with a Uri tag under R.id.photo, such as an anchor set up that way, reopen the
            // window for that contact with the current query mimetype.
            Object reShowTag = view.getTag(R.id.photo);
            if (reShowTag != null && reShowTag instanceof Uri) {
                show((Uri)reShowTag, mQueryMimeType);
            }
        }
    }
    
    /**
     * Does nothing when the list is already in the requested state. Opening it swaps the footer
     * for the list and hides the down arrow; closing it restores the footer and shows the down
     * arrow if it was visible before. Because the old flag is OR-ed in, mWasDownArrow never
     * returns to false once it is set.
     */
    private void setResolveVisible(boolean visible) {
        boolean isVisible = (mFooterDisambig.getVisibility() == View.VISIBLE);
        if (visible != isVisible) {
            boolean isArrowDown = ((mArrowDown.getVisibility() == View.VISIBLE) | mWasDownArrow);

            mFooter.setVisibility(visible ? View.GONE : View.VISIBLE);
            mFooterDisambig.setVisibility(visible ? View.VISIBLE : View.GONE);

            if (visible) {
                mWasDownArrow = isArrowDown;
                mArrowDown.setVisibility(View.INVISIBLE);
            } else {
                mArrowDown.setVisibility(mWasDownArrow ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }


    /**
     * Each row view carries its DataAction as a tag, so onClick launches that entry.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onClick(view);
    }


    /**
     * Only records the choice; the write happens at the next DataAction launch in onClick.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mMakePrimary = isChecked;
    }
}
