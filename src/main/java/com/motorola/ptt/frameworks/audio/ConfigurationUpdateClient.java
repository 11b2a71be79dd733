/*
 * Downloads audio configuration files from a server as a zip archive, saves each entry into the
 * app's files directory, and reports the outcome to registered listeners as integer result codes.
 * setContext and setServerUrl must be called before startUpdate, which re-arms a daily alarm whose
 * broadcast calls startUpdate again and, when the stored interval has passed, starts a worker
 * thread. The worker builds a query URL from device details and dispatches on the HTTP response:
 * 200 saves the zip, 304 records the time, a Location header is followed, and 404 is retried with
 * "Default" identifiers. Failed passes are retried after 30 seconds. Last request time, request
 * interval and last configuration version persist in SharedPreferences, while redirect, retry and
 * 404 counters are fields shared by the nested calls of one worker.
 */
package com.motorola.ptt.frameworks.audio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Xml;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Single shared instance whose counters and flags are changed by the worker thread while
 * startUpdate and the listener methods are called from other threads.
 */
public class ConfigurationUpdateClient {
    /**
     * Preference file read and written by all four preference helpers near the end of the class.
     */
    public static final String PREFERENCE_NAME = "_configration_update_preferences";

    private static final String TAG = "ConfigurationUpdateClient";
    private static final boolean LOCAL_DEBUG = true;

    /**
     * Bounds in days enforced by setRequestInterval; the default is returned by getRequestInterval
     * when no interval has been stored.
     */
    public static final int MIN_REQUEST_INTERVAL = 1;
    public static final int MAX_REQUEST_INTERVAL = 365;
    public static final int DEFAULT_REQUEST_INTERVAL = 30;
    /**
     * Milliseconds, applied to both the connect timeout and the read timeout of each connection.
     */
    public static final int DEFAULT_TIMEOUT = 60 * 1000;

    /**
     * Codes passed to ResultListener.onResult; none of them is 0, which lets TEMP_NO_ERROR mean
     * success inside the save path.
     */
    public static final int NETWORK_ERROR    = 1;
    public static final int NETWORK_TIMEOUT  = 2;
    public static final int DATA_CORRUPTED   = 3;
    public static final int DATA_SAVED       = 4;
    public static final int LOCAL_STORAGE_FAILED  = 5;
    public static final int NO_UPDATE        = 6;

    /**
     * Query parameter keys appended by getUrlWithParameters; ccv carries the stored configuration
     * version and atd=1 is sent only in development mode.
     */
    private static final String KEY_PHONE_MANUFACTURE = "pma";
    private static final String KEY_PHONE_MODEL = "pmo";
    private static final String KEY_PHONE_CARRIER = "pca";
    private static final String KEY_PHONE_SERIAL = "pse";
    private static final String KEY_PHONE_OS = "pos";
    private static final String KEY_CLIENT_CVERSION = "ccv";
    private static final String KEY_AUDIO_TUNING_DEV = "atd";
    /**
     * Preference key for the version parsed from the Content-Disposition header of the last
     * successful download.
     */
    private static final String LAST_CONFIG_FILE_VERSION = "last_config_file_version";

    /**
     * Broadcast action sent by the alarm from setUpdateTrigger and handled by
     * AudioTriggerReceiver.
     */
    private static final String INTENT_START_UPDATE_TRIGGER =
        "com.motorola.ptt.framework.audio.INTENT_START_UPDATE_TRIGGER";

    private static final String REQUEST_INTERVAL_DAYS = "request_interval_days";
    private static final String LAST_REQUEST_TIME = "last_request_time";

    /**
     * Internal success value returned by the per-entry save methods; never passed to listeners.
     */
    private static final int TEMP_NO_ERROR = 0;

    /**
     * handleRedirect follows at most five hops in one chain; the sixth reports NETWORK_ERROR.
     */
    private static final int MAX_REDIRECT_COUNT = 5;
    /**
     * Shared bound for whole-pass retries in markRetry and for the default-file retries in
     * handle404Update.
     */
    private static final int MAX_RETRY_COUNT = 10;
    private static final String HEADER_DOWNLOAD_FILE_NAME = "Content-Disposition";

    /**
     * Created lazily by getInstance.
     */
    private static ConfigurationUpdateClient mClient = null;
    private String mServerUrl = null;
    private Context mContext = null;
    private Set<ResultListener> mResultListeners = new HashSet<ResultListener>();
    private int mTimeOut = DEFAULT_TIMEOUT;
    /**
     * Hops followed in the current redirect chain; reset on every terminal outcome so the next
     * chain starts from zero.
     */
    private int mRedirectCounter = 0;
    /**
     * Whole-pass retries used by the current worker; reset only when the worker thread exits.
     */
    private int mRetryCounter = 0;

    /**
     * Set by markRetry during a pass and read by the worker loop to decide whether to sleep and
     * run another pass.
     */
    private boolean mTryAgain = false;
    /**
     * Counts 404 responses in a row; reset by any 200, 304, redirect or other response.
     */
    private int m404RetryCounter = 0;
    /**
     * True while a worker thread is alive; blocks a second worker unless mUseMotoDefaultFile is
     * set.
     */
    private boolean mRunning = false;

    /**
     * Filled from the attributes of preloads elements in AudioTest_config.xml; read for
     * DEVELOPMENT_TUNING_SITE, ValidateToneFile and ValidateEqFile.
     */
    private Map<String, String> mSettingsMap = null;

    // Requests the development audio tuning config data instead of the released one.
    public static boolean TUNING_CONFIG_DEV_MODE = false;

    /**
     * Set after a 404 so that later URLs send "Default" as manufacturer and model; cleared on the
     * next 200. While set, startUpdate skips the running and interval checks.
     */
    private boolean mUseMotoDefaultFile = false;
    /**
     * Assigned by loadSettingsFromFile and later used by CheckSettingsFile as the directory for
     * extra tuning-file copies.
     */
    private static String sStoragePath;

    private ConfigurationUpdateClient() {
        mSettingsMap = new HashMap<String, String>();
    }

    public static ConfigurationUpdateClient getInstance() {
        if (mClient == null)
            mClient = new ConfigurationUpdateClient();
        return mClient;
    }

    /**
     * Loads AudioTest_config.xml before storing the context. DEVELOPMENT_TUNING_SITE "true" or
     * "false" sets development mode, any other value leaves it unchanged, and a missing or
     * unreadable file turns it off. Then the receiver for the alarm broadcast is registered on the
     * given context.
     */
    public void setContext(Context context) {

        mSettingsMap.clear();

        // Returns 0 only when the file exists and parses to the end; -1 otherwise.
        int ret = loadSettingsFromFile("AudioTest_config.xml", mSettingsMap);

        if (ret == 0) {
            String TAStr = mSettingsMap.get("DEVELOPMENT_TUNING_SITE");

            if (TAStr != null) {
                if (TAStr.equals("true")) {
                    TUNING_CONFIG_DEV_MODE = true;
                } else if (TAStr.equals("false")) {
                    TUNING_CONFIG_DEV_MODE = false;
                }
            }

        } else {
            TUNING_CONFIG_DEV_MODE = false;
        }

        OLog.d(TAG, "Set context: " + context);
        mContext = context;

        IntentFilter filter = new IntentFilter();
        BroadcastReceiver receiver = new AudioTriggerReceiver();
        filter.addAction(INTENT_START_UPDATE_TRIGGER);
        mContext.registerReceiver(receiver, filter);
    }

    public void setServerUrl(String serverUrl) {
        OLog.d(TAG, "Set serverUrl: " + serverUrl);
        mServerUrl = serverUrl;
    }

    /**
     * Rejects values outside 1..365; for example, 0 or 366 throws. Valid values are stored as a
     * long.
     */
    public void setRequestInterval(int intervalInDays) {
        OLog.d(TAG, "Set request interval to " + intervalInDays + " days.");
        if (intervalInDays < MIN_REQUEST_INTERVAL ||
                intervalInDays > MAX_REQUEST_INTERVAL) {
            throw new IllegalArgumentException("Invalid interval " + intervalInDays +
                    ". [" + MIN_REQUEST_INTERVAL + " .. " + MAX_REQUEST_INTERVAL + "] is required.");
        }
        saveLongPreference(REQUEST_INTERVAL_DAYS, intervalInDays);
    }

    public int getRequestInterval() {
        // Stored values come only from setRequestInterval, so they fit the int cast.
        return (int) getLongPreference(REQUEST_INTERVAL_DAYS, DEFAULT_REQUEST_INTERVAL);
    }

    public void addResultListener(ResultListener lis) {
        OLog.d(TAG, "Set listener: " + lis);
        mResultListeners.add(lis);
    }

    public ResultListener removeResultListener(ResultListener lis) {
        OLog.d(TAG, "removeResultListener: " + lis);
        boolean has = mResultListeners.remove(lis);
        // Returns the listener only when it was registered, otherwise null.
        return (!has) ? null : lis;
    }

    /**
     * Takes effect on the next connection opened by update; the value is not checked.
     */
    public void setTimeout(int timeout) {
        OLog.d(TAG, "set timeout: " + timeout);
        mTimeOut = timeout;
    }

    public int getTimeout() {
        return mTimeOut;
    }

    /**
     * Synchronized, so two triggers cannot both pass the mRunning check and start two workers.
     * Throws IllegalStateException until both the context and the server URL are set.
     */
    public synchronized void startUpdate() {

        if (mContext == null || mServerUrl == null) {
            String errMsg = "Failed to find context or config url.";
            OLog.e(TAG, errMsg);
            throw new IllegalStateException(errMsg);
        }

        // Schedule the next update trigger one day from now
        setUpdateTrigger(System.currentTimeMillis(), (24 * 60 * 60));

        // A default-file retry skips both checks. Otherwise a worker starts only when none is
        // running and the request interval has passed.
        if (mUseMotoDefaultFile || (!mRunning && checkUpdateInterval())) {
            OLog.v(TAG, "startUpdate:");
            mRunning = true;
            mTryAgain = true;
            // Each pass builds a fresh URL and runs one request chain synchronously. If markRetry
            // asked for another pass, the worker waits 30 seconds and runs it.
            Thread th = new Thread() {
                @Override
                public void run() {
                    try {
                        while(mTryAgain) {
                            mTryAgain = false;
                            updateWithBaseUrl(mServerUrl);
                            if (mTryAgain) {
                               try { Thread.sleep(30 * 1000); } catch (InterruptedException ignore) { }
                            }
                        }
                    } finally {
                        // Clearing these in finally lets a later startUpdate start a new worker
                        // even after an unexpected exception.
                        mRetryCounter = 0;
                        mRunning = false;
                    }
                }
            };
            th.start();
        }
    }

    // This function sets the next trigger to start the update
    private void setUpdateTrigger(long currentTime, int interval) {
        OLog.v(TAG, "setUpdateTrigger called for an interval of " + interval);

        Intent intent = new Intent(INTENT_START_UPDATE_TRIGGER);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0,
                intent, 0);

        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Set the alarm for a particular time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        calendar.add(Calendar.SECOND, interval);
        // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
        mgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    // This function makes a decision for starting a new connection
    // request based on the preference value
    private boolean checkUpdateInterval() {
        boolean shouldUpdate = true;

        if (TUNING_CONFIG_DEV_MODE) {
            OLog.e(TAG, "ATTENTION: You are going to download the DEVELOPMENT audio tuning config data.");
            OLog.e(TAG, "ATTENTION: If you are not working on audio tuning task, you need to turn off TUNING_CONFIG_DEV_MODE.");
        } else {
            long lastTime = getLongPreference(LAST_REQUEST_TIME, 0);
            long currentTime = System.currentTimeMillis();
            // The int product days * 86,400 comes first and 1000L makes the final step long. For
            // example, 365 days gives 31,536,000,000 ms, which is beyond the int range.
            long interval = getRequestInterval() * 24 * 60 * 60 * 1000L;

            if ((currentTime - lastTime) < interval) {
                OLog.d(TAG, "checkUpdateInterval: check update interval not pass."
                        + " Last update at " + lastTime + ", current time is " + currentTime
                        + ", interval is " + interval + ".");
                shouldUpdate = false;
            }
        }
        return shouldUpdate;
    }

    private void updateWithBaseUrl(String url) {
        OLog.d(TAG, "updateWithBaseUrl: url=" + url);
        // Rebuilt for every pass, so a change to mUseMotoDefaultFile or to the stored version
        // affects the next request.
        String realUrl = getUrlWithParameters(url);
        updateWithFullUrl(realUrl);
    }

    /**
     * Also used for redirect targets. A Location value with no protocol cannot be parsed and ends
     * the chain with NETWORK_ERROR and no retry.
     */
    private void updateWithFullUrl(String urlS) {
        URL url = null;
        try {
            url = new URL(urlS);
        } catch (MalformedURLException e) {
            OLog.e(TAG, "Wrong URL: Quit Config Update.", e);
            notifyListeners(NETWORK_ERROR);
            return;
        }

        update(url);
    }

    /**
     * Redirects and 404 retries call back into this method before it returns, so the outer
     * connection is disconnected only after the whole nested chain finishes.
     */
    private void update(URL url) {

        HttpURLConnection urlCon = null;
        try {
            urlCon = (HttpURLConnection) url.openConnection();
            urlCon.setConnectTimeout(mTimeOut);
            urlCon.setReadTimeout(mTimeOut);

            handleConnectionResult(urlCon);
        } catch (SocketTimeoutException e) {
            // If by chance we got time out, restore redirect counter and return.
            OLog.e(TAG, "SocketTimeoutException", e);
            mRedirectCounter = 0;
            notifyListeners(NETWORK_TIMEOUT);
            markRetry();
        } catch (IOException e) {
            OLog.e(TAG, "Got IOException during communication with server.", e);
            mRedirectCounter = 0;
            notifyListeners(NETWORK_ERROR);
            markRetry();
        } finally {
            if (urlCon != null) {
                urlCon.disconnect();
            }
        }
    }

    /**
     * Passes with counter values 0 through 10 set a retry, so one worker gets up to eleven extra
     * passes after the first.
     */
    private void markRetry() {
        if (mRetryCounter <= MAX_RETRY_COUNT) {
            mTryAgain = true;
            mRetryCounter ++;
        }
    }

    /**
     * Check order matters: any response other than 200 or 304 that carries a Location header is
     * followed as a redirect, whatever its status, and only a 404 without Location reaches
     * handle404Update.
     */
    private void handleConnectionResult(HttpURLConnection urlCon) throws IOException {
        int rc = urlCon.getResponseCode();
        OLog.d(TAG, "handleConnectionResult: responseCode=" + rc);

        if (rc == HttpURLConnection.HTTP_OK) {
            // If we got HTTP 200 - save config files from zip stream, and then quit this
            // update thread.
            // We got valid zip stream.
            mUseMotoDefaultFile = false;
            m404RetryCounter = 0;
            handleUpdate(urlCon);
        } else if (rc == HttpURLConnection.HTTP_NOT_MODIFIED) {
            m404RetryCounter = 0;
            handleNoUpdate();
        } else if (urlCon.getHeaderField("Location") != null) {
            // If get redirect URL, get it and repeat update process.
            m404RetryCounter = 0;
            handleRedirect(urlCon.getHeaderField("Location"));
        } else if (rc == HttpURLConnection.HTTP_NOT_FOUND) {
            handle404Update();
        } else {
            // If we have got another HTTP code => we got some network error.
            m404RetryCounter = 0;
            mRedirectCounter = 0;
            notifyListeners(NETWORK_ERROR);
        }
    }

    /**
     * The first 404 in a row returns at once and later ones wait 30 seconds. Each one notifies
     * NETWORK_ERROR and then requests again synchronously with "Default" identifiers, up to ten
     * nested retries. The counter stays at ten after that, so a later 404 only notifies, and a 404
     * never calls markRetry.
     */
    private void handle404Update() {
        // No cached version were found, we must retry again with Moto Default content version.
        if (m404RetryCounter > 0) {
            try {
                Thread.sleep(30 * 1000);
            } catch (InterruptedException ignore) { }
        }
        mRedirectCounter = 0;
        notifyListeners(NETWORK_ERROR);

        if (m404RetryCounter < MAX_RETRY_COUNT) {
            m404RetryCounter ++;
            mUseMotoDefaultFile = true;
            updateWithBaseUrl(mServerUrl);
        }
    }

    /**
     * The response body is read as a zip. Only DATA_SAVED updates the preferences; any other save
     * code is passed to listeners as is, with no retry and no new request time.
     */
    private void handleUpdate(HttpURLConnection urlCon) throws IOException {
        mRedirectCounter = 0;
        InputStream is = null;
        try {
            is = urlCon.getInputStream();
            int result = saveConfigurationFilesFromZip(is);
            if (result == DATA_SAVED) {
                if (TUNING_CONFIG_DEV_MODE) {
                    saveStringPreference(LAST_CONFIG_FILE_VERSION, null);
                    saveLongPreference(LAST_REQUEST_TIME, 0); // To keep force updating the config data.
                } else {
                    // For example, a header value of attachment; filename=cfg_123.zip stores
                    // version "123".
                    String newConfigName = urlCon.getHeaderField(HEADER_DOWNLOAD_FILE_NAME);
                    updateConfigurationFileVersion(newConfigName);
                    // Save last update time.
                    saveLongPreference(LAST_REQUEST_TIME, System.currentTimeMillis());
                }
            }
            notifyListeners(result);
        } finally {
            releaseClosable(is);
        }
    }

    /**
     * 304 means nothing newer than the sent ccv version exists. Recording the time restarts the
     * request interval.
     */
    private void handleNoUpdate() {
        // Reset redirect counter.
        mRedirectCounter = 0;
        saveLongPreference(LAST_REQUEST_TIME, System.currentTimeMillis());
        notifyListeners(NO_UPDATE);
    }

    /**
     * The counter rises once per hop: hops 1 to 5 are followed, and the sixth resets the counter
     * and reports NETWORK_ERROR.
     */
    private void handleRedirect(String url) {
        mRedirectCounter ++;
        if (mRedirectCounter > MAX_REDIRECT_COUNT) {
            mRedirectCounter = 0;
            notifyListeners(NETWORK_ERROR);
        } else {
            updateWithFullUrl(url);
        }
    }

    /**
     * Iterates over an array copy so a listener can add or remove listeners during its callback.
     * Catching Throwable keeps one failing listener from skipping the rest or ending the worker,
     * which is the thread these calls run on.
     */
    private void notifyListeners(int resultId) {
        OLog.d(TAG, "notifyListeners: resultId=" + resultId);
        ResultListener[] ls = mResultListeners.toArray(new ResultListener[mResultListeners.size()]);
        for (ResultListener l : ls) {
            try {
                l.onResult(this, resultId);
            } catch (Throwable t) {
                OLog.e(TAG, "Error in calling ResultListener.onResult().", t);
            }
        }
    }

    /**
     * Produces base URL plus pma, pmo, pca, pse and pos parameters, then ccv or atd. The carrier
     * comes from the ro.carrier property, then from the network operator name, else "unknown".
     */
    private String getUrlWithParameters(String baseUrl) {
        String manufacture = Build.MANUFACTURER;
        String model = Build.MODEL;
        String carrier = "unknown";
        String serialno = Build.SERIAL;
        String nameOS = "unknown";

        Field[] fields = Build.VERSION_CODES.class.getFields();
        // The OS name is the name of a VERSION_CODES constant equal to SDK_INT. The loop does not
        // stop at a match, so with several equal constants the last one visited wins, and with
        // none it stays "unknown".
        for (Field field : fields) {
            try {
                if (field.getInt(null) == Build.VERSION.SDK_INT) {
                    nameOS = field.getName();
                }
            } catch (Exception ignore) { }
        }

        Process process = null;
        BufferedReader reader = null;
        try {
            // Runs the getprop command and keeps only its first output line; no output gives null,
            // which is handled below.
            process = Runtime.getRuntime().exec("getprop ro.carrier");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            carrier = reader.readLine();

        } catch (IOException e) {
           OLog.e(TAG, "Failed to get the product carrier info: " + e);
        } finally {
            releaseClosable(reader);
            if (process != null) {
                process.destroy();
            }
        }

        if (carrier == null || carrier.trim().length() == 0) {
            carrier = "unknown";
        }

        String netoperator = ((TelephonyManager)mContext.getSystemService(
                Context.TELEPHONY_SERVICE)).getNetworkOperatorName();

        // Use network operator name when ro.carrier is unknown
        if (carrier.compareTo("unknown") == 0 && netoperator.length() > 0) {
            carrier = netoperator;
        }

        if (mUseMotoDefaultFile) {
            manufacture = "Default";
            model = "Default";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append(baseUrl.indexOf('?') < 0 ? '?' : '&');
        sb.append(KEY_PHONE_MANUFACTURE).append('=').append(urlencode(manufacture));
        sb.append('&').append(KEY_PHONE_MODEL).append('=').append(urlencode(model));
        sb.append('&').append(KEY_PHONE_CARRIER).append('=').append(urlencode(carrier));
        sb.append('&').append(KEY_PHONE_SERIAL).append('=').append(urlencode(serialno));
        sb.append('&').append(KEY_PHONE_OS).append('=').append(urlencode(nameOS));

        appendConfigFileVersionToUrl(sb);

        String retUrl = sb.toString();
        OLog.d(TAG, "getUrlWithParameters: retUrl=" + retUrl);

        return retUrl;
    }

    /**
     * In development mode only atd=1 is sent, never ccv. Otherwise ccv is added only after a
     * version has been stored, so the first request carries neither parameter.
     */
    private void appendConfigFileVersionToUrl(StringBuilder urlSB) {
        // In development mode request the development tuning data with atd=1
        if (TUNING_CONFIG_DEV_MODE) {
            urlSB.append('&').append(KEY_AUDIO_TUNING_DEV).append('=').append(1);
        } else {
            String configFileVersion = getStringPreference(LAST_CONFIG_FILE_VERSION, null);
            if (configFileVersion != null) {
                urlSB.append('&').append(KEY_CLIENT_CVERSION).append('=').append(urlencode(configFileVersion));
            }
        }
    }

    /**
     * Takes the text between the last '_' before the last '.' and that '.'. A null value, or one
     * without either character, leaves the stored version unchanged.
     */
    private void updateConfigurationFileVersion(String configFileName) {
        OLog.d(TAG, "updateConfigurationFileVersion: configFileName=" + configFileName);
        if (configFileName == null) return;
        int dotPos = configFileName.lastIndexOf('.');
        if (dotPos < 0) return;
        int underScorePos = configFileName.lastIndexOf('_', dotPos);
        if (underScorePos < 0) return;
        String configurationFileVersion = configFileName.substring(underScorePos + 1, dotPos);
        OLog.d(TAG, "updateConfigurationFileVersion: updated configuration file version to "
                + configurationFileVersion);
        saveStringPreference(LAST_CONFIG_FILE_VERSION,
                configurationFileVersion);
    }


    /**
     * Status is 0 only when the file exists and parses to the end; a missing file or any exception
     * gives -1. Entries put before a failure stay in the map. Every attribute of every preloads
     * element is added, and a later element overwrites earlier values with the same name. The
     * method also sets sStoragePath as a side effect.
     */
    public static int loadSettingsFromFile(String FileName, Map<String, String> SettingsMap) {
        int status = -1;

        XmlPullParser file_parser;
        int eventType;
        File str = null;
        FileReader confreader = null;
        sStoragePath = DeviceProfile.getStoragePath();
        str = new File(sStoragePath + "/" + FileName);

        try {
            if (str.exists()) {
                confreader = new FileReader(str);
                file_parser = Xml.newPullParser();
                file_parser.setInput(confreader);
                eventType = file_parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {
                       case XmlPullParser.START_TAG:
                            String name = file_parser.getName();
                            OLog.v(TAG, "name is " + name);
                            if (name != null) {
                                if (name.equals("preloads")) {
                                    int count = file_parser.getAttributeCount();

                                    while (count > 0) {
                                        count--;
                                        OLog.v(TAG,
                                                file_parser.getAttributeName(count) + " = " +
                                                file_parser.getAttributeValue(count) );
                                        SettingsMap.put(file_parser.getAttributeName(count),
                                                        file_parser.getAttributeValue(count));
                                    }
                                }

                            }

                            break;

                        default:
                            break;
                    }
                    eventType = file_parser.next();
                }
                status = 0;
            }
        } catch (Exception e) {
            OLog.w(TAG, "Fail to load tone tuning data", e);
        } finally {
            releaseClosable(confreader);
        }

        return status;
    }

    /**
     * Entry paths are flattened with File.getName, so a/b/tuning_eq.xml is saved as tuning_eq.xml
     * in the files directory. The loop stops at the first failing entry and keeps files already
     * written. An archive with no file entries still returns DATA_SAVED.
     */
    private synchronized int saveConfigurationFilesFromZip(InputStream is) {

        OLog.d(TAG, "saveConfigurationFilesFromZip: is=" + is);
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(is);
            // Save files into application's files directory.
            String dirName = mContext.getFilesDir().getAbsolutePath();

            ZipEntry ze;
            int errorCode = TEMP_NO_ERROR;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) continue;
                String zipName = ze.getName();
                String name = new File(zipName).getName();
                String fileName = dirName + '/' + name;
                errorCode = saveZipEntry(fileName, zis);
                if (errorCode != TEMP_NO_ERROR) {
                    return errorCode;
                }
            }
        } catch(IOException e) {
            OLog.e(TAG, "Failed to get entry from zip.", e);
            return DATA_CORRUPTED;
        } finally {
            // Closing the ZipInputStream also closes the response stream it wraps.
            releaseClosable(zis);
        }
        return DATA_SAVED;
    }

    /**
     * FileNotFoundException is caught before IOException so that failing to open the output maps
     * to LOCAL_STORAGE_FAILED, while read errors map to DATA_CORRUPTED. On any failure, the partly
     * written file in the files directory is deleted.
     */
    private int saveZipEntry(String fileName, ZipInputStream zis) {
        OLog.d(TAG, "saveZipEntry: fileName=" + fileName + "; zis=" + zis);
        int errorResult;

        boolean success = false;
        try {
            errorResult = copyZipStreamToLocalFile(zis, fileName);
            success = (errorResult == TEMP_NO_ERROR);
        } catch(FileNotFoundException e) {
            OLog.e(TAG, "Failed to open file for writing.", e);
            return LOCAL_STORAGE_FAILED;
        } catch(IOException e) {
            OLog.e(TAG, "Failed to read data from zip.", e);
            return DATA_CORRUPTED;
        } finally {
            if (!success) new File(fileName).delete();
        }

        return errorResult;
    }

    /**
     * Returns an extra output stream in sStoragePath only for tuning_tone.xml or tuning_eq.xml,
     * and only when ValidateToneFile or ValidateEqFile respectively is exactly "true". Otherwise,
     * or if the file cannot be opened, it returns null and only the normal copy is written.
     */
    private FileOutputStream CheckSettingsFile(final String FileName)
    {
        FileOutputStream extFos = null;
        String checkStr = "";
        int index = FileName.lastIndexOf("/");

        if (FileName.substring(index+1).equals("tuning_tone.xml")) {
            checkStr = "ValidateToneFile";
        } else if (FileName.substring(index+1).equals("tuning_eq.xml")) {
            checkStr = "ValidateEqFile";
        }

        if (checkStr != "") {
            String TVStr = mSettingsMap.get(checkStr);

            if (TVStr != null) {
                if (TVStr.equals("true")) {
                    if (index != -1) {
                        String extFileName = sStoragePath + "/" + FileName.substring(index+1);
                        try {
                            extFos = new FileOutputStream(extFileName);
                        } catch (IOException e) {
                            OLog.e(TAG, "Failed to create a new FileOutputStream.", e);
                        }
                    }
                }

            }
        }

        return extFos;
    }

    /**
     * Reading stops at -1, which marks the end of the current zip entry, not of the archive. Each
     * 1024-byte chunk goes to both outputs, and a write failure on either returns
     * LOCAL_STORAGE_FAILED. Both streams are closed in finally, with close errors only logged.
     */
    private int copyZipStreamToLocalFile(ZipInputStream zis, String fileName)
    throws FileNotFoundException, IOException {
        FileOutputStream fos = null;
        FileOutputStream extFos = null;
        try {
            fos = new FileOutputStream(fileName);
            extFos = CheckSettingsFile(fileName);
            byte []buffer = new byte[1024];
            int count;
            while ((count = zis.read(buffer)) != -1) {
                try {
                    fos.write(buffer, 0, count);

                    if (extFos != null) {
                        extFos.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    OLog.e(TAG, "Failed to save config file to local storage.", e);
                    return LOCAL_STORAGE_FAILED;
                }
            }
            return TEMP_NO_ERROR;
        } finally {
            releaseClosable(fos);
            releaseClosable(extFos);
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE, and commit writes synchronously on the calling thread. All
     * preference helpers need the context from setContext.
     */
    private void saveLongPreference(String name, long value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(name, value);
        editor.commit();
    }

    private long getLongPreference(String name, long defVal) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME, 0);
        return pref.getLong(name, defVal);
    }

    private void saveStringPreference(String name, String value) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();
        // A null value removes the key, so later reads return the caller's default; handleUpdate
        // relies on this to stop sending ccv in development mode.
        if (value == null) {
            editor.remove(name);
        } else {
            editor.putString(name, value);
        }
        editor.commit();
    }

    private String getStringPreference(String name, String defVal) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME, 0);
        return pref.getString(name, defVal);
    }

    /**
     * -    %2d
     * _    %5f
     * .    %2e
     * *    %2a
     * Space " "    %20
     * Other non-A-Z, a-z, 0-9    %+HEX VALUE (lower case)
     */
    private static String urlencode(String s) {
        // Null becomes an empty string. For example, "Phone 3a_v1.0" encodes to "Phone+3a_v1.0",
        // is lowercased to "phone+3a_v1.0", and then becomes "phone%203a%5fv1%2e0". A literal '+'
        // in the input was already encoded as %2b, so the last replace touches only encoded
        // spaces.
        if (s == null) {
            s = "";
        } else {
            try {
                s = URLEncoder.encode(s, "UTF-8").toLowerCase(Locale.ENGLISH);
            } catch (UnsupportedEncodingException e) {
                OLog.e(TAG, "Error in url encoding string.", e);
            }
            s = s.replace("-", "%2d");
            s = s.replace("_", "%5f");
            s = s.replace(".", "%2e");
            s = s.replace("*", "%2a");
            s = s.replace("+", "%20");
        }
        return s;
    }

    /**
     * Ignores null and logs any exception from close, so cleanup in finally blocks never throws.
     */
    static void releaseClosable(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                OLog.e(TAG, "Got exception during close something.", e);
            }
        }
    }

    /**
     * Handles the alarm broadcast by calling startUpdate on the enclosing instance, which re-arms
     * the next alarm and may start a worker. If no server URL has been set, startUpdate throws
     * IllegalStateException here.
     */
    class AudioTriggerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            OLog.v(TAG, "In on recieve, action = " + action);
            if (action.equals(INTENT_START_UPDATE_TRIGGER)) {
                startUpdate();
            }
        }

    }


    /**
     * Results for network requests arrive on the worker thread, and one update can report several
     * times, for example once per 404 retry and once per failed pass.
     */
    public interface ResultListener {
        /**
         * Client is calling this function to notify about update result.
         *
         * @param client The client that initiated update.
         * @param resultId The result code.
         */
        void onResult(ConfigurationUpdateClient client, int resultId);
    }
}
