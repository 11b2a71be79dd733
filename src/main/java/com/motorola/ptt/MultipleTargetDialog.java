/*
 * Lets the user choose which of a contact's phone numbers receives a private call or a call alert.
 * The constructor turns the phone rows of the given contact data cursor into DCItem entries,
 * passes them to Collapser.collapseList with DCItem's matching rule, and builds an AlertDialog
 * listing them, titled with the contact's display name. A tap dials the chosen number, first
 * storing it as the contact's PTT number when the checkbox is ticked, and then dismisses the
 * dialog. Dismissal closes the cursor, which this class takes over from the caller; with a single
 * entry, show dials at once without showing the dialog.
 */
package com.motorola.ptt;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.ptt.model.FallbackSource;
import com.motorola.ptt.util.Collapser;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.List;

public class MultipleTargetDialog implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener,
		CompoundButton.OnCheckedChangeListener {
	
	private Context mContext;
	private Cursor mPhonesCursor;
    private int mStickyTab;
	public AlertDialog mDialog;
	private boolean mSendAlert;
	private ArrayList<DCItem> mPhoneItemList;
	private ListAdapter mPhonesAdapter;
	/**
	 * Mirrors the set-primary checkbox; it is read on each tap to decide whether the chosen number
	 * is written to the contact.
	 */
	private boolean mMakePrimary = false;
	private String mName = null;
	private long mContactId = 0;
	/**
	 * Set when a tap starts a call alert; public so that callers can read it after the dialog
	 * closes.
	 */
	public boolean mDialogIsLaunchPrivateCallAlert = false;
	
	
	public MultipleTargetDialog(Context context, Cursor phonesCursor, boolean sendAlert, int stickyTab) {
		mContext = context;
		mSendAlert = sendAlert;
		mPhonesCursor = phonesCursor;
		mStickyTab = stickyTab;
		// The list is built before the first-row read below, because makePhoneItemsList rewinds
		// and walks the whole cursor.
		mPhoneItemList = makePhoneItemsList(phonesCursor);
		Collapser.collapseList(mPhoneItemList);
		mPhonesAdapter = new PhonesAdapter(mContext, mPhoneItemList, mSendAlert);
        
		View setPrimaryView = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.set_primary_checkbox, null);
		
        CheckBox box = (CheckBox)setPrimaryView.findViewById(R.id.setPrimary);
        box.setOnCheckedChangeListener(this);
        // Name and contact id come from the first row; an empty cursor leaves mName null and
        // mContactId 0, so the dialog has no title text.
        if (phonesCursor.moveToFirst()) {
			mName = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
        	mContactId= phonesCursor.getLong(phonesCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
        }
        ListView list = (ListView)setPrimaryView.findViewById(R.id.list);
        list.setAdapter(mPhonesAdapter);
        list.setOnItemClickListener(this);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext)
				.setTitle(mName)
				.setView(setPrimaryView);

        mDialog = dialogBuilder.create();       
        mDialog.setOnDismissListener(this);
	}

	public void show() {
		// One entry needs no choice: a tap on position 0 is simulated, which dials and dismisses,
		// and the cursor is closed here directly.
		if (mPhoneItemList.size() == 1) {
			onItemClick(null, null, 0,0);
			mPhonesCursor.close();
		} else 
			mDialog.show(); 
		return;
	}

	/**
	 * Writes pttNumber into DATA5 of the first row with the PTT mimetype under the contact's data
	 * path, or creates such a row through ContactUtils when none is found. A null or empty number
	 * changes nothing.
	 */
	private void makeDefaultPttNumber(String pttNumber) {
		
		if (!TextUtils.isEmpty(pttNumber)) { // add PTT number in contact
			// look for an existing PTT data row of the contact
			ContentResolver contentResolver = mContext.getContentResolver();
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId);
			Uri mPhoneNumberUri = Uri.withAppendedPath(uri, "data");
			Cursor c = contentResolver.query(mPhoneNumberUri,
					new String[] { ContactsContract.Data._ID },
					"mimetype='" + FallbackSource.MIMETYPES_OMEGA_PTT + "'",
					null, null);
			// A null cursor also goes to the insert branch, and it is only closed afterwards when
			// it is non-null.
			if (c != null && c.getCount() > 0) {
				ContentValues values = new ContentValues(1);
				values.put(ContactsContract.Data.DATA5, pttNumber);
				if (c.moveToFirst()) {
					long dataId = c.getLong(0);
					contentResolver.update(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,
							dataId), values, null, null);
				}
			} else {
				ContactUtils.addContactWithOmegaMimetype(mContext, mContactId, mName, pttNumber);
			}

			if (c != null) {
				c.close();
			}
		}
	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String address;

		// The bounds check rejects out-of-range positions, but the dialog is dismissed either way.
		if ((mPhoneItemList.size() > position) && (position >= 0)) {
			DCItem dcItem = mPhoneItemList.get(position);
			// The primary-number write comes first; the same number is then dialed as a call alert
			// or as a private call, depending on the mode fixed at construction.
			if (mMakePrimary) {
				makeDefaultPttNumber(dcItem.phoneNumber);
			}

			address = dcItem.phoneNumber;
			if (mSendAlert) {
				mDialogIsLaunchPrivateCallAlert = true;
				PttUtils.dialCallAlert(mContext, address);
			} else {
				PttUtils.dialPrivate(mContext, address);
			}
		}

		mDialog.dismiss();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mMakePrimary = isChecked;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The cursor's lifetime is tied to the dialog, so the caller must leave it open until
		// dismissal.
		mPhonesCursor.close();
	}
	
	/**
	 * Inflates dc_disambig_item and lets ArrayAdapter fill text2 from each item's toString, which
	 * is its number; text1 then gets a PTT or alert label chosen by the mode.
	 */
	private static class PhonesAdapter extends ArrayAdapter<DCItem> {
		private final boolean sendAlert;
		private Context mContext;
	
		public PhonesAdapter(Context context, List<DCItem> objects, boolean sendAlert) {
			super(context, R.layout.dc_disambig_item, android.R.id.text2, objects);
			this.sendAlert = sendAlert;
			mContext = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			DCItem item = (DCItem)getItem(position);
			
			TextView typeView = (TextView)view.findViewById(android.R.id.text1);
			TextView addressView = (TextView)view.findViewById(android.R.id.text2);
			String address = item.phoneNumber;
		
			String displayDCNumber = address;
			String typeTitle = mContext.getString((!sendAlert)
					? R.string.native_contact_omega_ptt_lable : R.string.native_contact_omega_alert_lable);

			typeView.setText(typeTitle);
			addressView.setText(displayDCNumber);
			
			return view;
		}
	}
	
	/**
	 * Non-static so that shouldCollapseWith can pass the dialog's context to
	 * PhoneNumberUtils.compare. Two items match only when their numbers compare equal and both
	 * carry the same non-null domain, so items without a domain never match; collapseWith applies
	 * the same test.
	 */
	private class DCItem implements Collapser.Collapsible<DCItem> {
		final long id;
		final String phoneNumber;
		final String dcDomain;
		final int type;
		final long rawContactId;
		final long photoId;

		@Override
		public boolean collapseWith(DCItem other) {
			return shouldCollapseWith(other);
		}
		
		@Override
		public boolean shouldCollapseWith(DCItem other) {			
			return PhoneNumberUtils
					.compare(mContext, phoneNumber, other.phoneNumber) && dcDomain != null
					&& dcDomain.equals(other.dcDomain);
		}
		
		public DCItem(long _id, String _phoneNumber, String _dcDomain, int _type,
				long _rawContactId, long _photoId) {
			super();
			id = _id;
			// A null number becomes an empty string, so the adapter, toString and the dialer never
			// receive null.
			phoneNumber = _phoneNumber==null ? "": _phoneNumber;
			dcDomain = _dcDomain;
			type = _type;
			rawContactId = _rawContactId;
			photoId = _photoId;
		}
		
		@Override
		public String toString() {
			return phoneNumber;
		}
	}
	
	/**
	 * Rewinding to -1 lets moveToNext visit every row from the first, whatever position the caller
	 * left the cursor at. Only rows with the phone mimetype become entries. For example, rows of
	 * phone, email and phone yield two items in cursor order.
	 */
	private ArrayList<DCItem> makePhoneItemsList(Cursor phonesCursor) {
		ArrayList<DCItem> DCList = new ArrayList<DCItem>();
		phonesCursor.moveToPosition(-1);
		while (phonesCursor.moveToNext()) {
			String mimeType = phonesCursor.getString(phonesCursor
					.getColumnIndex(ContactsContract.Data.MIMETYPE));
			if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
			long id = phonesCursor.getLong(phonesCursor
					.getColumnIndex(ContactsContract.Data._ID));
			long contactId = phonesCursor.getLong(phonesCursor
					.getColumnIndex(ContactsContract.Data.CONTACT_ID));
			String phone = phonesCursor
					.getString(phonesCursor
							.getColumnIndex(ContactsContract.Data.DATA1));
			int type = phonesCursor.getInt(phonesCursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
			// DATA5 is read as the domain that shouldCollapseWith compares.
			String domain = phonesCursor
					.getString(phonesCursor
							.getColumnIndex(ContactsContract.Data.DATA5));
			long photoId = phonesCursor.getLong(phonesCursor
					.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
			DCList.add(new DCItem(id, phone,
					domain, type, contactId, photoId));

		}
		}
		return DCList;
	}
}
