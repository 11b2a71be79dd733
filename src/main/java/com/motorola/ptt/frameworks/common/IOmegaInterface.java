/*
 * Carries the PTT service's seven calls across processes over Binder. A client's Proxy writes the
 * interface token and the arguments into a Parcel and transacts with a numbered code. The
 * service's Stub subclass checks the token, reads the arguments in the same order, calls its
 * implementation, and writes a no-exception marker plus any int result. asInterface chooses
 * between the in-process object and a Proxy. Booleans travel as ints 1 or 0, and a listener
 * travels as a binder that is turned back into an IOmegaListener on the receiving side.
 */
package com.motorola.ptt.frameworks.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The PTT service interface for other processes, bound with an Intent whose action is this
 * interface's class name. It has the form the aidl tool gives to:
 * <pre>
 * interface IOmegaInterface {
 *     int getOmegaPttCallState();
 *     int getOmegaPttCallDetailState();
 *     void notifyNativePttCallState(int state);
 *     int getOmegaPttServiceState();
 *     void setPttKeyPressedStatus(boolean status);
 *     void listen(IOmegaListener callback, int events);
 *     void maskServices(in List serviceMaskList, int sourceId,
 *             boolean sourceProtectWithGuardTimer, boolean kickGuardTimer);
 * }
 * </pre>
 */
public interface IOmegaInterface extends IInterface {

    int getOmegaPttCallState() throws RemoteException;

    int getOmegaPttCallDetailState() throws RemoteException;

    void notifyNativePttCallState(int state) throws RemoteException;

    int getOmegaPttServiceState() throws RemoteException;

    void setPttKeyPressedStatus(boolean status) throws RemoteException;

    /** events is a bit mask; 2 selects call state changes, 0 unregisters the callback. */
    void listen(IOmegaListener callback, int events) throws RemoteException;

    /** Each list entry is an Object[] {service, direction, status} of Integer indexes. */
    void maskServices(List serviceMaskList, int sourceId, boolean sourceProtectWithGuardTimer,
            boolean kickGuardTimer) throws RemoteException;

    /**
     * Server half: an implementation subclasses Stub and supplies the seven methods. onTransact
     * calls them on the Binder thread that received the transaction.
     */
    abstract class Stub extends Binder implements IOmegaInterface {
        private static final String DESCRIPTOR =
                "com.motorola.ptt.frameworks.common.IOmegaInterface";

        /**
         * Each code is FIRST_CALL_TRANSACTION plus the method's position. Both sides must use the
         * same numbering, or a call would reach the wrong method.
         */
        static final int TRANSACTION_getOmegaPttCallState = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getOmegaPttCallDetailState =
                IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_notifyNativePttCallState = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getOmegaPttServiceState = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setPttKeyPressedStatus = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_listen = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_maskServices = IBinder.FIRST_CALL_TRANSACTION + 6;

        /**
         * attachInterface stores this object under DESCRIPTOR, which lets queryLocalInterface in
         * asInterface return it directly within this process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When the binder belongs to this process it returns the
         * local object itself, so calls skip parceling; otherwise it returns a Proxy that
         * transacts with the remote binder.
         */
        public static IOmegaInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IOmegaInterface) {
                return (IOmegaInterface) iin;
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
                    // Answers the descriptor query a client makes through
                    // IBinder.getInterfaceDescriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getOmegaPttCallState: {
                    // enforceInterface checks the token the Proxy wrote first. A parcel written
                    // for another interface is rejected with an exception before any argument is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    int result = getOmegaPttCallState();
                    // The no-exception marker is written before the result, matching the Proxy,
                    // which calls readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getOmegaPttCallDetailState: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getOmegaPttCallDetailState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_notifyNativePttCallState:
                    data.enforceInterface(DESCRIPTOR);
                    notifyNativePttCallState(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getOmegaPttServiceState: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getOmegaPttServiceState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setPttKeyPressedStatus:
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans arrive as ints, and any nonzero value counts as true.
                    setPttKeyPressedStatus(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_listen: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder gives a null callback, which is passed on as such; a remote
                    // binder is wrapped in an IOmegaListener proxy.
                    IOmegaListener callback =
                            IOmegaListener.Stub.asInterface(data.readStrongBinder());
                    listen(callback, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_maskServices: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the Proxy's write order: the list, sourceId, then the two
                    // flags as ints. List elements are rebuilt with the class loader of this
                    // Stub's runtime class.
                    List serviceMaskList = data.readArrayList(getClass().getClassLoader());
                    int sourceId = data.readInt();
                    boolean sourceProtectWithGuardTimer = data.readInt() != 0;
                    boolean kickGuardTimer = data.readInt() != 0;
                    maskServices(serviceMaskList, sourceId, sourceProtectWithGuardTimer,
                            kickGuardTimer);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client half, used when the service lives in another process. Each method writes the
         * token and its arguments, then blocks in transact until the service replies.
         */
        private static class Proxy implements IOmegaInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Every request starts with the interface token that the Stub's enforceInterface
             * checks.
             */
            private static Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** Sends the request and returns the int result, or 0 for a void method. */
            private int call(int code, Parcel data, boolean hasResult) throws RemoteException {
                // Both parcels are recycled in finally, even when transact or readException
                // throws. The data parcel from request() must therefore not be touched after this
                // call.
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    // readException rethrows an exception the service reported, so readInt runs
                    // only after a clean reply.
                    reply.readException();
                    return hasResult ? reply.readInt() : 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getOmegaPttCallState() throws RemoteException {
                return call(TRANSACTION_getOmegaPttCallState, request(), true);
            }

            @Override
            public int getOmegaPttCallDetailState() throws RemoteException {
                return call(TRANSACTION_getOmegaPttCallDetailState, request(), true);
            }

            @Override
            public void notifyNativePttCallState(int state) throws RemoteException {
                Parcel data = request();
                data.writeInt(state);
                call(TRANSACTION_notifyNativePttCallState, data, false);
            }

            @Override
            public int getOmegaPttServiceState() throws RemoteException {
                return call(TRANSACTION_getOmegaPttServiceState, request(), true);
            }

            @Override
            public void setPttKeyPressedStatus(boolean status) throws RemoteException {
                Parcel data = request();
                // Encoded as 1 or 0 to match the Stub's nonzero test.
                data.writeInt(status ? 1 : 0);
                call(TRANSACTION_setPttKeyPressedStatus, data, false);
            }

            @Override
            public void listen(IOmegaListener callback, int events) throws RemoteException {
                Parcel data = request();
                // A null callback is sent as a null binder, which the Stub turns back into a null
                // listener.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                data.writeInt(events);
                call(TRANSACTION_listen, data, false);
            }

            @Override
            public void maskServices(List serviceMaskList, int sourceId,
                    boolean sourceProtectWithGuardTimer, boolean kickGuardTimer)
                    throws RemoteException {
                Parcel data = request();
                // Written in the order the Stub reads them. List elements must be types Parcel can
                // write, as the Object[] entries of Integers are.
                data.writeList(serviceMaskList);
                data.writeInt(sourceId);
                data.writeInt(sourceProtectWithGuardTimer ? 1 : 0);
                data.writeInt(kickGuardTimer ? 1 : 0);
                call(TRANSACTION_maskServices, data, false);
            }
        }
    }
}
