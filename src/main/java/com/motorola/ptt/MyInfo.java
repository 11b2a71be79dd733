/*
 * Holds a set of personal card fields (name, phone numbers, emails, PTT ids and talkgroup) and
 * resolves them either for the local user or for another PTT id. The local user's card lives in
 * default shared preferences. Another party's card is parsed from an intent URI, taken from a
 * received message or from the newest matching call-log row, and kept in a static cache keyed by
 * PTT id. Listeners register per PTT id, with the local user stored as "me". They are called on
 * fresh threads when a card arrives or when any myinfo preference changes.
 */
package com.motorola.ptt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.motorola.ptt.calls.provider.IdenCallLogContract;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.ptx.PTXContactHelper;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

public class MyInfo {
	public static final String MYINFO_KEY_AUTO_SEND_ENABLE = "myinfo_auto_send_enable";
	public static final String MYINFO_KEY_EMAIL_HOME_ENABLE = "myinfo_homeemail_enable";
	public static final String MYINFO_KEY_EMAIL_WORK_ENABLE = "myinfo_workemail_enable";
	public static final String MYINFO_KEY_HOME_ENABLE = "myinfo_home_enable";
	public static final String MYINFO_KEY_MOBILE_ENABLE = "myinfo_mobile_enable";
	public static final String MYINFO_KEY_NAME_ENABLE = "myinfo_name_enable";
	public static final String MYINFO_KEY_PTT2_ENABLE = "myinfo_privatecall2_enable";
	public static final String MYINFO_KEY_PTT_ENABLE = "myinfo_privatecall_enable";
	public static final String MYINFO_KEY_WORK_ENABLE = "myinfo_work_enable";	
	private static final String MYINFO_KEY_EAMIL_HOME = "myinfo_email_home";
	private static final String MYINFO_KEY_EAMIL_WORK = "myinfo_email_work";
	private static final String MYINFO_KEY_HOME = "myinfo_home";	
	private static final String MYINFO_KEY_MOBILE = "myinfo_mobile";
	private static final String MYINFO_KEY_NAME = "myinfo_name";
	private static final String MYINFO_KEY_PTT = "myinfo_ptt";
	private static final String MYINFO_KEY_PTT2 = "myinfo_ptt2";
	private static final String MYINFO_KEY_TALKGROUP = "myinfo_talkgroup";
	private static final String MYINFO_KEY_WORK = "myinfo_work";
		
	private static final String TAG = "MyInfo";
	
	/**
	 * Static and overwritten by every constructor call; the preference read and write helpers rely
	 * on it having been set by an earlier construction.
	 */
	public static Context mContext;

    /**
     * Each of these collections is guarded by synchronizing on the collection itself.
     */
    private static ArrayList<Listener> sListeners = new ArrayList<Listener>();  
    private static HashMap<String, MyInfo> sMyInfoCache = new HashMap<String, MyInfo>();
    private static SharedPreferences.OnSharedPreferenceChangeListener spListener = null;
    
	public String mName;
	public String mWork;
	public String mHome;
	public String mMobile;
	public String mEmailHome;
	public String mEmailWork;
	public String mPTT;
	public String mPTT2;
	
	public int mTalkgroup;
	
	/**
	 * Returns enabled when the key has never been stored; it reads through the application
	 * instance rather than through the given context.
	 */
	public static boolean getAutoMyInfoEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance());		
		return prefs.getBoolean(MYINFO_KEY_AUTO_SEND_ENABLE, true);
	}
	
	private MyInfo(Context context) {
		mContext = context;
	}
		
	public static MyInfo loadMyInfo(Context context, String ptt) {
		MyInfo me = null;
		
		String myptt = getMyPtt();
		// An empty id, the dispatch id or the literal "me" selects the local user. The stored
		// myinfo_ptt is replaced by the live dispatch id, and an empty dispatch id makes the
		// result null.
		if (TextUtils.isEmpty(ptt) || ptt.equals(myptt) || ptt.equals("me")) {
			me = new MyInfo(context);
			readMyinfoFromShardPre(me);
			me.mPTT = myptt;
			
			if (TextUtils.isEmpty(me.mPTT)) {
				me = null;
			}
		} else {
			synchronized (MyInfo.sMyInfoCache) {
				me = sMyInfoCache.get(ptt);
			}
			
			// On a cache miss, the newest call-log row for this number with numbertype 1004 and
			// subtype 2001 supplies its auxdata column, which is parsed as an intent URI. Only a
			// successful parse is cached, so a failed lookup is tried again on the next call.
			if (me == null) {
				Cursor cursor = context.getContentResolver().query(IdenCallLogContract.IdenCalls.CONTENT_URI,
					new String[]{"number", "numbertype", "auxdata"},
					"number=? AND numbertype=1004 AND subtype=2001",
					new String[]{ptt}, "date DESC");						
			
				if (cursor != null) {
					if (cursor.moveToFirst()) {					
						String uri = cursor.getString(2);
						if (!TextUtils.isEmpty(uri)) {
							me = readFromIntent(context, uri);
							
							if (me != null) {
								synchronized (MyInfo.sMyInfoCache) {
									if (sMyInfoCache.containsKey(ptt)) {
										sMyInfoCache.remove(ptt);
									}
									
									sMyInfoCache.put(ptt, me);
								}
							}
						}
					}

					cursor.close();
				}	
			}
		}		
		return me;
	}
	
	private static void readMyinfoFromShardPre(MyInfo me) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		me.mName = sp.getString(MYINFO_KEY_NAME, null);
		me.mMobile = sp.getString(MYINFO_KEY_MOBILE, null);
		me.mHome = sp.getString(MYINFO_KEY_HOME, null);
		me.mWork = sp.getString(MYINFO_KEY_WORK, null);
		me.mEmailHome = sp.getString(MYINFO_KEY_EAMIL_HOME, null);
		me.mEmailWork = sp.getString(MYINFO_KEY_EAMIL_WORK, null);			
		// The talkgroup is -1 when it has never been stored.
		me.mTalkgroup = sp.getInt(MYINFO_KEY_TALKGROUP, -1);
		me.mPTT = sp.getString(MYINFO_KEY_PTT, null);
		me.mPTT2 = sp.getString(MYINFO_KEY_PTT2, null);
	}
	
	/**
	 * Writing these keys fires the registered preference listener, which reloads the local card
	 * and notifies listeners once for each changed key.
	 */
	public static void writeMyInfoToShardPre(MyInfo me) {
		if (me != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(MYINFO_KEY_NAME, me.mName);
			editor.putString(MYINFO_KEY_MOBILE, me.mMobile);
			editor.putString(MYINFO_KEY_HOME, me.mHome);
			editor.putString(MYINFO_KEY_WORK, me.mWork);
			editor.putString(MYINFO_KEY_EAMIL_HOME, me.mEmailHome);
			editor.putString(MYINFO_KEY_EAMIL_WORK, me.mEmailWork);
			editor.putInt(MYINFO_KEY_TALKGROUP, me.mTalkgroup);
			editor.putString(MYINFO_KEY_PTT, me.mPTT);
			editor.putString(MYINFO_KEY_PTT2, me.mPTT2);
			editor.commit();
		}
	}
		
	/**
	 * Each matching listener gets its own new thread, so callbacks run off the caller's thread, in
	 * no fixed order, and possibly after the lock is released.
	 */
	private static void updateMyInfo(final String ptt, final MyInfo info) {
		synchronized (MyInfo.sListeners) {
			for (final Listener listener : MyInfo.sListeners) {
				if (listener.ptt.equals(ptt)) {
					new Thread(new Runnable() {
						public void run() {
							listener.callback.onMyInfoChange(ptt, info);
						}					
					}).start();					
				}
			}	
		}
	}
	
	/**
	 * Returns null when the URI cannot be parsed; otherwise it returns whatever PTXContactHelper
	 * builds from the intent.
	 */
	public static MyInfo readFromIntent(Context context, String uri) {
		MyInfo me = new MyInfo(context);
		Intent intent;
		try {
			intent = Intent.parseUri(uri, 0);
		} catch (URISyntaxException e) {
			OLog.e(TAG, "readFromIntent, wrong uri = " + uri);
			return null;
		}
		
		return PTXContactHelper.getMyInfoFromIntent(me, intent);		
	}
	
	/**
	 * The cached card for the sender is replaced before listeners are notified, so a loadMyInfo
	 * call from a callback sees the new data.
	 */
	public static void newMyInfoReceived(Context context, final String from, String uri) {
		OLog.d(TAG, "newMyInfoReceived, updated from = " + from);

		final MyInfo me = readFromIntent(context, uri);
		
		if (me != null) {
			synchronized (MyInfo.sMyInfoCache) {
				if (sMyInfoCache.containsKey(from)) {
					sMyInfoCache.remove(from);
				}
				
				sMyInfoCache.put(from, me);
			}
			
			updateMyInfo(from, me);
		}		
	}
	
	/**
	 * Any failure while reading the dispatch id is swallowed and gives an empty string, which no
	 * non-empty id can equal.
	 */
	private static String getMyPtt() {		
		String myptt = "";
		try {
			myptt = MainApp.getInstance().ipDispatch.getDispatchId();			
		} catch (Exception e) {	
		}		
		
		return myptt;
	}
	
	/**
	 * Registered at most once per process, and the static field holds the listener. A change to
	 * any key starting with myinfo reloads the local card and notifies "me" listeners, possibly
	 * with null when no dispatch id is available.
	 */
	private static void initSPListener() {
		
		if (spListener == null) {
					
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance());
			
			spListener = new SharedPreferences.OnSharedPreferenceChangeListener() {				
				public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {												
					if (key.startsWith("myinfo")) {						
						MyInfo me = loadMyInfo(MainApp.getInstance(), "me");
						updateMyInfo("me", me);						
					}
				}
			};
			
			sp.registerOnSharedPreferenceChangeListener(spListener);
		}
	}
		
	public static void registerListenerForMyInfo(String ptt, OnMyInfoChangeListener callback) {
		String myptt = getMyPtt();
		
		// The local user's id is normalised to "me" so that both ways of registering reach the
		// same listeners; only this case needs the preference listener.
		if (TextUtils.isEmpty(ptt) || ptt.equals(myptt)) {
			ptt = "me";
			initSPListener();
		}
		
		synchronized (MyInfo.sListeners) {
			Listener listener = new Listener(ptt, callback);
			sListeners.add(listener);			
		}		
	}
	
	public static void unregisterListenerForMyInfo(String ptt, OnMyInfoChangeListener callback) {
		String myptt = getMyPtt();
		
		if (TextUtils.isEmpty(ptt) || ptt.equals(myptt)) {
			ptt = "me";
		}
		
		synchronized (MyInfo.sListeners) {	
			
			// The removal is followed at once by a break, so the iterator is not advanced after
			// the list changes. Only the first entry with the same id and the identical callback
			// object is removed.
			for (Listener listener : sListeners) {
				if (listener.ptt.equals(ptt) && listener.callback == callback) {
					sListeners.remove(listener);
					break;
				}
			}			
		}	
	}
	
	public interface OnMyInfoChangeListener {
		public void onMyInfoChange(String ptt, MyInfo me);
	}
	
	private static class Listener {
		String ptt;
		OnMyInfoChangeListener callback;
		
		public Listener(String _ptt, OnMyInfoChangeListener _callback) {
			ptt = _ptt;
			callback = _callback;
		}
	}
}
