/*
 * Serves IPTXAppInterface to clients that bind with that interface's name as the action, answering
 * feature queries from PTXApp's static flags. newPc is posted to a Handler built on the thread
 * that creates the service, so DispatchCallTracker.newPc runs there and not on a binder thread.
 * onCreate creates the DispatchCallTracker instance that both this service and PTXApp use.
 */
package com.motorola.ptt.ptx.app;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.motorola.ptt.ptx.IPTXAppInterface;

public final class PTXAppService extends Service
{
   private static final String TAG = "PTXAppService";
   public static final int CMD_NEW_PC = 1;
   Handler mHandler = new Handler()
   {
      public void handleMessage(Message msg)
      {
         switch (msg.what) {
         case CMD_NEW_PC:
            DispatchCallTracker.getInstance().newPc();
            break;
         }
      }
   };
   private final IPTXAppInterface.Stub mBinder = new IPTXAppInterface.Stub()
   {
      public void sendDiscover() {
         PTXApp.getInstance().sendDiscover();
      }

      public void newPc() {
           // Posted rather than called directly, so the tracker is updated on the handler's thread
           // and the binder call returns at once.
           Message.obtain(mHandler, CMD_NEW_PC, 0, 0, null).sendToTarget();
      }

      public boolean isPTVInProgress() {
         return false;
      }

      public void terminatePTV() {
      }

      public boolean isPushToSend() {
         return (PushToSend.getCurrent() != null);
      }

      public boolean isPTVEnabled(){
         return PTXApp.getPTVEnabled();
      }

      public boolean isPTMeetEnabled(){
         return PTXApp.getPTMeetEnabled();
      }

      public boolean isPTLocationEnabled(){
         return PTXApp.getPTLocationEnabled();
      }

      public boolean isPTLinkEnabled(){
         return PTXApp.getPTLinkEnabled();
      }

      public boolean isPicShareOk() {
         return isSharePictureEnable();
      }

    };

    public boolean isSharePictureEnable (){
      return false;
    }

    public IBinder onBind(Intent intent) {
      // return the right IBinder depending of what interface you want to bind on
      if (IPTXAppInterface.class.getName().equals(intent.getAction())) {
         return mBinder;
       }      
      
      return null;

    }

   public void onCreate() {
      // Creates the tracker before any binder call can reach newPc.
      DispatchCallTracker.newInstance(this);
   }
   
   public void onDestroy() {
      super.onDestroy();
   }

}
