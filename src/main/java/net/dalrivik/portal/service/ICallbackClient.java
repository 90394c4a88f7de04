/*
 * A hand-written Binder IPC interface with a single call, returnOnSend, that passes an IResponse
 * binder across processes. Stub is the receiving side: it checks the interface token and turns the
 * parcel back into an IResponse before calling the implementation. Proxy is the sending side and
 * writes the token and the binder into a parcel. Default is a do-nothing implementation.
 */
package net.dalrivik.portal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallbackClient extends IInterface {
    String DESCRIPTOR = "net.dalrivik.portal.service.ICallbackClient";

    void returnOnSend(IResponse res) throws RemoteException;

    abstract class Stub extends Binder implements ICallbackClient {
        /**
         * Call codes start at FIRST_CALL_TRANSACTION, and Proxy and onTransact must use the same
         * value for the call to be routed.
         */
        static final int TRANSACTION_returnOnSend = FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for null input. For a binder in the same process it returns the local
         * object, so calls skip marshalling; otherwise it wraps the binder in a Proxy.
         */
        public static ICallbackClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ICallbackClient) {
                return (ICallbackClient) iin;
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
                // Checks that the token written by Proxy.writeInterfaceToken matches DESCRIPTOR
                // and throws SecurityException if it does not.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_returnOnSend:
                    returnOnSend(IResponse.Stub.asInterface(data.readStrongBinder()));
                    // Writing no exception lets the caller's readException return normally.
                    reply.writeNoException();
                    return true;
            }
            // Unknown codes go to Binder's default handling, which returns false for codes it does
            // not recognize.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICallbackClient {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void returnOnSend(IResponse res) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Parcels come from a shared pool, so both are recycled in finally even if
                // transact throws.
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(res);
                    // Flags 0 make the call synchronous: the caller blocks until the remote
                    // onTransact returns, and readException then rethrows any exception the remote
                    // side reported.
                    mRemote.transact(Stub.TRANSACTION_returnOnSend, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    class Default implements ICallbackClient {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void returnOnSend(IResponse res) throws RemoteException {
        }
    }
}
