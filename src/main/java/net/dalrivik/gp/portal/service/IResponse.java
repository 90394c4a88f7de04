/*
 * Describes one message result that travels between processes as a binder: the service side
 * extends Stub, and a client obtains a Proxy through asInterface. Each getter on the Proxy is its
 * own blocking transaction carrying only the interface token. Reading both data and status
 * therefore takes two round trips, and each value is whatever the implementation returns at the
 * moment of that call.
 */
package net.dalrivik.gp.portal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the result of one message: a status (Response.STATUS_*) and the bytes the
 * server API answered. It passes between processes as a strong binder, and each getter is a call.
 */
public interface IResponse extends IInterface {
    String DESCRIPTOR = "net.dalrivik.gp.portal.service.IResponse";

    byte[] getData() throws RemoteException;

    int getStatus() throws RemoteException;

    abstract class Stub extends Binder implements IResponse {
        /** Codes from FIRST_CALL_TRANSACTION in declaration order. Stub and Proxy must agree on them. */
        static final int TRANSACTION_getData = FIRST_CALL_TRANSACTION + 0;
        /**
         * These codes must stay in step with the switch in onTransact and with the Proxy getters.
         */
        static final int TRANSACTION_getStatus = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Lets queryLocalInterface return this object, so an in-process caller gets it
            // directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in the same process is returned as the local object,
         * and any other binder is wrapped in a Proxy.
         */
        public static IResponse asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IResponse) {
                return (IResponse) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // Rejects a call whose Parcel does not begin with this DESCRIPTOR token.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getData:
                    // A null array is written with length -1 and becomes null again in the Proxy's
                    // createByteArray.
                    byte[] result = getData();
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                case TRANSACTION_getStatus:
                    // The status int is passed through unchanged; no range check is made here.
                    int status = getStatus();
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
            }
            // Other codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IResponse {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public byte[] getData() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token; the call blocks until the service replies.
                    mRemote.transact(Stub.TRANSACTION_getData, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getStatus, _data, _reply, 0);
                    _reply.readException();
                    // The int is read only after readException has consumed the marker.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
