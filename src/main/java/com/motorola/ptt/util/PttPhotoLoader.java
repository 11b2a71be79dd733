package com.motorola.ptt.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

/*
 * PttPhotoLoader is a class that asynchronously loads photos
 * to image views.
 * 
 * Each instance of the PttPhotoLoader class creates an instance
 * of an internal LoaderThread and a Handler for this loader thread.
 * The handler is used to send commands from the main thread to
 * the LoaderThread. A second Handler is reserved for sending messages
 * from the LoaderThread to the mainThread. 
 * 
 * A usage example is given below:
 * 
 * ImageView photoView = (ImageView) findViewById(R.id.img_view);
 * PttPhotoLoader photoLoader = new PttPhotoLoader(context); 
 * photoLoader.loadPhoto(photoView, photoId, default_resource_id);
 *
 */

public class PttPhotoLoader implements Handler.Callback{

  /**
   * Name given to the HandlerThread so the loader thread can be told apart from other threads.
   */
  private static final String LOADER_THREAD_NAME = "PttPhotoLoader";

  private Context mContext;

  private Handler mMainThreadHandler = null; //Handler for the main thread

  private LoaderThread mLoaderThread = null; 
  
  //The bitmap cache (shared across all views)
  private static final ConcurrentHashMap<Integer, Bitmap> mBitmapCache = 
      new ConcurrentHashMap<Integer, Bitmap>(10);

  /**
   * Must be constructed on a thread with a Looper, normally the UI thread. The callback Handler
   * binds to the constructing thread's Looper, and every ImageView update runs there. The loader
   * thread starts at once and is never quit here.
   */
  public PttPhotoLoader(Context context){
    mContext = context;
    mMainThreadHandler = new Handler(this); //this object will receive and handle its own messages
    mLoaderThread = new LoaderThread(mContext.getContentResolver());
    mLoaderThread.start();
  }

  /*
   * LoadPhoto will load the supplied photo id to the view if the id is greater than
   * 0. Otherwise, the default resource will be used. This call is non blocking
   * and the view will be updated when the photo is loaded. 
   */
  public void loadPhoto(ImageView view, long photoid, int defaultResId){
    if(view == null){
      return;
    }
    OLog.v("PttPhotoLoader", "loadPhoto, photoid = " + String.valueOf(photoid));
    if(photoid <= 0){
      view.setImageResource(defaultResId);
      // The default is shown right away, and the loader is still asked to decode the same
      // resource. When that result comes back, the view is set a second time.
      mLoaderThread.requestLoading(view, 0 , defaultResId);
    }else{
      // The long id is cast to int, so the cache key and the contact id used in the query are both
      // the low 32 bits. A cache hit is shown at once. A miss shows the default until the loader
      // replies. Even on a hit, the photo is queried again.
      loadPhoto(view, mBitmapCache.get((int)photoid), defaultResId);// First check the bitmap cache while the photo loads
      mLoaderThread.requestLoading(view, (int)photoid, defaultResId);
    }
    
  }

  /*Loads the supplied bitmap to the view. If Bitmap is null,
   * the supplied defaultResId is used
   */
  private void loadPhoto(ImageView view, Bitmap bitmap, int defaultid){
    if(bitmap == null){
      OLog.i("PttPhotoLoader", "loadPhoto, supplied bitmap is empty so using default instead");  
      view.setImageResource(defaultid);
    }else{
      view.setImageBitmap(bitmap);
    }
    // The view is made visible whether the photo or the default was used.
    view.setVisibility(View.VISIBLE);
  }

  /*
   * The handleMessage function for the mainThread (the ui thread)
   * In response to a message from LoaderThread, the supplied bitmap
   * is loaded to the view and made visible. If the bitmap is null,
   * the default resource is used. This message is received and
   * handled by the PttPhotoLoader class.
   */
  public boolean handleMessage(Message msg) {
    ImageData imgData = (ImageData) msg.obj;
    // arg1 carries the default resource id, so a null bitmap from the loader falls back to it.
    loadPhoto(imgData.view, imgData.data, msg.arg1); 
    return false;
  }
  
  /*
   * An inner class to hold a ImageView and its Bitmap data
   * Used to pass messages between main thread and loader thread
   */
  private class ImageData{
    ImageView view;
    Bitmap data;
  }

  /*Handler for the loader thread.  It handles the loading of photos from the data base
   * because a database query is a blocking call
   */
  private class LoaderThread extends HandlerThread implements Handler.Callback{

    private Handler mLoaderThreadHandler; 
    
    public LoaderThread(ContentResolver contentResolver){
      super(LOADER_THREAD_NAME);
    }

    /*Send a request to load the supplied photoid. This method is
     * called by the main thread */
    public void requestLoading(ImageView view, int photoid, int defaultid){
      // The Handler is created lazily on the first request. getLooper() waits until the started
      // thread has prepared its Looper, and returns null once the thread is not alive. In that
      // case the request is dropped without any callback.
      if (mLoaderThreadHandler == null) {
        Looper looper = getLooper();
        if(looper == null){
          return;
        }
        mLoaderThreadHandler = new Handler(looper, this); //this Handler will handle all
                                                          //messages received by this thread
      }
      Message message = Message.obtain();
      message.obj = view;
      message.arg1 = photoid;
      message.arg2 = defaultid;
      mLoaderThreadHandler.sendMessage(message);
    }

    /**
     * Runs on the loader thread. The ImageView is only passed along here; it is touched only after
     * the result is posted to the UI thread.
     */
    public boolean handleMessage(Message msg) {
      int photoId = msg.arg1;
      int defaultId = msg.arg2;
      Bitmap res = null;
      if(photoId > 0){
        res = loadPhotosFromDatabase(photoId);//takes time so run it within this thread
      }else{
        res = BitmapFactory.decodeResource(mContext.getResources(), defaultId);
      }
      Message message = Message.obtain();
      ImageData imgData = new ImageData();
      imgData.data = res;
      imgData.view = (ImageView)msg.obj;
      message.what = 0;
      message.obj = imgData;
      message.arg1 = defaultId;
      mMainThreadHandler.sendMessage(message); //send the results to the main thread
      return true;
    }

    // read the photo data from the Contacts Provider
    private Bitmap loadPhotosFromDatabase(int id){
      OLog.v("PttPhotoLoader", "loadPhotosFromDatabase");
      Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
      InputStream inputStream = null;
      try{
        inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
          mContext.getContentResolver(), uri); //takes time!
      }catch(Exception e){
        OLog.e("PttPhotoLoader", "loadPhotosFromDatabase, error opening photo input stream", e);
      }
      // A failed open or a failed decode returns null and is not cached, so a later request for
      // the same id queries again.
      Bitmap result = null;
      if(inputStream != null){
        try{
          result =  BitmapFactory.decodeStream(inputStream);
        }finally{
          try{
            inputStream.close();
          }catch(Exception e){
            OLog.e("PttPhotoLoader", "loadPhotosFromDatabase, error closing photo input stream", e);
          }
        }
        if(result != null){
          // The cache is static, so it is shared by every loader instance. Entries are never
          // removed here.
          mBitmapCache.put(id,result);
        } 
      }else{
        OLog.e("PttPhotoLoader", "loadPhotosFromDatabase, could not open the inputStream");
      } 
      return result;
    }
  }
}
