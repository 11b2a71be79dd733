/*
 * Shows the call footer with volume, speaker and end-call buttons, and keeps the speaker button in
 * step with audio routing. onCreate registers the fragment with AudioModeManager and a receiver
 * for headset-plug and Bluetooth A2DP actions, and onDestroy undoes both. onCreateView runs after
 * onCreate, so it reads the connection flags onCreate seeded, which the receiver then keeps
 * current. Button clicks route to a volume dialog, the speaker toggle, or a host-specific call
 * action.
 */
package com.motorola.ptt.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.motorola.ptt.AudioModeManager;
import com.motorola.ptt.DialerActivity;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.PrivateCallActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.VolumeSettingDialog;
import com.motorola.ptt.bluetooth.BluetoothA2dpUtility;
import com.motorola.ptt.frameworks.logger.OLog;

public class PttActionFragment extends Fragment implements View.OnClickListener,
        AudioModeManager.ModeChangeListener {

    private static final String TAG = "PttActionFragment";

    private ImageButton mVolumeButton;

    private ImageButton mSpeakerButton;

    private ImageButton mEndCallButton;

    /**
     * Static, so every instance shares these flags and they outlive fragment recreation; the
     * speaker button is enabled only when both are false.
     */
    private static boolean mIsHeadsetPlugged = false;
    private static boolean mIsBTA2dpPlugged = false;

    /**
     * A new dialog is made on each volume click; the reference is kept so onPause can dismiss it.
     */
    private VolumeSettingDialog mVolumeDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        OLog.v(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.action_footer, container, false);

        mVolumeButton = (ImageButton) v.findViewById(R.id.volume_button);
        mSpeakerButton = (ImageButton) v.findViewById(R.id.speaker_button);
        mEndCallButton = (ImageButton) v.findViewById(R.id.end_call_button);

        mVolumeButton.setOnClickListener(this);
        mSpeakerButton.setOnClickListener(this);
        mEndCallButton.setOnClickListener(this);

        FragmentActivity activity = getActivity();
        // The end-call button's icon depends on the host: DialerActivity gets the PTT icon,
        // MainActivity the dialer icon, and other hosts keep the layout's icon.
        if (activity instanceof DialerActivity) {
            mEndCallButton.setImageResource(R.drawable.ic_action_ptt);
        } else if (activity instanceof MainActivity) {
            mEndCallButton.setImageResource(R.drawable.ic_action_dialer);
        }

        AudioModeManager au = MainApp.getInstance().mAudioModeManager;
        if (au.isSpeakerOn()) {
            mSpeakerButton.setImageResource(R.drawable.ic_action_speaker_on);
        } else {
            mSpeakerButton.setImageResource(R.drawable.ic_action_speaker_off);
        }

        // For example, with a wired headset plugged in, mIsHeadsetPlugged is true and the button
        // is disabled, since audio is not routed to the speaker then.
        mSpeakerButton.setEnabled(!mIsHeadsetPlugged && !mIsBTA2dpPlugged);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OLog.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        AudioModeManager au = MainApp.getInstance().mAudioModeManager;
        au.registerListener(this);

        // Seeds the A2DP flag from the current connection, because the receiver only learns of
        // later changes.
        mIsBTA2dpPlugged = BluetoothA2dpUtility.isBluetoothA2dpConnected();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // ACTION_HEADSET_PLUG is a sticky broadcast, so registering also delivers the last
            // plug state to the receiver.
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

            for (String action : BluetoothA2dpUtility.getActions()) {
                filter.addAction(action);
            }
            // Registered on the activity, so onDestroy must unregister it on that same activity.
            activity.registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        OLog.v(TAG, "onDestroy");
        super.onDestroy();

        AudioModeManager au = MainApp.getInstance().mAudioModeManager;
        // Matches the registerListener call in onCreate so the manager stops calling back into
        // this fragment.
        au.unregisterListener(this);

        if (mReceiver != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.unregisterReceiver(mReceiver);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissed on pause so the dialog does not stay on screen over a fragment that is no
        // longer in front.
        if (mVolumeDialog != null) {
            mVolumeDialog.dismiss();
        }

    }

    @Override
    public void onClick(View view) {
        OLog.v(TAG, "onClick, view id = " + view.getId());

        // While a PrivateCallActivity host reports getFaceplant as true, every click except one on
        // ptt_button is dropped.
        boolean isScreenOff = false;
        FragmentActivity activity = getActivity();
        if (activity instanceof PrivateCallActivity) {
            isScreenOff = ((PrivateCallActivity) activity).getFaceplant();
        }

        if (true == isScreenOff && R.id.ptt_button != view.getId()) {
            OLog.i(TAG, "onClick, ignoring click event because of faceplant");
            return;
        }

        switch (view.getId()) {
            case R.id.volume_button:
                if (activity != null) {
                    mVolumeDialog = new VolumeSettingDialog(activity);
                    if (mVolumeDialog != null) {
                        mVolumeDialog.show();
                    }
                }
                break;

            case R.id.speaker_button:
                AudioModeManager au = MainApp.getInstance().mAudioModeManager;
                // The icon is not set here; onAudioModeChange redraws it from isSpeakerOn.
                au.toggleSpeaker_icon();
                break;

            case R.id.end_call_button:
                // The same button ends the call in PrivateCallActivity, opens the dialer from
                // MainActivity, and places a private call from DialerActivity.
                if (activity instanceof PrivateCallActivity) {
                    ((PrivateCallActivity) activity).endCall();
                } else if (activity instanceof MainActivity) {
                    Intent intent = new Intent(getActivity(), DialerActivity.class);
                    activity.startActivity(intent);
                } else if (activity instanceof DialerActivity) {
                    ((DialerActivity) activity).placePrivateCall();
                }
                break;
            default:
                OLog.i(TAG, "onClick, there's no button");
                break;
        }
    }

    @Override
    public void onAudioModeChange() {

        // Null until onCreateView runs, yet the listener is registered earlier, in onCreate, so
        // callbacks can arrive before the button exists.
        if (mSpeakerButton != null) {
            AudioModeManager au = MainApp.getInstance().mAudioModeManager;

            boolean isSpeakerOn = au.isSpeakerOn();
            if (isSpeakerOn) {
                mSpeakerButton.setImageResource(R.drawable.ic_action_speaker_on);
            } else {
                mSpeakerButton.setImageResource(R.drawable.ic_action_speaker_off);
            }
        }
    }

    /**
     * Uses mVolumeButton, so call only after onCreateView has created the view.
     */
    public void enableVolumeControl(boolean value) {

        if (value) {
            mVolumeButton.setEnabled(true);
        } else {
            mVolumeButton.setEnabled(false);
        }
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OLog.v(TAG, "onReceive, intent = " + intent);

            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A state of 0 means unplugged and any other value means plugged; a missing extra
                // defaults to 0, so it counts as unplugged.
                int state = intent.getIntExtra("state", 0);
                onAudioModeChange();
                mIsHeadsetPlugged = (state != 0);
            } else if (BluetoothA2dpUtility.getActions().contains(action)) {
                // The connection state is read from the broadcast intent itself rather than
                // queried again.
                mIsBTA2dpPlugged = BluetoothA2dpUtility.isBluetoothA2dpConnected(intent);
            }

            OLog.d(TAG, "onReceive, Headset = " + mIsHeadsetPlugged
                    + ", A2dp = " + mIsBTA2dpPlugged);

            // Recomputed after every broadcast with the same rule onCreateView uses.
            mSpeakerButton.setEnabled(!mIsHeadsetPlugged && !mIsBTA2dpPlugged);
        }
    };
}
