/*
 * Declares the ten calls that the PTX application answers and the binder code that carries them
 * between processes. The Stub runs in the application: onTransact matches each incoming code to
 * one of its own methods and writes the answer into the reply. The Proxy runs in the caller: each
 * method writes the interface token, sends its code and reads the reply. Both sides must agree on
 * the descriptor, on each call's code and on whether a reply carries a boolean.
 */
package com.motorola.ptt.ptx;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface the PTX application offers the PTX manager (as aidl generates it; every
 * call is without arguments).
 */
public interface IPTXAppInterface extends IInterface {

    void sendDiscover() throws RemoteException;

    void newPc() throws RemoteException;

    boolean isPTVInProgress() throws RemoteException;

    void terminatePTV() throws RemoteException;

    boolean isPushToSend() throws RemoteException;

    boolean isPTVEnabled() throws RemoteException;

    boolean isPTMeetEnabled() throws RemoteException;

    boolean isPTLocationEnabled() throws RemoteException;

    boolean isPTLinkEnabled() throws RemoteException;

    boolean isPicShareOk() throws RemoteException;

    public static abstract class Stub extends Binder implements IPTXAppInterface {
        /**
         * The token that each Proxy call writes first and that onTransact checks with
         * enforceInterface; both processes must use the same string.
         */
        private static final String DESCRIPTOR = "com.motorola.ptt.ptx.IPTXAppInterface";
        /**
         * A call is identified by its offset from FIRST_CALL_TRANSACTION, not by where its case
         * sits in the switch. For example, isPTLinkEnabled is always FIRST_CALL_TRANSACTION + 8.
         * Changing an offset on one side only routes calls to the wrong method.
         */
        static final int TRANSACTION_sendDiscover = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_newPc = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isPTVInProgress = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_terminatePTV = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isPushToSend = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_isPTVEnabled = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_isPTMeetEnabled = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_isPTLocationEnabled = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_isPTLinkEnabled = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_isPicShareOk = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder belongs to this process, the Stub itself
         * is returned and calls are direct method calls. Otherwise a Proxy is returned, and each
         * of its calls goes through transact.
         */
        public static IPTXAppInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPTXAppInterface) {
                return (IPTXAppInterface) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // INTERFACE_TRANSACTION asks for the descriptor and does not pass through
            // enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Set by the boolean queries, which break out of the switch so that a single tail
            // writes their answer.
            boolean result;
            switch (code) {
                // A void call writes only the no-exception header and returns at once; the Proxy
                // passes answers as false for these calls, so no int is expected.
                case TRANSACTION_sendDiscover:
                    // enforceInterface throws when the token at the front of the parcel is not
                    // DESCRIPTOR, so the method below is never run for such a call.
                    data.enforceInterface(DESCRIPTOR);
                    sendDiscover();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_newPc:
                    data.enforceInterface(DESCRIPTOR);
                    newPc();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_terminatePTV:
                    data.enforceInterface(DESCRIPTOR);
                    terminatePTV();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isPTVInProgress:
                    data.enforceInterface(DESCRIPTOR);
                    result = isPTVInProgress();
                    break;
                case TRANSACTION_isPushToSend:
                    data.enforceInterface(DESCRIPTOR);
                    result = isPushToSend();
                    break;
                case TRANSACTION_isPTVEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    result = isPTVEnabled();
                    break;
                case TRANSACTION_isPTMeetEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    result = isPTMeetEnabled();
                    break;
                case TRANSACTION_isPTLocationEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    result = isPTLocationEnabled();
                    break;
                case TRANSACTION_isPTLinkEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    result = isPTLinkEnabled();
                    break;
                case TRANSACTION_isPicShareOk:
                    data.enforceInterface(DESCRIPTOR);
                    result = isPicShareOk();
                    break;
                // Codes this stub does not know go to Binder, which returns false for them.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // A boolean goes on the wire as an int, 1 for true and 0 for false. The Proxy reads
            // any nonzero value as true.
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
        }

        /**
         * Used only through asInterface when the binder lives in another process; each call blocks
         * until the reply arrives, because the flags are 0.
         */
        private static class Proxy implements IPTXAppInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /** Makes the call and returns the reply's boolean, if the call answers one. */
            private boolean call(int code, boolean answers) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply; after
                    // writeNoException it returns normally.
                    reply.readException();
                    // When answers is false, the && short-circuits and no int is read from the
                    // reply, which matches the void cases in onTransact.
                    return answers && reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendDiscover() throws RemoteException {
                call(TRANSACTION_sendDiscover, false);
            }

            public void newPc() throws RemoteException {
                call(TRANSACTION_newPc, false);
            }

            public boolean isPTVInProgress() throws RemoteException {
                return call(TRANSACTION_isPTVInProgress, true);
            }

            public void terminatePTV() throws RemoteException {
                call(TRANSACTION_terminatePTV, false);
            }

            public boolean isPushToSend() throws RemoteException {
                return call(TRANSACTION_isPushToSend, true);
            }

            public boolean isPTVEnabled() throws RemoteException {
                return call(TRANSACTION_isPTVEnabled, true);
            }

            public boolean isPTMeetEnabled() throws RemoteException {
                return call(TRANSACTION_isPTMeetEnabled, true);
            }

            public boolean isPTLocationEnabled() throws RemoteException {
                return call(TRANSACTION_isPTLocationEnabled, true);
            }

            public boolean isPTLinkEnabled() throws RemoteException {
                return call(TRANSACTION_isPTLinkEnabled, true);
            }

            public boolean isPicShareOk() throws RemoteException {
                return call(TRANSACTION_isPicShareOk, true);
            }
        }
    }
}
