/*
 * A preference row with a single-choice check mark that also stores three int values, an id, a
 * latitude and a longitude, which are read and written by key through getInt and setInt. The
 * checked state is kept in a field and pushed into the CheckedTextView each time the row is bound.
 * This lets setChecked work both before and after the view exists.
 */
package com.motorola.ptt.ptx.app;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;

public class LocationSelectionsPreference extends Preference {

    public static final String PTL_LOCATION_ID = "PTL_LOCATON_ID";

    public static final String PTL_LOCATION_LAT = "PTL_LOCATION_LAT";

    public static final String PTL_LOCATION_LON = "PTL_LOCATION_LON";

    /**
     * The view from the latest bind; it is null until onBindView runs, so until then only mChecked
     * records the state.
     */
    private CheckedTextView mCheckedTextView;

    private boolean mChecked;

    private int mId;

    private int mLat;

    private int mLon;

    public LocationSelectionsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWidgetLayoutResource(android.R.layout.simple_list_item_single_choice);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        mCheckedTextView = (CheckedTextView) view.findViewById(android.R.id.text1);
        if (mCheckedTextView != null) {
            mCheckedTextView.setChecked(mChecked);
        }
    }

    /**
     * Sets the checked state and sets the radio button accordingly.
     * 
     * @param checked The checked state.
     */
    public void setChecked(boolean checked) {
        mChecked = checked;

        if (mCheckedTextView != null) {
            mCheckedTextView.setChecked(mChecked);
        }
    }

    /**
     * A known key returns its stored field and ignores defValue; any other key returns defValue
     * unchanged. Keys are compared by value, so callers must pass these constants.
     */
    public int getInt(String Key, int defValue) {
        if (Key.equals(PTL_LOCATION_ID)) {
            defValue = mId;
        } else if (Key.equals(PTL_LOCATION_LAT)) {
            defValue = mLat;
        } else if (Key.equals(PTL_LOCATION_LON)) {
            defValue = mLon;
        }
        return defValue;
    }

    /**
     * An unrecognised key is ignored and no field changes.
     */
    public void setInt(String key, int defValue) {
        if (key.equals(PTL_LOCATION_ID)) {
            mId = defValue;
        } else if (key.equals(PTL_LOCATION_LAT)) {
            mLat = defValue;
        } else if (key.equals(PTL_LOCATION_LON)) {
            mLon = defValue;
        }
    }
}
