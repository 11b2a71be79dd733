package com.motorola.ptt.frameworks.os;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/** A handler and message code to be told of an event, holding the handler weakly. */
public class Registrant {
    WeakReference<Handler> refH;
    int what;
    Object userObj;

    public Registrant(Handler h, int what, Object obj) {
        refH = new WeakReference<Handler>(h);
        this.what = what;
        userObj = obj;
    }

    public void clear() {
        refH = null;
        userObj = null;
    }

    /** Sends the result and exception of ar, with this registrant's own user object. */
    public void notifyRegistrant(AsyncResult ar) {
        internalNotifyRegistrant(ar.result, ar.exception);
    }

    void internalNotifyRegistrant(Object result, Throwable exception) {
        Handler h = getHandler();
        if (h == null) {
            clear();
        } else {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = new AsyncResult(userObj, result, exception);
            h.sendMessage(msg);
        }
    }

    public Handler getHandler() {
        if (refH == null) {
            return null;
        }
        return refH.get();
    }
}
