/*
 * Defines the cross-process calls between game apps and PortalService, and carries both ends of
 * the Binder plumbing for them. A caller gets an IPortalService from Stub.asInterface; from
 * another process it receives a Proxy. Each Proxy method writes the interface token and its
 * arguments into a Parcel, makes a blocking transact with a per-method code, then reads the
 * exception header and the result. In the service process, Stub.onTransact reads the same values
 * in the same order, calls the implementing method and writes the reply. The transaction codes,
 * the order of values and their Parcel types must therefore match exactly on both sides. Booleans
 * travel as ints, and send and sendAndCallback also pass binders.
 */
package net.dalrivik.portal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface PortalService gives to game apps: the token, synchronous and callback sends to
 * the server API, the shared preferences and the game transaction id.
 */
public interface IPortalService extends IInterface {
    /**
     * Proxy writes this string first into every call, and enforceInterface in onTransact checks
     * it, throwing SecurityException on a mismatch. It is also the key that attachInterface and
     * queryLocalInterface use, and the answer to INTERFACE_TRANSACTION, so both processes must
     * hold the same string.
     */
    String DESCRIPTOR = "net.dalrivik.portal.service.IPortalService";

    /**
     * A null result travels as a null array and reaches the caller as null.
     */
    byte[] getToken() throws RemoteException;

    /**
     * The caller's thread waits until the implementation has returned the IResponse.
     */
    IResponse send(byte[] message) throws RemoteException;

    /**
     * The reply holds only the exception status, so any result has to reach the caller through
     * client, which goes over as a binder the service side can call.
     */
    void sendAndCallback(byte[] message, ICallbackClient client) throws RemoteException;

    void resetMessages() throws RemoteException;

    /**
     * Each getter sends the key and the caller's default together in one call, and what comes back
     * is whatever the service implementation returns.
     */
    boolean getSharedBoolean(String key, boolean def) throws RemoteException;

    int getSharedInt(String key, int def) throws RemoteException;

    long getSharedLong(String key, long def) throws RemoteException;

    String getSharedString(String key, String def) throws RemoteException;

    boolean setSharedBoolean(String key, boolean value) throws RemoteException;

    boolean setSharedInt(String key, int value) throws RemoteException;

    boolean setSharedLong(String key, long value) throws RemoteException;

    boolean setSharedString(String key, String value) throws RemoteException;

    String getGameTransactionId(String sign) throws RemoteException;

    boolean setGameTransactionId(String sign) throws RemoteException;

    /**
     * The service's implementation extends this class and supplies the fourteen methods, while
     * inheriting the dispatch below.
     */
    abstract class Stub extends Binder implements IPortalService {
        /** Codes from FIRST_CALL_TRANSACTION in declaration order. Stub and Proxy must agree on them. */
        static final int TRANSACTION_getToken = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_send = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_sendAndCallback = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_resetMessages = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getSharedBoolean = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getSharedInt = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getSharedLong = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getSharedString = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setSharedBoolean = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setSharedInt = FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setSharedLong = FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_setSharedString = FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getGameTransactionId = FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_setGameTransactionId = FIRST_CALL_TRANSACTION + 13;

        /**
         * attachInterface binds this object to DESCRIPTOR, which lets queryLocalInterface in
         * asInterface find it and skip the Proxy for callers in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in the same process is returned as the local object,
         * and any other binder is wrapped in a Proxy.
         */
        public static IPortalService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Only a local Stub answers queryLocalInterface. A remote binder gives null and falls
            // through to a new Proxy on every call.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IPortalService) {
                return (IPortalService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, whereas a Proxy returns the remote binder it wraps.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the call range carry a token to check. System codes such as
            // INTERFACE_TRANSACTION lie outside that range and are handled without
            // enforceInterface.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getToken: {
                    // Every case writes the no-exception header before the result, because Proxy
                    // calls readException before reading the value. Swapping the two would make
                    // the caller misread the reply.
                    byte[] result = getToken();
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                }
                case TRANSACTION_send: {
                    // The response goes back as a binder; the caller reads it with two more calls.
                    IResponse result = send(data.createByteArray());
                    reply.writeNoException();
                    reply.writeStrongInterface(result);
                    return true;
                }
                case TRANSACTION_sendAndCallback: {
                    // The message is read before the binder because Proxy writes them in that
                    // order.
                    byte[] message = data.createByteArray();
                    sendAndCallback(message, ICallbackClient.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resetMessages: {
                    resetMessages();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSharedBoolean: {
                    String key = data.readString();
                    // Booleans arrive as ints and any nonzero value is true. A Proxy sending def =
                    // true writes 1, and this reads it back as true.
                    boolean result = getSharedBoolean(key, data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getSharedInt: {
                    String key = data.readString();
                    int result = getSharedInt(key, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getSharedLong: {
                    String key = data.readString();
                    // The default is a long and must be read with readLong to match Proxy's
                    // writeLong; reading an int here would take the wrong bytes.
                    long result = getSharedLong(key, data.readLong());
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_getSharedString: {
                    String key = data.readString();
                    // Strings, including a null default, go through writeString and readString.
                    String result = getSharedString(key, data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_setSharedBoolean: {
                    String key = data.readString();
                    // Every setter answers with an int, 1 for true and 0 for false, whatever the
                    // type of the value it stored.
                    boolean result = setSharedBoolean(key, data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setSharedInt: {
                    String key = data.readString();
                    boolean result = setSharedInt(key, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setSharedLong: {
                    String key = data.readString();
                    boolean result = setSharedLong(key, data.readLong());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setSharedString: {
                    String key = data.readString();
                    boolean result = setSharedString(key, data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getGameTransactionId: {
                    String result = getGameTransactionId(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_setGameTransactionId: {
                    boolean result = setGameTransactionId(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
            // Codes not listed here, such as the standard system codes, go to Binder.onTransact,
            // which returns false for a code it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Lives in the calling process and turns each method into one synchronous transact on the
         * wrapped binder. Each method obtains its two Parcels from the pool and recycles them in
         * finally, so they go back even when transact or readException throws.
         */
        private static class Proxy implements IPortalService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so passing the Proxy on sends the original binder
                // rather than a wrapper.
                return mRemote;
            }

            @Override
            public byte[] getToken() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first because enforceInterface in onTransact reads it before
                    // any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call that blocks until the Stub replies. If the
                    // service process has died, the failure surfaces here as a RemoteException.
                    mRemote.transact(Stub.TRANSACTION_getToken, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply. It must come before
                    // the result is read, because the result follows the exception header.
                    _reply.readException();
                    return _reply.createByteArray();
                } finally {
                    // Recycled parcels go back to the pool and must not be touched afterwards; the
                    // return value has already been read out before this runs.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IResponse send(byte[] message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null message is written as length -1, and createByteArray on the other
                    // side turns it back into null.
                    _data.writeByteArray(message);
                    mRemote.transact(Stub.TRANSACTION_send, _data, _reply, 0);
                    _reply.readException();
                    // The reply holds a binder rather than data, and IResponse.Stub.asInterface
                    // wraps it for the caller.
                    return IResponse.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendAndCallback(byte[] message, ICallbackClient client) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(message);
                    // writeStrongInterface sends client's binder, or a null binder when client is
                    // null. It comes after the message to match the Stub's read order.
                    _data.writeStrongInterface(client);
                    mRemote.transact(Stub.TRANSACTION_sendAndCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resetMessages() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_resetMessages, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getSharedBoolean(String key, boolean def) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // def is sent as 1 or 0, the form the Stub reads back with readInt() != 0.
                    _data.writeInt(def ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_getSharedBoolean, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getSharedInt(String key, int def) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeInt(def);
                    mRemote.transact(Stub.TRANSACTION_getSharedInt, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getSharedLong(String key, long def) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // writeLong here pairs with readLong in the Stub.
                    _data.writeLong(def);
                    mRemote.transact(Stub.TRANSACTION_getSharedLong, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getSharedString(String key, String def) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // def may be null; writeString carries null, and readString on the Stub side
                    // returns null.
                    _data.writeString(def);
                    mRemote.transact(Stub.TRANSACTION_getSharedString, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setSharedBoolean(String key, boolean value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeInt(value ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setSharedBoolean, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setSharedInt(String key, int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeInt(value);
                    mRemote.transact(Stub.TRANSACTION_setSharedInt, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setSharedLong(String key, long value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeLong(value);
                    mRemote.transact(Stub.TRANSACTION_setSharedLong, _data, _reply, 0);
                    _reply.readException();
                    // Although the value sent was a long, the Stub answers with an int, so this
                    // reads an int and not a long.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setSharedString(String key, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeString(value);
                    mRemote.transact(Stub.TRANSACTION_setSharedString, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getGameTransactionId(String sign) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(sign);
                    mRemote.transact(Stub.TRANSACTION_getGameTransactionId, _data, _reply, 0);
                    _reply.readException();
                    // A null transaction id from the service comes back as null.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setGameTransactionId(String sign) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(sign);
                    mRemote.transact(Stub.TRANSACTION_setGameTransactionId, _data, _reply, 0);
                    _reply.readException();
                    // Nonzero means true, matching the 1 or 0 the Stub writes.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
