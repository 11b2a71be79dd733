/*
 * Shows the dispatch service's online or offline state as an icon and text in a footer view that
 * is inflated but kept hidden. The state is read from the IP dispatch when the view is created,
 * then kept current by NotificationBoss status callbacks. An app-ready broadcast also re-reads the
 * state. onCreate registers both the status listener and the broadcast receiver, and onDestroy
 * removes both. A flag guards listener registration, so the broadcast can retry it without
 * registering twice.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;

public class AdvertFragment extends Fragment implements NotificationBoss.ServiceStatusListener {

	static final String TAG = "AdvertFragment";

	private ImageView mServiceStatusIcon;
	private TextView mServiceStatusText;
	/**
	 * Set only after registerListener succeeds, so it stays false whenever NotificationBoss had no
	 * instance yet.
	 */
	private boolean mListenerRegistered = false;

	BroadcastReceiver mMainServiceReadyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			OLog.v(TAG, "onReceive, intent = " + intent);

			String action = intent.getAction();

			// If NotificationBoss had no instance during onCreate, this broadcast is the point
			// where registration is retried. If registration already succeeded, the flag makes
			// that call a no-op.
			if ("motorola.intent.OMEGA_APP_READY".equals(action)) {
				//register service status listener again
				registerServiceStatusListener();
				//then let's update the online status here
				Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
				if (ipDispatch != null) {
					// dispatch service state 0 means online
					setServiceStatus(ipDispatch.getDispatchServiceState().getState() == 0);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		OLog.v(TAG, "onCreateView");

		View v = inflater.inflate(R.layout.advert_footer, container, false);

		// the footer is kept hidden
		v.setVisibility(View.GONE);

		mServiceStatusIcon = (ImageView) v.findViewById(R.id.service_status_icon);
		mServiceStatusText = (TextView) v.findViewById(R.id.service_status_text);

		//initialize the online status
		Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
		if (ipDispatch != null) {
			// Skipped when the dispatch is not available yet, so the view keeps its layout
			// defaults until a callback or the ready broadcast arrives.
			setServiceStatus(ipDispatch.getDispatchServiceState().getState() == 0);
		}

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		OLog.v(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		registerServiceStatusListener();

		// The receiver is registered only if the fragment is attached to an activity here.
		// onDestroy likewise unregisters only when an activity is present.
		FragmentActivity act = getActivity();
		if (act != null) {
			IntentFilter mainServiceReadyFilter = new IntentFilter("motorola.intent.OMEGA_APP_READY");
			act.registerReceiver(mMainServiceReadyReceiver, mainServiceReadyFilter);
		}
	}

	@Override
	public void onDestroy() {
		OLog.v(TAG, "onDestroy");

		super.onDestroy();
		unregisterServiceStatusListener();
		if (mMainServiceReadyReceiver != null) {
			FragmentActivity act = getActivity();
			if (act != null) {
				act.unregisterReceiver(mMainServiceReadyReceiver);
			}
		}
	}

    /**
     * Idempotent: a second call while registered does nothing.
     */
    private void registerServiceStatusListener() {
	    if (!mListenerRegistered) {
	        NotificationBoss nm = NotificationBoss.getInstance();
	        if (nm != null) {
	            nm.registerListener(this);
	            mListenerRegistered = true;
	        }
	    }
    }

    private void unregisterServiceStatusListener() {
	    if (mListenerRegistered) {
	        NotificationBoss nm = NotificationBoss.getInstance();
	        if (nm != null) {
	            nm.unregisterListener(this);
	        }
	        // The flag is cleared even when no NotificationBoss instance exists, so a later
	        // register call will try again.
	        mListenerRegistered = false;
	    }
    }

	/**
	 * Returns early before onCreateView has found the views, for example on a callback arriving
	 * right after onCreate.
	 */
	private void setServiceStatus(boolean isOnline) {

		if (mServiceStatusIcon == null || mServiceStatusText == null) {
			return;
		}

		if (isOnline) {
			mServiceStatusIcon.setImageResource(R.drawable.service_online_indicator);
			mServiceStatusText.setText(R.string.service_online_indicator);
		}
		else {
			mServiceStatusIcon.setImageResource(R.drawable.service_offline_indicator);
			mServiceStatusText.setText(R.string.service_offline_indicator);
		}
	}

    @Override
    public void onServiceStatusChanged(int status) {
	    // Here status 1 means online and 0 offline, the reverse of the dispatch state, where 0 is
	    // online. Any other value falls back to reading the dispatch state directly.
	    switch (status) {
		    case 0:
			    setServiceStatus(false);
			    break;

		    case 1:
			    setServiceStatus(true);
			    break;

		    default:
				Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
				if (ipDispatch != null) {
					setServiceStatus(ipDispatch.getDispatchServiceState().getState() == 0);
				}
			    break;
	    }
    }
}
