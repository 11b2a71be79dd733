/*
 * Probes once, in a static initializer, whether PTT framework classes and an IdenTalkGroup
 * contacts mimetype are present. It also offers static helpers for the manufacturer, the model and
 * a storage path. The initializer runs on the class's first use and needs the application
 * singleton by then; a failed contacts query is only logged and leaves that flag false.
 * Manufacturer and model are read from system properties through reflection, and either falls back
 * to an empty string on any failure. The storage path stays empty until setStoragePath runs.
 */
package com.motorola.ptt.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.logger.OLog;

import java.lang.reflect.Method;

/**
 * The DeviceProfile class provides access to the end-user-visible name for the
 * end product.
 */
public class DeviceProfile {

   private static final String TAG = "DeviceProfile";

   public static final boolean mPttCapable;
   public static final boolean mIdenTalkGroupCapable;

   private static String sStoragePath = "";

   static {
      boolean capable = true;

      try {
         // The class only has to load; it is never used. If it is absent, mPttCapable is false.
         ClassLoader.getSystemClassLoader().loadClass(
                 "com.motorola.android.ptt.common.PttConst");
      } catch (ClassNotFoundException e) {
         capable = false;
      }

      mPttCapable = capable;

      // The same local is reused for the second probe, so it is reset here.
      capable = false;

      Uri contactCreationUri = Uri.withAppendedPath(Uri
              .parse("content://com.android.contacts"), "mimetypes");
      Cursor cursor = null;

      try {
         ContentResolver resolver = MainApp.getInstance()
                 .getApplicationContext().getContentResolver();
         cursor = resolver.query(contactCreationUri,
                 new String[]{"mimetype"}, null, null, null);
         // look for the mimetype
         if (cursor != null) {
            // Every row is scanned with no early exit, and any matching row sets the flag.
            while (cursor.moveToNext()) {
               String id = cursor.getString(cursor.getColumnIndex("mimetype"));
               if ("vnd.android.cursor.item/IdenTalkGroup".equals(id)) {
                  capable = true;
               }
            }

         }
      } catch (Exception e) {
         OLog.i(TAG, e.toString());
      } finally {
         if (cursor != null)
            cursor.close();
      }
      mIdenTalkGroupCapable = capable;
   }

   /**
    * Returns the manufacturer
    * 
    * @return the manufacturer
    */
   public static String getManufacturer() {
      String manufacturerName = "";

      try {
         // Reaches the hidden android.os.SystemProperties.get through reflection. Any exception is
         // logged and leaves the empty string.
         Class<?> c = Class.forName("android.os.SystemProperties");
         Method get = c.getMethod("get", String.class);
         Object man = get.invoke(null, "ro.product.manufacturer");
         manufacturerName = String.valueOf(man);
         OLog.v(TAG, "getManufacturer, manufacturer is " + manufacturerName);
      } catch (Exception e) {
         OLog.e(TAG, "getManufacturer, could not find the ro.product.manufacturer");
      }

      return manufacturerName;
   }

   /**
    * Returns the product model name.
    * 
    * @return the product model name
    */
   public static String getModel() {
      String modelName = "";

      try {
         Class<?> c = Class.forName("android.os.SystemProperties");
         Method get = c.getMethod("get", String.class);
         Object model = get.invoke(null, "ro.product.model");
         modelName = String.valueOf(model);
         OLog.v(TAG, "getModel, product model detected is " + modelName);
      } catch (Exception e) {
         OLog.e(TAG, "getModel, could not find the ro.product.model");
      }

      return modelName;
   }

   public static boolean isTrialModel() {
      return true;
   }

   public static void setStoragePath() {
      MDTAudioSystem mMDTAudioSystem = MDTAudioSystem.getInstance();
      if (mMDTAudioSystem != null) {
         sStoragePath = mMDTAudioSystem.getExtStoragePath();
      }

      // The external storage directory is used only when getExtStoragePath returned null. When
      // there is no audio system instance, the earlier value is kept, which starts as an empty
      // string.
      sStoragePath = ((sStoragePath != null) ? sStoragePath : Environment
              .getExternalStorageDirectory().toString());
   }

   public static String getStoragePath() {
      return sStoragePath;
   }
}
