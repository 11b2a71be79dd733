package com.motorola.ptt.frameworks.os;

import android.os.Message;

/**
 * The result of an asynchronous request, carried in Message.obj: the caller's own object, the
 * result and any exception.
 */
public class AsyncResult {
    public Object userObj;
    public Throwable exception;
    public Object result;

    /** Puts a new AsyncResult into m.obj; the message's previous obj becomes userObj. */
    public static AsyncResult forMessage(Message m, Object r, Throwable ex) {
        AsyncResult ret = new AsyncResult(m.obj, r, ex);
        m.obj = ret;
        return ret;
    }

    public AsyncResult(Object uo, Object r, Throwable ex) {
        userObj = uo;
        result = r;
        exception = ex;
    }
}
