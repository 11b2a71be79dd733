/*
 * Declares the PTX manager's two calls and the binder code that carries them. Callers get a
 * fingerprint byte, then send a request parcel through ptxmgrSendReq. The Stub unpacks each call
 * in the manager's process; the Proxy packs it in the caller's. A PTXReqData travels behind an int
 * flag, so a null request arrives as null.
 */
package com.motorola.ptt.ptx;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The PTX manager's binder interface (as aidl generates it): a fingerprint for each request, and
 * sending a request.
 */
public interface IPTXService extends IInterface {

    byte ptxmgrGetFingerPrint() throws RemoteException;

    void ptxmgrSendReq(PTXReqData reqData) throws RemoteException;

    public static abstract class Stub extends Binder implements IPTXService {
        private static final String DESCRIPTOR = "com.motorola.ptt.ptx.IPTXService";
        /**
         * The offset from FIRST_CALL_TRANSACTION is what ties each Proxy call to its case in
         * onTransact; both processes must use the same values.
         */
        static final int TRANSACTION_ptxmgrGetFingerPrint = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_ptxmgrSendReq = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPTXService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // An object in the same process gets the Stub back and makes direct calls; only a
            // binder from another process is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPTXService) {
                return (IPTXService) iin;
            }
            return new Proxy(obj);
        }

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
                case TRANSACTION_ptxmgrGetFingerPrint: {
                    data.enforceInterface(DESCRIPTOR);
                    // The fingerprint travels as a single byte after the no-exception header, and
                    // the Proxy reads it in that order.
                    byte result = ptxmgrGetFingerPrint();
                    reply.writeNoException();
                    reply.writeByte(result);
                    return true;
                }
                case TRANSACTION_ptxmgrSendReq: {
                    data.enforceInterface(DESCRIPTOR);
                    PTXReqData reqData = null;
                    // The flag written by the Proxy: 0 means the caller passed null, so the parcel
                    // holds no PTXReqData and none is read.
                    if (data.readInt() != 0) {
                        reqData = PTXReqData.CREATOR.createFromParcel(data);
                    }
                    ptxmgrSendReq(reqData);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder, which returns false for them.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPTXService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public byte ptxmgrGetFingerPrint() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_ptxmgrGetFingerPrint, data, reply, 0);
                    reply.readException();
                    return reply.readByte();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void ptxmgrSendReq(PTXReqData reqData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and then the request's fields, or 0 alone for null; onTransact
                    // reads the same flag before it calls CREATOR.
                    if (reqData != null) {
                        data.writeInt(1);
                        reqData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_ptxmgrSendReq, data, reply, 0);
                    // Nothing follows the exception header, but reading it still rethrows an
                    // exception from the manager's side.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
