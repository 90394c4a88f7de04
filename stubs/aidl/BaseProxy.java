// Stand-in for aidl.BaseProxy, the AIDL helper base of a Binder client proxy, as
// app.referrer.InstallReferrerService.Proxy calls it: obtainData starts a call parcel with the
// interface token of the Play Store's IGetInstallReferrerService, and transactWithReply makes the
// call (transaction code 1, its one method) and returns the reply after reading its exception.
package aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BaseProxy implements IInterface {
    private static final String DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";

    private final IBinder remote;

    protected BaseProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    protected Parcel obtainData() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
    }

    /** Sends data (recycled here) and returns the reply, which the caller recycles. */
    protected Parcel transactWithReply(Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(1, data, reply, 0);
            reply.readException();
        } catch (RuntimeException | RemoteException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }
}
