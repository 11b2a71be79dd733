package com.motorola.ptt;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.motorola.ptt.util.PttUtils;

/**
 * Keypad for typing a PTT number ("urban*fleet*member", or "#talkgroup"). The PTT button of the
 * footer (PttActionFragment) places the call.
 */
public class DialerActivity extends SherlockFragmentActivity implements View.OnClickListener {

    private EditText mNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialer_activity);

        mNumber = (EditText) findViewById(R.id.dialer_number);
        ViewGroup keypad = (ViewGroup) findViewById(R.id.dialer_keypad);
        for (int i = 0; i < keypad.getChildCount(); i++) {
            keypad.getChildAt(i).setOnClickListener(this);
        }
    }

    /**
     * A key adds its character to the end of the number; the hidden settings' unlock code opens
     * them instead.
     */
    @Override
    public void onClick(View v) {
        mNumber.append(((Button) v).getText());
        if (HiddenSettingsActivity.openSesame(this, mNumber.getText().toString())) {
            mNumber.setText("");
        }
    }

    /**
     * PttUtils checks the number and the call state, and opens the call screen.
     */
    public void placePrivateCall() {
        PttUtils.dialPrivate(this, mNumber.getText().toString().trim(), false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (MainApp.showVolumeSettingDialog(this, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
