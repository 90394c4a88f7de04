/*
 * Binder IPC interface with a single callback, returnOnSend, which passes an IResponse binder to
 * the client. Stub is the receiving side: asInterface returns the local object when the binder
 * lives in the same process, and otherwise wraps it in Proxy. Proxy writes the interface token and
 * then the response binder, and sends them under TRANSACTION_returnOnSend. Stub's onTransact
 * checks the token, reads the binder, and calls the implementation. Default is a no-op
 * implementation whose asBinder returns null.
 */
package net.dalrivik.gp.portal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallbackClient extends IInterface {
    String DESCRIPTOR = "net.dalrivik.gp.portal.service.ICallbackClient";

    void returnOnSend(IResponse response) throws RemoteException;

    abstract class Stub extends Binder implements ICallbackClient {
        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1. Proxy and Stub must agree on each
         * code, so a new method needs the next number on both sides.
         */
        static final int TRANSACTION_returnOnSend = FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            // Registers this object under DESCRIPTOR, which lets queryLocalInterface find it
            // in-process and skip the Proxy.
            this.attachInterface(this, ICallbackClient.DESCRIPTOR);
        }

        public static ICallbackClient asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iInterface = obj.queryLocalInterface(ICallbackClient.DESCRIPTOR);
            if (iInterface != null && iInterface instanceof ICallbackClient) {
                return (ICallbackClient) iInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Rejects call transactions whose interface token does not match DESCRIPTOR. System
            // codes such as INTERFACE_TRANSACTION are exempt from the check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) data.enforceInterface(ICallbackClient.DESCRIPTOR);
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(ICallbackClient.DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_returnOnSend:
                    // The reads mirror Proxy's writes: the token was checked above, and then one
                    // strong binder is read and converted to IResponse.
                    returnOnSend(IResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        private static class Proxy implements ICallbackClient {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                mRemote = binder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return ICallbackClient.DESCRIPTOR;
            }

            @Override
            public void returnOnSend(IResponse response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ICallbackClient.DESCRIPTOR);
                    // The write order must match Stub's reads. Flags 0 make transact block until
                    // the remote side replies.
                    data.writeStrongInterface(response);
                    mRemote.transact(Stub.TRANSACTION_returnOnSend, data, reply, 0);
                    // Rethrows any exception the remote side recorded in the reply.
                    reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    class Default implements ICallbackClient {

        @Override
        public void returnOnSend(IResponse response) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

}
