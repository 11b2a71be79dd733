/*
 * Carries one call-state notification from the PTT service back to a registered client over
 * Binder. The service holds the client's listener as a Proxy, whose onOmegaCallStateChanged
 * parcels the int state and transacts. The client's Stub subclass checks the interface token,
 * reads the int and runs its own handler.
 */
package com.motorola.ptt.frameworks.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of a client registered through {@link IOmegaInterface#listen}, in the form the aidl
 * tool gives to:
 * <pre>
 * interface IOmegaListener {
 *     void onOmegaCallStateChanged(int state);
 * }
 * </pre>
 */
public interface IOmegaListener extends IInterface {

    /** state is 1 during a dispatch call, 0 otherwise. */
    void onOmegaCallStateChanged(int state) throws RemoteException;

    abstract class Stub extends Binder implements IOmegaListener {
        private static final String DESCRIPTOR =
                "com.motorola.ptt.frameworks.common.IOmegaListener";

        /**
         * Must equal the code the peer's Proxy sends, which is FIRST_CALL_TRANSACTION for the
         * single method.
         */
        static final int TRANSACTION_onOmegaCallStateChanged = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for null, the local Stub when the listener lives in this process, and
         * otherwise a Proxy. IOmegaInterface.Stub uses this to turn the binder passed to listen
         * back into a listener.
         */
        public static IOmegaListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IOmegaListener) {
                return (IOmegaListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onOmegaCallStateChanged:
                    // The token check rejects a parcel written for another interface before the
                    // state is read.
                    data.enforceInterface(DESCRIPTOR);
                    onOmegaCallStateChanged(data.readInt());
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOmegaListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onOmegaCallStateChanged(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    // Flags 0 make this a two-way call: the sending thread waits until the
                    // client's handler returns. readException then rethrows any exception the
                    // client reported.
                    mRemote.transact(TRANSACTION_onOmegaCallStateChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
