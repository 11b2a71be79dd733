/*
 * Gathers ContentProviderOperations in a list through add and sends them to the contacts provider
 * in one applyBatch call from execute, so callers can queue many contacts' rows and write them
 * together. size gives the index the next added operation will get, which back references depend
 * on.
 */
package com.motorola.ptt.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;

/**
 * Collects contacts provider operations and applies them as one batch.
 */
public class BatchOperation {
    private static final String TAG = "BatchOperation";

    private final ContentResolver mResolver;
    private final ArrayList<ContentProviderOperation> mOperations =
            new ArrayList<ContentProviderOperation>();

    public BatchOperation(Context context, ContentResolver resolver) {
        mResolver = resolver;
    }

    public int size() {
        return mOperations.size();
    }

    public void add(ContentProviderOperation operation) {
        mOperations.add(operation);
    }

    /** Applies the queued operations and empties the queue; a failure is only logged. */
    public void execute() {
        // An empty queue makes no provider call at all.
        if (mOperations.size() == 0) {
            return;
        }
        try {
            mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
        } catch (RemoteException e) {
            OLog.e(TAG, "execute, storing contacts failed", e);
        } catch (OperationApplicationException e) {
            OLog.e(TAG, "execute, storing contacts failed", e);
        }
        // The queue is cleared after a failure too, so a failed batch is dropped rather than
        // retried, and indexes start again from zero.
        mOperations.clear();
    }
}
