/*
 * Shows a single-choice dialog of call alert tones, plays a preview of each selection after a
 * short delay, and saves the chosen index in the default shared preferences under "alerttoneId".
 * onCreate decides a tuning mode from a system property or tuning files in the storage path.
 * Tuning mode uses a different tone list, and previews then go through a delayed start or a
 * background thread that plays tones in sequence. Every preview request goes through one Handler:
 * playPreviewRingtone cancels pending work, stops the current tone and posts mRunnable again.
 * Dismissing the dialog finishes the activity, onStop stops playback, and onDestroy cancels the
 * delayed start and interrupts the tuning thread.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.audio.ConfigurationUpdateClient;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CallAlertRingtoneActivity extends Activity implements DialogInterface.OnDismissListener {
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState for the two indices and
     * the dialog list state.
     */
    private static final String RINGTONE_LIST_STATUS = "ringtone_list_status";
    private static final String RINGTONE_PICKUP_INDEX = "ringtone_pickup_index";
    private static final String RINGTONE_PREVIEW_INDEX = "ringtone_preview_index";

    protected static final String TAG = "CallAlertRingtoneActivity";

    /**
     * mItem is the checked index that OK writes to preferences; mOriItem is the index loaded from
     * preferences, so OK can skip the write when nothing changed; mPreviewItem is the index last
     * previewed.
     */
    private int             mItem = 0;
    private int          mOriItem = 0;
    private int          mPreviewItem = 0;
    private Handler mHandler = null;
    private Context    mContext = null;
    private ArrayAdapter<?> mItems = null;
    /**
     * True when the tuning property or tuning files were found in onCreate; it picks the list
     * resource and how previews play.
     */
    private boolean tuning_flag = false;
    private AlertDialog mDialog = null;
    
    /**
     * Defaults in milliseconds (180 s setup delay, 20 s gap); mRunnable replaces them with second
     * values from the config file multiplied by 1000.
     */
    private int operator_setup_delay = 180000;
    private int gap_between_tones = 20000;
    private boolean tone_play_auto = true;
    private Map<String,String> mSettingsMap = null;
    private String dir; 

    /**
     * Posted by playPreviewRingtone; it reloads the config file on every run, so edits to the file
     * apply to the next preview.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Outside tuning mode the list index is offset by 12 into the player's tone numbering,
            // e.g. list item 3 plays tone 15; tuning lists map one to one.
            int startpoint = 12;
            if (tuning_flag)
                startpoint = 0;

            mSettingsMap = new HashMap<String,String>();
            int ret = ConfigurationUpdateClient.loadSettingsFromFile("AudioTest_Config.xml", mSettingsMap);
            // A return of 0 counts as a successful load; on any other value the current delays and
            // auto flag stay as they are.
            if (ret  == 0) {
                String strValue = (String) mSettingsMap.get("OPERATOR_SETUP_DELAY");
                if (strValue != null) {
                    // Example: OPERATOR_SETUP_DELAY "30" gives 30000 ms.
                    operator_setup_delay = Integer.parseInt(strValue)*1000;
                }
                strValue = (String) mSettingsMap.get("GAP_BETWEEN_TONES");
                if (strValue != null) {
                    gap_between_tones = Integer.parseInt(strValue)*1000;
                 }
                strValue = (String) mSettingsMap.get("TONE_PLAY_AUTO");
                if (strValue != null) {
                    // Any value other than "true" in any letter case turns automatic playback off.
                    tone_play_auto = strValue.equalsIgnoreCase("true");
                }
            }
            if(tuning_flag && tone_play_auto) {
                // The guard keeps repeated selections from starting a second sequence while one is
                // running.
                if(!isTuningOngoing) {
                    isTuningOngoing =true;
                    mToneTuningThread = new ToneTuningThread();
                    mToneTuningThread.start();             
                } 
            }
            else {
                // Manual tuning: the selected tone starts only after the setup delay, and the
                // return skips the immediate tone below.
                if(tuning_flag) {
                    mHandler.postDelayed(mStartToneRunnable, operator_setup_delay);
                    return;
                }
                PttTonePlayer.startTone(mContext, CallAlertRingtoneActivity.this.mPreviewItem+startpoint);
            }
        }
    };

    /**
     * isTuningOngoing is set on the main thread and cleared by the tuning thread when its sequence
     * ends.
     */
    private ToneTuningThread mToneTuningThread;
    private boolean isTuningOngoing = false;

    /**
     * Starts the chosen tone in manual tuning mode once the setup delay has passed.
     */
    private Runnable mStartToneRunnable = new Runnable() {
        @Override
        public void run() {
            PttTonePlayer.startTone(mContext, CallAlertRingtoneActivity.this.mPreviewItem);
        }
    };
    
    
    /**
     * Waits the setup delay, then plays tones 0 to 25, each followed by the gap; the last gap is
     * halved. With the defaults the run takes 180 + 25 × 20 + 10 = 690 seconds.
     */
    private class ToneTuningThread extends Thread {

        ToneTuningThread() {
            super("ToneTuning");
        }

        @Override
        public void run() {
            try {
                Thread.sleep(operator_setup_delay);
                // play the 26 tones
                for(int i=0;i<26;i++) {
                    PttTonePlayer.startTone(mContext, i);
                    
                    try {
                        if(i==25) // wait only half the gap after playing the last tone
                          Thread.sleep(gap_between_tones/2);
                        else
                          Thread.sleep(gap_between_tones);
                    } catch (InterruptedException e) {
                        // An interrupt during a gap, such as the one from onDestroy, ends the
                        // loop; the flag is still cleared and the tone stopped below.
                        break;
                    } catch (Exception e) {
                        OLog.w(TAG, "Fail to play tone for tuning", e);
                    }                    
                }
                isTuningOngoing =false;
                PttTonePlayer.stopTone();
            } catch (Exception e) {
                OLog.w(TAG, "Fail to play tone for tuning", e);
            }
        }
    }

    /**
     * dir must be set before tuningFileExists and testControlFileExists run, because both resolve
     * their files against it. The property is read by reflection on android.os.SystemProperties.
     * If anything throws before tuning_flag is set, it stays false.
     */
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Class<?>clazz = null;
        try{
              clazz = Class.forName("android.os.SystemProperties");
              Method mGetSystemProperties = clazz.getMethod( "get", new Class[] {String.class} );
              dir = DeviceProfile.getStoragePath(); 
              Object value = mGetSystemProperties.invoke(null, "omega.audiotuning" ); 
              if(tuningFileExists() == 1 || ((String)value).equals("1")) {
                  tuning_flag = true;
                  PttTonePlayer.loadToneTuningData();
                  PttTonePlayer.loadEQValues();
                  OLog.v(TAG,"tuning flag is enabled " + value);
              }
              else {
                  tuning_flag = false;
                  OLog.v(TAG,"tuning flag is disabled " + value);
              }
              // Checked separately from the tuning flag, so the control file loads tuning and EQ
              // data even when tuning mode is off.
              if(testControlFileExists()==1) {
                 PttTonePlayer.loadToneTuningData();
                 PttTonePlayer.loadEQValues();
                 OLog.v(TAG,"Loaded tuning and eq data successfully");
             } else {
                 OLog.v(TAG,"Loaded tuning and eq data failed. No AudioTest_Config.xml in the sdcard");
             }
        } catch(Exception e) {
            OLog.i(TAG, "failed in reading tuning flag");
        }
       int array = R.array.alertTones;
       if(tuning_flag) 
           array = R.array.alertTones_tuning;
       mItems = ArrayAdapter.createFromResource(this, array, 
               android.R.layout.select_dialog_singlechoice);
        if (mItems == null) {
            finish();
            return;
        }
        // The handler and context must exist before QuerySettingsPreference, which reads
        // preferences through mContext, and before any preview is posted.
        mHandler = new Handler();
        mContext = this;

        QuerySettingsPreference();

        mDialog = CreateAlertDlg();
        if (mDialog != null) {
            mDialog.show();
        } else {
            finish();
        }
    }

    /**
     * With no current account, the user is sent to MainActivity and this picker closes.
     */
    public void onResume() {
        super.onResume();
        Account account = AccountHelper.getCurrentAccount(this);
        if (account == null) {
            OLog.d(TAG, "Account not found.");
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

     /**
      * Returns 1 and shows a toast when AudioTest_Config.xml exists in dir; otherwise it returns
      * 0.
      */
     private int testControlFileExists() {
         File controlFile = new File(dir,"AudioTest_Config.xml");
         int ret  = 0;
         if( controlFile.exists()) {
             OLog.v(TAG, "Found control file in sdcard :" + controlFile.getAbsolutePath());
             Toast.makeText(this, R.string.control_mode_runing, Toast.LENGTH_SHORT).show();
             ret = 1;
         }else {
             OLog.e(TAG, "Did not find the control file in sdcard :" + controlFile.getAbsolutePath());
         }
         return ret;  
     }
    @Override
    protected void onStop() {
        super.onStop();
        stopPreviewRingtone();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacks(mStartToneRunnable);
        }
        if (mToneTuningThread != null) {
            mToneTuningThread.interrupt();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
        // Retrieve state if it's available
        mItem = icicle.getInt(RINGTONE_PICKUP_INDEX);
        mPreviewItem = icicle.getInt(RINGTONE_PREVIEW_INDEX);
        if (mDialog != null) {
            ListView mList = mDialog.getListView();
            if (mList != null) {
                Parcelable listState = icicle.getParcelable(RINGTONE_LIST_STATUS);
                if (listState != null) {
                    mList.onRestoreInstanceState(listState);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(RINGTONE_PICKUP_INDEX, mItem);
        outState.putInt(RINGTONE_PREVIEW_INDEX, mPreviewItem);
        if (mDialog != null) {
            ListView mList = mDialog.getListView();
            if (mList != null) {
                outState.putParcelable(RINGTONE_LIST_STATUS, mList.onSaveInstanceState());
            }
        }
    }
    
    /**
     * The dialog opens with the stored index checked. It is not cancelable, so touching outside
     * does not close it, while Back is caught below and dismisses it. Every close path ends in
     * onDismiss, which finishes the activity.
     */
    private AlertDialog CreateAlertDlg() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.call_alert_tone_picker_title);
        builder.setSingleChoiceItems(mItems, mItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // A tap both changes the pending choice and previews it after 500 ms.
                mItem = item;
                mPreviewItem = item;
                playPreviewRingtone(500);
            }
        });
            builder.setCancelable(false)
                .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Preferences are written only when the choice differs from the stored
                        // one.
                        if (mItem != mOriItem) {
                            UpdateSettingsPreference();
                        } 
                    }
                })
                .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Selection, as opposed to a tap, only previews the item; the saved choice mItem is
            // left unchanged.
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                mPreviewItem = position;
                playPreviewRingtone(500);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }

        });

        AlertDialog mAlertRingtoneDlg = builder.create();
        if (mAlertRingtoneDlg != null) {
            mAlertRingtoneDlg.setOnDismissListener(this);
        }
        return mAlertRingtoneDlg;        
    }

    /**
     * Cancelling before reposting debounces previews: after several selections within delayMs,
     * only the last one plays.
     */
    protected void playPreviewRingtone(int delayMs) {
        //
        // Cancel any pending preview runnable
        //
        mHandler.removeCallbacks(mRunnable);

        //
        // Stop any preview currently being played
        //
        stopPreviewRingtone();

        //
        // Request the preview of the new selected ringtone
        //
        mHandler.postDelayed(mRunnable, delayMs);
    }

    private void stopPreviewRingtone() {
        //
        // Cancel any pending preview runnable
        //
        mHandler.removeCallbacks(mRunnable);
        // Also cancels a manual-tuning tone still waiting out its setup delay.
        mHandler.removeCallbacks(mStartToneRunnable);

        //
        // Stop any preview currently being played
        //
        PttTonePlayer.stopTone();
    }

    private void QuerySettingsPreference() {

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (mPrefs == null) {
            return;
        }
        // Index 0 is used when no tone has been stored yet.
        mItem = mPrefs.getInt("alerttoneId", 0);
        mOriItem = mItem;
    }
    
    private void UpdateSettingsPreference() {

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (mPrefs == null) {
            return;
        }        

        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putInt("alerttoneId", mItem);
        // commit writes synchronously before the dialog's dismissal finishes the activity.
        edit.commit();
    }    

    public void onDismiss(DialogInterface dialog) {
        finish();
    }
    
       /**
        * Returns 1 if either tuning file exists in dir, with a toast that names which files were
        * found; it returns 0 when neither exists.
        */
       private int tuningFileExists() {
           File dataFile = new File(dir, "tuning_default_tone.xml");
           File eqdataFile = new File(dir, "tuning_default_eq.xml"); 
           int ret  = 0;
           if( dataFile.exists() && eqdataFile.exists()) {
               OLog.v(TAG, "find the tone and eq tuning files on sdcard :" + dataFile.getAbsolutePath()
                       + "/" + dataFile.getName() + "/" + eqdataFile.getName());
               Toast.makeText(this, R.string.alert_ringtone_tone_and_eq_runing, Toast.LENGTH_SHORT).show();
               ret = 1;
           }
           else if (dataFile.exists()) {
               OLog.v(TAG, "find the tone tuning file on sdcard :" + dataFile.getAbsolutePath() + "/" + dataFile.getName());
               Toast.makeText(this, R.string.alert_ringtone_tone_tunng, Toast.LENGTH_SHORT).show();
               ret = 1;
           }
           else if (eqdataFile.exists()) {
               OLog.v(TAG, "find the eq tuning file on sdcard :" + dataFile.getAbsolutePath() + "/" + eqdataFile.getName());
               Toast.makeText(this, R.string.alert_ringtone_eq_tuning, Toast.LENGTH_SHORT).show();
               ret = 1;
           }
           else {
               OLog.e(TAG, "did not find the tone or eq tuning file on sdcard :" + dataFile.getAbsolutePath()
                       + "/" + dataFile.getName() + "/" + eqdataFile.getName());
           }
           return ret;  
       }

}
