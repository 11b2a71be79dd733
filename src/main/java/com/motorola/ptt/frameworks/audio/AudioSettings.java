/*
 * Reads audio tuning values from AudioTest_Config.xml under the DeviceProfile storage path into a
 * string map, which getIntAudioSetting returns as integers. It also sends a media-mounted
 * broadcast for an external storage path and reports the native voice-call output sample rate. One
 * shared instance is made lazily by getInstance, whose constructor parses the file before calling
 * nativeInit.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.util.Xml;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class AudioSettings {

    private final static String TAG = AudioSettings.class.getSimpleName();
    private Context mContext = null;
    /**
     * Null when the file is missing. Otherwise it holds every attribute of each preloads element,
     * and a later element overwrites earlier keys. If parsing fails partway, it keeps the entries
     * read before the error.
     */
    private Map<String, String> mSettingsMap = null;

    static AudioSettings mAudioSettings = null;
    private int mJitterQueueCount;
    private int mJitterQueueThreshold;
    private int mJitterHoldPeriod;

    private AudioSettings(Context context) {
        mContext = context;

        loadSettingsFromFile();

        nativeInit();
    }

    private native void nativeInit();

    /**
     * Returns -1 when no file was loaded, 0 for an absent key, or the parsed value, for example
     * "12" gives 12. A value such as "abc" raises IllegalArgumentException.
     */
    public int getIntAudioSetting(String key) {
        if (mSettingsMap == null) {
            return -1;
        }

        int val = 0;
        String str = mSettingsMap.get(key);
        OLog.v(TAG, key + " = " + str);
        if (str != null) {
            try {
                val = Integer.valueOf(str);
                OLog.v(TAG, key + " Get success = " + str);
            } catch (Exception e) {
                OLog.w(TAG, "Unable parse as Integer", e);
                throw new IllegalArgumentException("Unable parse as Integer.");
            }
        }
        return val;
    }

    /**
     * The context from the first call is kept; contexts passed later are ignored.
     */
    public static AudioSettings getInstance(Context context) {
        if (mAudioSettings == null) {
            mAudioSettings = new AudioSettings(context);
        }
        return mAudioSettings;
    }

    /**
     * Asks MDTAudioSystem for an SD card path found in the mount table and falls back to the
     * primary external storage directory when it returns null. It then broadcasts
     * ACTION_MEDIA_MOUNTED with a file URI for that path.
     */
    public void jTriggerMediaScan() {
        String sStoragePath = "";
        MDTAudioSystem mMDTAudioSystem = MDTAudioSystem.getInstance();
        if (mMDTAudioSystem != null) {
            sStoragePath = mMDTAudioSystem.getExtStoragePath();
            if (sStoragePath == null)
                sStoragePath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath();
        }
        OLog.v(TAG, "jTriggerMediaScan sdCard Path  = " + sStoragePath);
        if (sStoragePath != null)
            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
                    .parse("file://" + sStoragePath)));
    }

    /**
     * Returns 0 after a complete parse, or -1 if the file is missing or anything in parsing
     * throws. The finally block hands the reader to releaseClosable on every path, including the
     * missing-file return.
     */
    public int loadSettingsFromFile() {

        int result = -1;
        // Refreshes the storage path before the file location is built from it.
        DeviceProfile.setStoragePath();
        File settingFile = new File(DeviceProfile.getStoragePath(),
                "AudioTest_Config.xml");

        FileReader confreader = null;
        try {
            if (!settingFile.exists()) {
                mSettingsMap = null;
                return result;
            }
            confreader = new FileReader(settingFile);
            mSettingsMap = new HashMap<String, String>();
            XmlPullParser file_parser = Xml.newPullParser();
            file_parser.setInput(confreader);

            int eventType = file_parser.getEventType();
            String itemName = null;

            OLog.v(TAG, "eventType is " + eventType);

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    itemName = file_parser.getName();
                    OLog.v(TAG, "name is " + itemName);
                    if (itemName != null && itemName.equals("preloads")) {
                        int count = file_parser.getAttributeCount();
                        // Walks the attributes from the last index down to 0.
                        while (count > 0) {
                            count--;
                            OLog.v(TAG, file_parser.getAttributeName(count)
                                    + " = "
                                    + file_parser.getAttributeValue(count));
                            mSettingsMap.put(file_parser.getAttributeName(count),
                                    file_parser.getAttributeValue(count));
                        }
                    }
                    break;
                default:
                    break;
                }
                eventType = file_parser.next();
            }
            result = 0;
        } catch (Exception e) {
            OLog.w(TAG, "Fail to load tone tuning data", e);
            return result;
        } finally {
            ConfigurationUpdateClient.releaseClosable(confreader);
        }
        return result;
    }

    /**
     * Rate in Hz of the native output for the voice-call stream.
     */
    public int querySystemSamplingRate() {
        return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);
    }
}
