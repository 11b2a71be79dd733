/*
 * Loads equalizer coefficient strings from XML tuning files, packs them into a fixed 130-entry
 * short array and hands that array to NdmClient. The Context constructor runs loadEQValues. If
 * tuning_default_eq.xml sits under DeviceProfile's storage path, only that file is parsed.
 * Otherwise, when tuning_eq.xml and audio_control.xml both exist in the app files directory, it
 * parses the control file, reads the VALIDATE_* flags from AudioTest_Config.xml, parses
 * tuning_eq.xml, then converts and sends the buffer. parseXmlFromFile overwrites the ten
 * coefficient strings, which start from built-in defaults, and the flags decide whether regular or
 * validation entries win.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.util.Xml;

import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Each instance owns its coefficient strings, flags and buffer, and parsing changes them in place,
 * so values from one load stay until a later parse replaces them.
 */
public class AudioEqCoeffsData {

  // Native audio accessory ids
  private static final int AUD_IPC_INTERNAL_SPEAKER_PHONE = 0;
  private static final int AUD_IPC_HEADSET = 3;
  private static final int AUD_IPC_BT_HEADSET = 4;
  private static final int AUD_IPC_HANDSET = 9;
  /**
   * Used by updateActiveAudioAccessory as the fallback for any device type it does not map.
   */
  private static final int AUD_IPC_ACCESSORY_MAX = 28;

  private static final String TAG = AudioEqCoeffsData.class.getSimpleName();
  /**
   * Kept as a field but only read and written inside parseXmlFromFile's event loop.
   */
  private int eventType;
  /**
   * Ten coefficient strings of 13 hex tokens each give exactly 130 values.
   */
  private static final int EQ_DATA_BUFFER_LENGTH = 130;

  // below are default values just in case they somehow are not loaded..
  private String EqObSpkrArr = "0x6081 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x7fff";
  private String EqObEpArr = "0x6003 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x7fff";
  private String EqObHeadsetArr = "0x6087 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x7fff";
  private String EqObBtHeadsetArr = "0x611f 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x518e";
  private String EqObDefaultArr = "0x6087 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x7fff";
  private String EqIbSpkrArr = "0x608b 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x7fff";
  private String EqIbEpArr = "0x608d 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x7fff";
  private String EqIbHeadsetArr = "0x600f 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x7fff";
  private String EqIbBtHeadsetArr = "0x6117 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0xf9ec 0x0811 0x082b 0xeda4 0xfc4f 0x5718";
  /**
   * eqDataStringToShort joins these ten strings in declaration order: all OB strings, then all IB
   * strings, each group as speaker, ep, headset, BT headset, default. A replacement with more or
   * fewer than 13 tokens shifts every later value in the buffer.
   */
  private String EqIbDefaultArr = "0x6087 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x0000 0x7fff";

  /**
   * Hold the id and tag name of the most recent start tag between parser events.
   */
  private String EQName = null;
  private String name = null;

  /**
   * Gates getEqCoeffsDataBuffer; it becomes true only after a server-file load converts all 130
   * values.
   */
  private boolean eqDataLoadFlag = false;
  private Context mContext = null;
  /**
   * Filled in place by eqDataStringToShort and returned by reference, so callers see later
   * reloads.
   */
  private short[] shortEqDataBuffer = new short[EQ_DATA_BUFFER_LENGTH];

  // These field are loaded from tuning_eq.xml
  private boolean isProductionRelease = true;// initialized as ProductionRelease
  /**
   * Stays null unless the server branch of loadEQValues runs; each run there creates a new map.
   */
  private Map<String, String> mSettingsMap = null;

  /**
   * When a flag is true, parseXmlFromFile ignores the regular entry for that slot and takes the
   * matching VALIDATE_ entry instead. A flag changes only when its key is present in the settings,
   * so it otherwise keeps its value from an earlier load.
   */
  private boolean isValidateOB_SPKR = false;// initialized as false
  private boolean isValidateOB_EP = false;
  private boolean isValidateOB_HS = false;
  private boolean isValidateOB_BT_HS = false;

  private boolean isValidateIB_SPKR = false;
  private boolean isValidateIB_EP = false;
  private boolean isValidateIB_HS = false;
  private boolean isValidateIB_BT_HS = false;

  /**
   * With mContext left null, loadEQValues and updateActiveAudioAccessory do nothing, and
   * getEqCoeffsDataBuffer returns null.
   */
  public AudioEqCoeffsData() {
    eqDataLoadFlag = false;
  }

  public AudioEqCoeffsData(Context context) {

    mContext = context;

    loadEQValues();
  }

  /**
   * Returns 0 once audio_control.xml exists and has been handed to the parser, and -1 if the file
   * is absent. Parse errors are only logged, so 0 does not mean the file parsed fully. The file
   * goes through the same tag handling as the tuning files, so it can also set isProductionRelease
   * or coefficient strings.
   */
  public int loadControlValues() {

    int returnStatus = -1;

    File dir = mContext.getFilesDir();

    File dataControlFileFromServer = new File(dir, "audio_control.xml");

    if (dataControlFileFromServer.exists()) {

      OLog.v(TAG,
          "Parse Audio Control file from the remote server at "
              + dataControlFileFromServer.getAbsolutePath() + "/"
              + dataControlFileFromServer.getName());

      parseXmlFromFile(dataControlFileFromServer);

      returnStatus = 0;
    }

    return returnStatus;
  }

  /**
   * Picks one source per call, in order: the storage-path file, then the server files, else marks
   * the data as not loaded.
   */
  public void loadEQValues() {

    if (mContext != null) {

      File dir = mContext.getFilesDir();

      File dataFileFromServer = new File(dir, "tuning_eq.xml");
      File sdDir = new File(DeviceProfile.getStoragePath());
      File dataFile = new File(sdDir, "tuning_default_eq.xml");

      // This branch parses into the string fields but never converts or sends them, and it leaves
      // eqDataLoadFlag as it was.
      if (dataFile.exists()) {
        OLog.v(TAG, "Parse file in SD card at " + dataFile.getAbsolutePath());
        parseXmlFromFile(dataFile);

      } else if (dataFileFromServer.exists() && loadControlValues() == 0) {
        // control values loaded, now load the validation settings

        mSettingsMap = new HashMap<String, String>();
        // The flags must be read before tuning_eq.xml is parsed, because the parser checks them to
        // choose between regular and validation entries.
        int status = ConfigurationUpdateClient.loadSettingsFromFile(
            "AudioTest_Config.xml", mSettingsMap);

        // Flags are updated only when the settings load reports status 0.
        if (status == 0) {
          String validateEqHs = mSettingsMap
              .get("VALIDATE_EQ_OB_SPKR_TAPS");
          if (validateEqHs != null) {
            // The match ignores case, so "TRUE" enables the flag, and any other present value
            // disables it.
            isValidateOB_SPKR = validateEqHs
                .equalsIgnoreCase("true") ? true
                : false;
          }
          validateEqHs = mSettingsMap
              .get("VALIDATE_EQ_IB_SPKR_TAPS");
          if (validateEqHs != null) {
            isValidateIB_SPKR = validateEqHs
                .equalsIgnoreCase("true") ? true
                : false;
          }
          validateEqHs = mSettingsMap
              .get("VALIDATE_EQ_OB_EP_TAPS");
          if (validateEqHs != null) {
            isValidateOB_EP = validateEqHs.equalsIgnoreCase("true") ? true
                : false;
          }
          validateEqHs = mSettingsMap
              .get("VALIDATE_EQ_IB_EP_TAPS");
          if (validateEqHs != null) {
            isValidateIB_EP = validateEqHs.equalsIgnoreCase("true") ? true
                : false;
          }
          validateEqHs = mSettingsMap
              .get("VALIDATE_EQ_OB_HEADSET_TAPS");
          if (validateEqHs != null) {
            isValidateOB_HS = validateEqHs.equalsIgnoreCase("true") ? true
                : false;
          }
          validateEqHs = mSettingsMap
              .get("VALIDATE_EQ_IB_HEADSET_TAPS");
          if (validateEqHs != null) {
            isValidateIB_HS = validateEqHs.equalsIgnoreCase("true") ? true
                : false;
          }
          validateEqHs = mSettingsMap
              .get("VALIDATE_EQ_OB_BT_HEADSET_TAPS");
          if (validateEqHs != null) {
            isValidateOB_BT_HS = validateEqHs
                .equalsIgnoreCase("true") ? true
                : false;
          }
          validateEqHs = mSettingsMap
              .get("VALIDATE_EQ_IB_BT_HEADSET_TAPS");
          if (validateEqHs != null) {
            isValidateIB_BT_HS = validateEqHs
                .equalsIgnoreCase("true") ? true
                : false;
          }
        }

        OLog.v(TAG,
            "Parse file from the remote server at "
                + dataFileFromServer.getAbsolutePath());
        parseXmlFromFile(dataFileFromServer);

        // The flag is set and the buffer sent only when all 130 values converted. On a shortfall,
        // eqDataLoadFlag keeps its previous value.
        if (eqDataStringToShort()) {
          eqDataLoadFlag = true;
          // Send to ndm
          NdmClient.saveAudioEqCoeffs(shortEqDataBuffer,
              shortEqDataBuffer.length);
        }
      } else {
        // Reached when neither the storage-path file nor the server file pair is present.
        eqDataLoadFlag = false;
      }
    }
  }

  /**
   * Walks every parser event but acts only on start tags named "preloads", choosing a field by the
   * id attribute compared without regard to case. Unknown ids are ignored. Any exception ends the
   * walk, and fields assigned before it keep their new values.
   */
  private void parseXmlFromFile(File dataFile) {

    FileReader fr = null;
    try {
      fr = new FileReader(dataFile);

      XmlPullParser parser = Xml.newPullParser();

      parser.setInput(fr);

      eventType = parser.getEventType();

      OLog.v(TAG, "eventType is " + eventType);

      // cycling through the xml file until the end of file reached.
      while (eventType != XmlPullParser.END_DOCUMENT) {

        switch (eventType) {

          case XmlPullParser.START_TAG:

            name = parser.getName();

            if (name == null) {
              // nothing to do for unnamed tags

            } else if (name.equals("preloads")) {

              EQName = parser.getAttributeValue(null, "id");

              // set global flag
              if (EQName.equalsIgnoreCase("ProductionRelease")) {

                String valueStr = parser.getAttributeValue(null, "value");

                isProductionRelease = valueStr.equalsIgnoreCase("true") ? true
                    : false;

              } else if (EQName.equalsIgnoreCase("EQ_OB_SPKR_TAPS")) {
                // Skipping the regular entry here means a set validation flag makes the VALIDATE_
                // entry win, whichever of the two comes first in the file.
                if (!isValidateOB_SPKR) {
                  EqObSpkrArr = parser.getAttributeValue(null, "coefs");
                }

              } else if (EQName.equalsIgnoreCase("EQ_OB_EP_TAPS")) {
                if (!isValidateOB_EP) {
                  EqObEpArr = parser.getAttributeValue(null, "coefs");
                }

              } else if (EQName.equalsIgnoreCase("EQ_OB_HEADSET_TAPS")) {
                if (!isValidateOB_HS) {
                  EqObHeadsetArr = parser.getAttributeValue(null, "coefs");
                }

              } else if (EQName.equalsIgnoreCase("EQ_OB_BT_HEADSET_TAPS")) {
                if (!isValidateOB_BT_HS) {
                  EqObBtHeadsetArr = parser.getAttributeValue(null, "coefs");
                }

              } else if (EQName.equalsIgnoreCase("EQ_OB_DEFAULT_TAPS")) {
                // The default slots have no validation counterpart and are always taken from the
                // file.
                EqObDefaultArr = parser.getAttributeValue(null, "coefs");

              } else if (EQName.equalsIgnoreCase("EQ_IB_SPKR_TAPS")) {
                if (!isValidateIB_SPKR) {
                  EqIbSpkrArr = parser.getAttributeValue(null, "coefs");
                }

              } else if (EQName.equalsIgnoreCase("EQ_IB_EP_TAPS")) {
                if (!isValidateIB_EP) {
                  EqIbEpArr = parser.getAttributeValue(null, "coefs");
                }

              } else if (EQName.equalsIgnoreCase("EQ_IB_HEADSET_TAPS")) {
                if (!isValidateIB_HS) {
                  EqIbHeadsetArr = parser.getAttributeValue(null, "coefs");
                }

              } else if (EQName.equalsIgnoreCase("EQ_IB_BT_HEADSET_TAPS")) {
                if (!isValidateIB_BT_HS) {
                  EqIbBtHeadsetArr = parser.getAttributeValue(null, "coefs");
                }

              } else if (EQName.equalsIgnoreCase("EQ_IB_DEFAULT_TAPS")) {
                EqIbDefaultArr = parser.getAttributeValue(null, "coefs");

                // Validation taps are used only when the matching flag is set.
              } else if (EQName.equalsIgnoreCase("VALIDATE_EQ_OB_SPKR_TAPS")
                  && isValidateOB_SPKR) {
                EqObSpkrArr = parser.getAttributeValue(null, "coefs");

              } else if (EQName.equalsIgnoreCase("VALIDATE_EQ_OB_EP_TAPS")
                  && isValidateOB_EP) {
                EqObEpArr = parser.getAttributeValue(null, "coefs");

              } else if (EQName.equalsIgnoreCase("VALIDATE_EQ_OB_HEADSET_TAPS")
                  && isValidateOB_HS) {
                EqObHeadsetArr = parser.getAttributeValue(null, "coefs");

              } else if (EQName.equalsIgnoreCase("VALIDATE_EQ_OB_BT_HEADSET_TAPS")
                  && isValidateOB_BT_HS) {
                EqObBtHeadsetArr = parser.getAttributeValue(null, "coefs");

              } else if (EQName.equalsIgnoreCase("VALIDATE_EQ_IB_SPKR_TAPS")
                  && isValidateIB_SPKR) {
                EqIbSpkrArr = parser.getAttributeValue(null, "coefs");

              } else if (EQName.equalsIgnoreCase("VALIDATE_EQ_IB_EP_TAPS")
                  && isValidateIB_EP) {
                EqIbEpArr = parser.getAttributeValue(null, "coefs");

              } else if (EQName.equalsIgnoreCase("VALIDATE_EQ_IB_HEADSET_TAPS")
                  && isValidateIB_HS) {
                EqIbHeadsetArr = parser.getAttributeValue(null, "coefs");

              } else if (EQName.equalsIgnoreCase("VALIDATE_EQ_IB_BT_HEADSET_TAPS")
                  && isValidateIB_BT_HS) {
                EqIbBtHeadsetArr = parser.getAttributeValue(null, "coefs");

              }
            }

            break;

          default:
            break;
        }
        eventType = parser.next();
      }
    } catch (Exception e) {
      // Parsing is best-effort: the caller is not told of the failure and continues with whatever
      // strings were assigned.
      OLog.e(TAG, "Error with exception " + e);
    } finally {
      if (fr != null) {
        try {
          // A failure to close is ignored; the parsed values are already stored.
          fr.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Converts the ten joined strings into shortEqDataBuffer and reports whether exactly 130 values
   * were found.
   */
  private boolean eqDataStringToShort() {
    boolean eqDataValid = false;
    OLog.v(TAG, "Converting EQ data from String to Short.");

    String wholeEqDataStr = EqObSpkrArr + " " + EqObEpArr + " " + EqObHeadsetArr + " " + EqObBtHeadsetArr + " " + EqObDefaultArr + " "
                           + EqIbSpkrArr + " " + EqIbEpArr + " " + EqIbHeadsetArr + " " + EqIbBtHeadsetArr + " " + EqIbDefaultArr;

    // Uppercasing lets both "0x" and "0X" prefixes match. Splitting on single spaces turns doubled
    // spaces into empty tokens, which the length check then skips.
    String[] singleDataStringFields = wholeEqDataStr.toUpperCase().split(" ");
    int fieldsLength = singleDataStringFields.length;
    int eqDataCount = 0;
    for (int i = 0; i < fieldsLength; i++) {
      String tempStr = singleDataStringFields[i];

      // Tokens shorter than 6 characters, such as "0x1F", are skipped and not counted. The cast
      // keeps only the low 16 bits, so "0xFFFF" parses to 65535 and is stored as -1.
      if (tempStr.length() >= 6 && tempStr.startsWith("0X")) {
        try {
          shortEqDataBuffer[eqDataCount] = (short) Integer.parseInt(
              tempStr.substring(2), 16);

          eqDataCount++;

          // Stops at 130 values, so any extra tokens are dropped rather than overrunning the
          // buffer.
          if (eqDataCount >= EQ_DATA_BUFFER_LENGTH) {
            break;
          }

        } catch (Exception e) {
          OLog.e(TAG, "Error with exception " + e);
        }
      }
    }

    // For example, if one string holds 12 tokens instead of 13, the count is 129 and the load is
    // rejected.
    if (eqDataCount == EQ_DATA_BUFFER_LENGTH) {
      eqDataValid = true;
    } else {
      OLog.e(TAG, "Wrong xml file without enough data: " + eqDataCount);
    }

    return eqDataValid;
  }

  /**
   * Returns the live internal array, or null until a server-file load has succeeded.
   */
  public short[] getEqCoeffsDataBuffer() {
    short[] returnVal = null;

    if (eqDataLoadFlag) {
      returnVal = shortEqDataBuffer;
    }

    return returnVal;
  }

  // Tell ndm which device is active now
  public void updateActiveAudioAccessory(int deviceType) {

    // Send to ndm
    if (mContext != null) {

      File dir = mContext.getFilesDir();

      File dataFileFromServer = new File(dir, "tuning_eq.xml");

      // Maps device types 0 to 4 to native ids; for example type 4 becomes AUD_IPC_BT_HEADSET (4).
      // Any other type falls back to AUD_IPC_ACCESSORY_MAX.
      int audioAccessory = AUD_IPC_ACCESSORY_MAX;

      // Map the output device type to the native accessory id
      switch (deviceType) {

        case 0:
          audioAccessory = AUD_IPC_HANDSET;
          break;

        case 2:
          audioAccessory = AUD_IPC_HEADSET;
          break;

        case 3:
        case 4:
          audioAccessory = AUD_IPC_BT_HEADSET;
          break;

        case 1:
          audioAccessory = AUD_IPC_INTERNAL_SPEAKER_PHONE;
          break;
        default:
          audioAccessory = AUD_IPC_ACCESSORY_MAX;
          break;

      }

      // The accessory is reported only while tuning_eq.xml exists, which is the same condition the
      // server load path requires.
      if (dataFileFromServer.exists()) {
        NdmClient.setActiveAudioAccessory(audioAccessory);
      }
    }
  }

}
