/*
 * Keeps one process-wide coordinator for the PTX features, built lazily by getInstance from the
 * application context. init loads the cached MyInfo, starts a HandlerThread, registers the
 * iExchange-ready receiver, creates wake locks and a location tracker, starts PTXAppService and
 * binds to IPTXService. Once myPTXConnection holds the binder, registerPTX posts MSG_REGISTER_PTX
 * so the handler thread registers the app with the service. The call hooks PcInit, PcPermitXmt and
 * PcEnd reset per-call flags, send MyInfo at most once per call and schedule the location
 * listener's stop. close tears this down and clears the singleton.
 */
package com.motorola.ptt.ptx.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.widget.Toast;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MyInfo;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.ptx.IPTXService;
import com.motorola.ptt.ptx.PTXReqData;
import com.motorola.ptt.ptx.PTXRspData;
import com.motorola.ptt.ptx.ixc.iExCMain;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PTXApp
{
   private static final String TAG = "PTXApp";
   
   /**
    * Static, but set by init; loadMyinfo, the MyInfo listener and the iExchange receiver all read
    * it, so none of them may run before init has started.
    */
   public static Context mContext = null;
   
   private static final boolean DBG = true;
   private static final int LOCATION_LISTENER_DURATION = 30000;

   /**
    * Only getInstance calls this, and init also stores the instance in sPTXApp before it binds or
    * starts the service.
    */
   private PTXApp(Context context)
   {
      init(context);
   }
   /**
    * Resolves the actual MyInfo URI first, then builds the VMyInfo from it. Any exception leaves
    * vmyinfo null, which sendMyinfo treats as a reason to try loading again on its next call.
    */
   private void loadMyinfo(){
      String myinfoUri = VMyInfo.getActualMyinfoURI(mContext.getContentResolver());
      try{
         vmyinfo = new VMyInfo(mContext.getContentResolver(), Uri.parse(myinfoUri));
      }catch(Exception e){
         e.printStackTrace();
         vmyinfo = null;
      } 
   }
 
   /**
    * 
    * Handle a PTX response and point toast to activity
    * @param responseIntent : Intent with the whole PTXResponse data
    * @param topActivity : Activity to use for the displaying toast notifications
    */
   public void handleDefRsp(Intent responseIntent, Activity topActivity)
   {
      PTXRspData rsp = new PTXRspData(responseIntent);
      byte result = rsp.getResult();
      // Result codes outside 0..7 map to index 8, the last table entry, so a code of -1 or 9 shows
      // ptx_invalid_response instead of indexing past the array.
      if (result < 0 || result > 7) {
         result = 8	;
      }
      // Table position equals the result code: 0 is general failure, 1 is success, and so on
      // through 7, with 8 kept for out-of-range codes.
      int[] resourceResults = {R.string.ptx_general_failure,
      R.string.ptx_successfully,
      R.string.ptx_invalid_data_length,
      R.string.ptx_unable_to_send,
      R.string.ptx_application_not_register,
      R.string.ptx_application_id_mismatch,
      R.string.ptx_receiver_reject_request,
      R.string.ptx_transfer_cancelled,
      R.string.ptx_invalid_response
      };
      android.widget.Toast.makeText(topActivity,
                                    topActivity.getString(resourceResults[result]),
                                    Toast.LENGTH_SHORT).show();
   }

   /**
    * Creates the instance from MainApp's context on first use. After close clears sPTXApp, the
    * next call builds a fresh instance with a new thread, receiver and binding.
    */
   public static PTXApp getInstance()
   {
      if (sPTXApp == null) {
         Context context = MainApp.getInstance();
         sPTXApp = new PTXApp(context);
      }
      return sPTXApp;
   }

   public MyInfo getCachedMyInfo() {
      return mMe;
   }
   public void cacheMyInfo(MyInfo myinfo) {
      mMe = myinfo;
   }

   private void init(Context context)
   {
      mContext = context;
      mMe = MyInfo.loadMyInfo(context, "");
      mAutoSend = MyInfo.getAutoMyInfoEnabled(mContext);
      // Keeps mAutoSend, mMe and vmyinfo in step with MyInfo edits, so the next sendMyinfo sends
      // the changed card.
      MyInfo.registerListenerForMyInfo("", new MyInfo.OnMyInfoChangeListener() {
         public void onMyInfoChange(String ptt, MyInfo myInfo) {
            OLog.d(TAG, "MyInfo changed, reload again for ptx");
            mAutoSend = MyInfo.getAutoMyInfoEnabled(mContext);
            mMe = myInfo;
            loadMyinfo();
         }
      });

      // The keyguard lock is only toggled through disableKeyguard and reenableKeyguard, which
      // count nested requests.
      mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
      mKeyguardLock = mKeyguardManager.newKeyguardLock(PTXApp.TAG);

      OLog.d(PTXApp.TAG, "initializing PTX application.");
      sPTXApp = this;

      // The handler thread gives this object its own looper. Registration, quit and the delayed
      // location-stop messages all run there one at a time, off the caller's thread.
      HandlerThread handlerThread;
      handlerThread = new HandlerThread("PTXApp Thread");
      handlerThread.start();
      mLooper = handlerThread.getLooper();
      mHandler = new myHandler(mLooper);

      // register the app to be notified when iexchange is ready.
      IntentFilter mIntentFilter = new IntentFilter("com.motorola.ptt.ptx.ACTION_PTX_IEX_READY_IND");
      // Unregistered in close; onReceive starts iExchange when the indication carries a positive
      // port.
      mContext.registerReceiver(mReceiver, mIntentFilter);

      PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
      // ACQUIRE_CAUSES_WAKEUP turns the screen on when the full lock is acquired, and
      // ON_AFTER_RELEASE lets the screen stay on a little after either lock is released.
      mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "PTXApp");
      mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PTXApp");

      mLocationTracker = new LocationTracker(mContext);

      Intent intent  = new Intent();
      intent.setAction("com.motorola.ptt.ptx.ACTION_PTX_IXC_READY_IND");
      intent.addCategory("android.intent.category.DEFAULT");
      // Drops any sticky IXC-ready broadcast the system still holds, before the service is started
      // again.
      mContext.removeStickyBroadcast(intent);

      // PTXAppService's onCreate creates the DispatchCallTracker instance that several methods
      // here read.
      mContext.startService(new Intent(mContext, PTXAppService.class));

      // Binding is asynchronous, so mPTXService stays null until onServiceConnected runs; methods
      // that send requests must handle that.
      startPTX();
   }

   /**
    * PTT needs a distinct wake state in addition to its screen-on and screen-off states: the ability
    * to switch off the backlight but remain awake. This allows PTT to stay awake effectively
    * bogged down in Partial Wake-lock.
    */
   public enum WakeState
   {
      SLEEP, // No wake-locks --PTT app switched off screen backlight and can go to sleep
      PARTIAL, // PTT app anticipating call of interest and does not want to go to sleep
      FULL
      // Temporarily claiming the screen in response to some user action
   };

   private WakeState mWakeState = WakeState.SLEEP;

   public final WakeState getWakeState()
   {
      return mWakeState;
   }

   public void requestWakeState(WakeState desiredState)
   {
      // Asking for the current state does nothing. This matters because wake locks are
      // reference-counted by default, so a repeated acquire would need a matching extra release.
      if (mWakeState != desiredState) {
         switch (desiredState) {
         case PARTIAL:
            // The new lock is taken before the old one is let go, so moving from FULL to PARTIAL
            // or back never leaves a moment with no lock held.
            mPartialWakeLock.acquire(); 
            if (mWakeLock.isHeld()) {
               mWakeLock.release();
            }
            break;
         case FULL:
            mWakeLock.acquire();
            if (mPartialWakeLock.isHeld()) {
               mPartialWakeLock.release();
            }
            break;
         case SLEEP:
         // Any other value is handled like SLEEP and releases whichever locks are held.
         default:
            if (mWakeLock.isHeld()) {
               mWakeLock.release();
            }
            if (mPartialWakeLock.isHeld()) {
               mPartialWakeLock.release();
            }
            break;
         }
         mWakeState = desiredState;
      }
   }

   /**
    * Returns null before the binding completes or after the service disconnects.
    */
   public IPTXService getPTXServiceInstance()
   {
      return mPTXService;
   }

   public void sendDiscover() {
   }

   public void registerPTX()
   {
      // Only the first call while sPtxReady is false posts a registration; later calls are ignored
      // until the flag is reset by the handler or by close.
      if (!sPtxReady) {
         OLog.d(TAG, "PTX Ready");
         Message m = Message.obtain(mHandler, MSG_REGISTER_PTX, null);
         // Set before sending, so the handler's reset on a missing connection is not overwritten.
         sPtxReady = true;
         mHandler.sendMessage(m);
      }
   }

   /**
    * Connection to the PTX service.
    */
   private class myPTXConnection implements ServiceConnection
   {
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         OLog.e(PTXApp.TAG, "Connection to PTX service setup!");

         // Every request method reads this field; it is replaced on each reconnection.
         mPTXService = IPTXService.Stub.asInterface(service);
         if (mPTXService == null) {
            OLog.d(PTXApp.TAG, "service is null");
         }         
      }

      public void onServiceDisconnected(ComponentName className)
      {
         OLog.d(PTXApp.TAG, "Connection to PTX service closed!");
         // Methods that test mPTXService for null stop sending until the service is bound again.
         mPTXService = null;
      }
   }// end of class myPTXConnection

   private final static byte REGISTER_APP = 1;

   // registerApp
   private void registerApp(int requestType, byte request, byte advertiseContent,
                            byte version, byte transport)
   {
      // Builds a registration request that names PTXReceiver in this package as the reply
      // receiver. The fingerprint call runs on the calling thread; ptxmgrSendReq then runs on a
      // new thread so the send does not block the handler. A RemoteException from the fingerprint
      // call stops the request before any thread starts, and one from the send is only printed.
      final PTXReqData reqData = new PTXReqData();

      reqData.reqAppBroadcastReceiverClsName = PTXReceiver.class.getName();
      reqData.reqAppBroadcastReceiverPkgName = "com.motorola.ptt";
      reqData.reqType = requestType;
      reqData.request = request;
      reqData.advertiseContent = advertiseContent;
      reqData.version = version;
      reqData.transport = transport;
      
      try {
         reqData.fingerPrint = mPTXService.ptxmgrGetFingerPrint();
         OLog.d(PTXApp.TAG, "register app: reqType:" + requestType + " request:" + request
               + " advertise:" + advertiseContent + " version:" + version
               + " fingerprint:" + reqData.fingerPrint + " package:"
               + reqData.reqAppBroadcastReceiverPkgName +
               " class:" + reqData.reqAppBroadcastReceiverClsName);

         Thread thr = new Thread(new Runnable(){
            public void run() {
            try {
               mPTXService.ptxmgrSendReq(reqData);
            } catch (RemoteException e) {
               e.printStackTrace();
            }
            } } );
         thr.start();

      } catch (RemoteException e) {
         OLog.d(TAG, "fail to send req to ptx manager");
      }
   }

   /**
    * This method is called on startup to try to bind to the PTX service.
    */
   private void startPTX()
   {
      OLog.e(PTXApp.TAG, "Start PTX");
      // Skips binding when a service connection already exists.
      if (mPTXService == null) {
         OLog.e(PTXApp.TAG, "bind to PTX service " + IPTXService.class.getName() + " ....");

         // The intent carries the interface name as its action and is limited to this app's
         // package; BIND_AUTO_CREATE starts the service if it is not running.
         Intent intent  = new Intent(IPTXService.class.getName());
         intent.setPackage(mContext.getPackageName());
         mContext.bindService(intent, mPTXConn, Context.BIND_AUTO_CREATE);
      }
   }
   
   /**
    * Create the /sdcard/download directory if it does not
    * already exist. 
    */
   public static void createDownloadDirectoryInSdcard() {
      String extStorageState = Environment.getExternalStorageState();
      // Does nothing unless external storage is mounted; a failed mkdirs is only logged.
      if (extStorageState.equals(Environment.MEDIA_MOUNTED)) {
         File dir = new File("/sdcard/download");
         if (!dir.exists()) {
            boolean result = dir.mkdirs();
            OLog.d(TAG, "Directory created.. result = "+ result);
         }
      }
   }

   public void ptxDead() {
   }

   public static String getPTTName(Context context, String number)
   {
      String name = null;
      if( DBG ) OLog.d(TAG, "looking up name for number : "+number);
      // Returns the number itself when the lookup gives no cursor, no row, or a null or empty
      // name. A cursor that is not null is always closed, whether or not it had a row.
      Cursor cursor = ContactUtils.getPTTByNumber(context.getContentResolver(), number);
      if (cursor != null) {
         if (cursor.moveToFirst()) {
            // column 3 holds the contact name
            name = cursor.getString(3);
         }
         cursor.close();
      }
      
      if (name == null || name.equalsIgnoreCase("")) {
         name = number;
      }

      return name;
   }

   /**
    * Sends MyInfo data to the PTX manager.
    * @param data Base64 encoded MyInfo data
    **/
   public boolean ptxDataForMyinfo(String data) {
	   // Returns true only when the service is bound and both binder calls succeed; a
	   // RemoteException is swallowed and gives false.
	   boolean ret = false;
      OLog.d(TAG, "Entering ptxDataForMyinfo");
      if (mPTXService != null) {
    	  int reqType = 8;
    	  PTXReqData reqData = new PTXReqData();
          reqData.reqAppBroadcastReceiverClsName = PTXReceiver.class.getName();
          reqData.reqAppBroadcastReceiverPkgName = "com.motorola.ptt";
          reqData.reqType = reqType;
          reqData.transport = 1;
          // With null data the request is still sent, just without a payload; otherwise the Base64
          // text is decoded into raw bytes first.
          if (data != null) {
             byte[] myinfoData = Base64.decodeBase64(data.getBytes());
             reqData.data = myinfoData;
          }
		try {
			reqData.fingerPrint = mPTXService.ptxmgrGetFingerPrint();
			mPTXService.ptxmgrSendReq(reqData);
			 ret = true;
		} catch (RemoteException e) {
		}
       
      }
      return ret;
   }
   

   /**
    * Returns a raw map: CONNECT_TIME holds the current time in milliseconds, CONNECT_NUMBER the
    * last PTT number from DispatchCallTracker.
    */
   public Map getPTTCallInfo()
   {
      //return a map containing the current time and the last ptt No.
      Calendar calendar = Calendar.getInstance();
      long date = calendar.getTimeInMillis();
      Map ret_map = new HashMap();
      ret_map.put("CONNECT_TIME", date);
      ret_map.put("CONNECT_NUMBER", DispatchCallTracker.getInstance().getLastPTT());
      return ret_map;
   }
   
   public void sendMyinfo(Context self) {
      //sending out my info
      OLog.v(TAG,"begin send myinfo");
      // Skips when auto-send is off or the card has already gone out during this call; PcCleanup
      // clears isMyinfoSent at the start and end of each call.
      if ( !mAutoSend || isMyinfoSent) {      
         OLog.e(TAG, "MyInfo: auto " + mAutoSend + " Sent " + isMyinfoSent);
         return;
      }
      // Tries a lazy load when the earlier load failed or has not run yet.
      if (vmyinfo == null ) {
          loadMyinfo();  
      }  
      if(vmyinfo != null) {
          OLog.v(TAG,"begin load from Dispatch manager");
          OLog.v(TAG,"end load from Dispatch manager");
          OLog.d(TAG,"do sendMyinfo");
          // The flag is set only when the request went out, so a failed send is tried again on the
          // next automated PcPermitXmt.
          if((sPTXApp.ptxDataForMyinfo(vmyinfo.toIcardStr())) == true) {
              OLog.v(TAG,"myinfo is sent successfullly ,set flag to true ");
              isMyinfoSent = true;
          }
      }
      OLog.v(TAG,"end send myinfo");
   }
   
   
   public void PcPermitXmt(boolean automated)
   {
      // Passes the transmit permit to any active PushToSend before the automatic sends.
      PushToSend current = PushToSend.getCurrent();
      if (current != null) {
         current.pcPermitXmt();
      }

      // Automatic MyInfo and location sends happen only for automated permits and only when
      // mPushForPTX is not set.
      if (!mPushForPTX && automated) {
         sendMyinfo(mContext);
         
         // Automatically send location
         if (getPTLocationEnabled() && getShareMyLocationEnabled()) {
            mLocationTracker.autoSend();
         }
      }
   }

   public void PcInit()
   {
      // Resets the discover attempt count and the MyInfo-sent flag, so each new call can send
      // MyInfo once.
      PcCleanup();

      sendDiscover();
      
      if (getPTLocationEnabled() && getShareMyLocationEnabled()) {
         mLocationTracker.startGetMyLocation();
      } 
   }

   
   public void PcInhibitXmt()
   {
      PushToSend current = PushToSend.getCurrent();
      if (current != null) {
         current.pcInhibitXmt();
      }
   }


   private void PcCleanup()
   {
	      mDiscoverAttempts = 0;
	      isMyinfoSent = false;   
   }


   public void PcEnd()
   {
      mPushForPTX = false;

      PcCleanup();
      
      // Each PcEnd queues its own delayed stop and counts it. If two calls end 10 s apart, the
      // first message drops the count from 2 to 1 and returns; the second drops it to 0 and stops
      // the listener, 30 s after the later call ended.
      if (getPTLocationEnabled() && getShareMyLocationEnabled()) {
         // Stop the location listener after a delay of LOCATION_LISTENER_DURATION.
         mHandler.sendEmptyMessageDelayed(MSG_REMOVE_LOCATION_LISTENER, LOCATION_LISTENER_DURATION);
         stopListenerQueuedmsg++;
      }

      /* Remove PTX rsp toats indicators when ptt call is terminated*/
      PTXToast.dismissRspInd();	
   }


   public void close()
   {
      OLog.d(PTXApp.TAG, "PTX application terminated");

      // Releases both wake locks before the rest of the teardown.
      requestWakeState(WakeState.SLEEP);
      mContext.unregisterReceiver(mReceiver);
      // Messages already due ahead of the quit message are still handled; once quit runs, anything
      // left in the queue, such as a pending location stop, is dropped.
      mHandler.sendEmptyMessage(MSG_APP_QUIT);
      if (mPTXConn != null) {
         mContext.unbindService(mPTXConn);
      }

      // Clears the ready flag and the singleton, so a later getInstance and registerPTX start
      // again from scratch.
      sPtxReady = false;
      sPTXApp = null;

   }

   /**
    * Handles the internal messages on the PTXApp handler thread.
    */
   private final class myHandler extends Handler
   {

      public myHandler(Looper looper)
      {
         super(looper);
      }

      public void handleMessage(Message msg)
      {
         switch(msg.what) {
         case MSG_REGISTER_PTX:
            // registerApp uses mPTXService without checking it, so registration goes ahead only
            // with a bound service.
            if (mPTXService == null) {
               OLog.e(PTXApp.TAG, "null PTX connection");
               sPtxReady = false;
            } else {
               /* Register PTX Apps */
               OLog.d(PTXApp.TAG, "Register PTX Apps to Ap iExchange engine");
               // Registers two request types that share the same request, advertise, version and
               // transport values; each one sends its request on its own thread.
               registerApp(3, (byte) 1,
                           ADVERTISE_CONTENT, APP_VERSION, (byte) 1);

               registerApp(15, (byte) 1,
                           ADVERTISE_CONTENT, APP_VERSION, (byte) 1);
            }
            break;

         case MSG_APP_QUIT:
            // Ends the handler thread's loop.
            getLooper().quit();
            break;

         case MSG_REMOVE_LOCATION_LISTENER:
            // Counts down the delayed stops still pending, matching the increment in PcEnd.
            stopListenerQueuedmsg--;
            DispatchCallTracker tracker = DispatchCallTracker.getInstance();
            // && binds tighter than ||, so the stop is skipped while a dispatch call is in a PC,
            // or while another delayed stop is still queued.
            if (tracker.inDispatch() && tracker.inPc() ||
                stopListenerQueuedmsg != 0) {
               break;
            }
            mLocationTracker.stopGetMyLocation();
            break;
         }// end of switch
      }// end of function

   }

   private static final byte ADVERTISE_CONTENT = 1;
   private static final byte APP_VERSION = 1;

   public String getCurrentPTT () {
      return DispatchCallTracker.getInstance().getCurrentPTT();
   }

   public String getLastPTT () {
      return DispatchCallTracker.getInstance().getLastPTT();
   }

   private static final int MSG_REGISTER_PTX = 100;
   private static final int MSG_REGISTER_AP_IEX = 101;
   private static final int MSG_APP_QUIT = 102;
   private static final int MSG_REMOVE_LOCATION_LISTENER = 110;
   private static PTXApp sPTXApp = null;

   private static final int MAX_DISCOVER_ATTEMPTS = 2;

   /**
    * Static, so the counts are shared by every instance and survive close; clearAttachmentCount
    * resets all three.
    */
   private static int contactNotiCount = 0;
   private static int calendarNotiCount = 0;
   private static int linkNotiCount = 0;

   static void clearAttachmentCount() {
      contactNotiCount = 0;
      calendarNotiCount = 0;
      linkNotiCount = 0;
   }

   static int getAttachmentCount()
   {
      return contactNotiCount + calendarNotiCount + linkNotiCount;
   }

   static void addContactNotiCount() {
      contactNotiCount++;
   }

   static void addCalendarNotiCount() {
      calendarNotiCount++;
   }

   static void addLinkNotiCount() {
      linkNotiCount++;
   }

   /**
    * Builds a summary such as contacts 1, events 0, links 3 giving "1 <one contact>, 3 <many
    * links>", choosing singular or plural text from each count. Zero counts are left out, and null
    * is returned when all three are zero.
    */
   static String getNotiSummary(Context cxt){
      StringBuilder notiString = null;
      String contactString = null;
      String calendarString = null;
      String linkString = null;

      if (contactNotiCount > 0) {
         int notiResource = contactNotiCount == 1 ?
                            R.string.ptx_notify_onecontact : R.string.ptx_notify_manycontacts;
         contactString = contactNotiCount + " " + cxt.getText(notiResource);
      }

      if (calendarNotiCount > 0) {
         int notiResource = calendarNotiCount == 1 ?
                            R.string.ptx_notify_oneevent : R.string.ptx_notify_manyevents;
         calendarString = calendarNotiCount + " " + cxt.getText(notiResource);
      }

      if (linkNotiCount > 0) {
         int notiResource = linkNotiCount == 1 ?
                            R.string.ptx_notify_onelink : R.string.ptx_notify_manylinks;
         linkString = linkNotiCount + " " + cxt.getText(notiResource);
      }

      // The first non-empty part starts the builder and later parts are joined with ", ", so the
      // string never starts with a separator.
      if (contactString != null) {
         notiString = new StringBuilder();
         notiString.append(contactString);
      }

      if (calendarString != null) {
         if (notiString == null) {
            notiString = new StringBuilder();
            notiString.append(calendarString);
         }
         else {
            notiString.append(", ").append(calendarString);
         }
      }

      if (linkString != null) {
         if (notiString == null) {
            notiString = new StringBuilder();
            notiString.append(linkString);
         }
         else {
            notiString.append(", ").append(linkString);
         }
      }

      return notiString != null ? notiString.toString() : null;
   }

   private boolean mAutoSend;

   /**
    * Cleared by PcEnd; while set, PcPermitXmt skips the automatic MyInfo and location sends.
    */
   public boolean mPushForPTX = false;
   private Looper mLooper;
   private myHandler mHandler;
   private MyInfo mMe;
   public LocationTracker mLocationTracker = null;
   private ServiceConnection mPTXConn = new myPTXConnection(); /*
                                                               * Connection used to reach the
                                                               * PTX service.
                                                               */
   IPTXService mPTXService = null;
   private PowerManager.WakeLock mWakeLock;
   private PowerManager.WakeLock mPartialWakeLock;  // to make the device stay awake without the screen on
   private KeyguardManager.KeyguardLock mKeyguardLock;
   /**
    * Counts nested disable requests; read and changed only while holding mKeyguardLock.
    */
   private int mKeyguardDisableCount;
   private KeyguardManager mKeyguardManager;
   /**
    * Static, so the ready state stays the same across instances until close resets it.
    */
   public static boolean sPtxReady  = false;
   public boolean PictureFeesNoticeDisplayed = false;

   /**
    * Set by sendMyinfo after a successful send and cleared by PcCleanup.
    */
   private boolean isMyinfoSent = false;
   public  int mDiscoverAttempts = 0;

   private VMyInfo vmyinfo = null;

   /**
    * Number of pending messages that stop the location listener
    */
   private int stopListenerQueuedmsg = 0;


   public static boolean getShareMyLocationEnabled() {
      return true;
   }

   /**
    *
    * Sends a locate request to the PTX manager.
    *
    */
   public boolean sendPtxReqForLocate(PTXLocation location) {
      // Wraps the encoded location in an 8-byte header made of four one-byte fields and a 32-bit
      // length, then sends it. Returns false if the encoding is null, the service is not bound, or
      // the binder call fails.
      byte[] ptloc = PTXLocation.toVLocateByte(location);
      boolean ret = false;
      if (ptloc != null) {
         int type = 14;
         // VLocate data
         byte[] vlocate = ptloc;
         // Init holder for the data in the PTX packet
         byte[] vlocData = new byte[8 + vlocate.length];
         // Set Operation code
         vlocData[0] = 4;
         // Id service type
         vlocData[1] = 1;
         // Id data type
         vlocData[2] = 2;
         // Id data format
         vlocData[3] = 0;
         // Length
         vlocData[4] = (byte) (vlocate.length >> 24);
         // With the byte before it, stores the payload length big-endian: a 300-byte payload gives
         // 0x00, 0x00, 0x01, 0x2C.
         vlocData[5] = (byte) (vlocate.length >> 16);
         vlocData[6] = (byte) (vlocate.length >> 8);
         vlocData[7] = (byte) (vlocate.length);
         System.arraycopy(vlocate, 0, vlocData, 8, vlocate.length);   
         
         if (mPTXService != null) {
            final PTXReqData reqData = new PTXReqData();
            reqData.reqAppBroadcastReceiverClsName = PTXReceiver.class.getName();
            reqData.reqAppBroadcastReceiverPkgName = "com.motorola.ptt";
            reqData.reqType = type;
            reqData.data = vlocData;
            
            try {
               reqData.fingerPrint = mPTXService.ptxmgrGetFingerPrint();
               mPTXService.ptxmgrSendReq(reqData);
               ret = true;
            } catch (RemoteException e) {
               OLog.e(TAG, "fail to send location req to ptx manager");
            }
         } else {
            OLog.e(TAG, "Connection to ptx manager is null when we want to do ptloc!");
         }
      }
      return ret;
   }

   public void disableKeyguard() {
      logd("disableKeyguard(): " + mKeyguardDisableCount);
      synchronized (mKeyguardLock) {
         // Only the first of several nested calls disables the keyguard; for example, two disables
         // and one reenable leave it disabled.
         if (mKeyguardDisableCount++ == 0) {
            mKeyguardLock.disableKeyguard();
         }
      }
   }

   public void reenableKeyguard() {
      logd("reenableKeyguard(): " + mKeyguardDisableCount);
      synchronized (mKeyguardLock) {
         // An unmatched reenable is logged and ignored, so the count never goes below zero.
         if (mKeyguardDisableCount > 0) {
            if (--mKeyguardDisableCount == 0) {
               mKeyguardLock.reenableKeyguard();
            }
         } else
            OLog.e(PTXApp.TAG, "mKeyguardDisableCount is already zero");
      }
   }
   
   public static boolean getPTLocationEnabled()
   {
      return false;
   }
   
   public static boolean getPTMeetEnabled()
   {
      return false; 
   }
   
   public static boolean getPTLinkEnabled()
   {
      return true; 
   }
   
   public static boolean getPTVEnabled()
   {
      return false; 
   }
   
   protected static void logd(String s) {
      // Logs a null message as the text "null".
      OLog.d(PTXApp.TAG, s == null ? "null" : s);
   }

      // Receiver for the iExchange ready indication
      private BroadcastReceiver mReceiver = new BroadcastReceiver()
      {
         public void onReceive(Context context, Intent intent)
         {
            String action = intent.getAction();
            if (action != null) {

               if (action.equals("com.motorola.ptt.ptx.ACTION_PTX_IEX_READY_IND")) {
                  // A missing port extra reads as 0.
                  int port = intent.getIntExtra("port", 0);
                  OLog.e(TAG, "got iexchange ready at port " + port);
                  // Only a positive port starts iExchange and removes the sticky indication; a
                  // port of 0 or less leaves the broadcast in place.
                  if(port > 0) {
                     iExCMain.init(mContext, port);
                     context.removeStickyBroadcast(intent);
                  }

               }
            }
         }
      };

}
