/*
 * Client side of a Binder interface that sends a Bundle to another process and receives install
 * referrer details back as a Bundle. Stub.asInterface returns the local implementation when the
 * binder lives in this process, and otherwise wraps it in Proxy. Proxy encodes the request, runs
 * the transaction through its base class and decodes the reply.
 */
package app.referrer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import aidl.BaseProxy;
import aidl.BaseStub;
import aidl.Codecs;

public interface InstallReferrerService extends IInterface {
    Bundle getInstallReferrer(Bundle bundle) throws RemoteException;

    abstract class Stub extends BaseStub implements InstallReferrerService {
        /**
         * A null binder gives null. queryLocalInterface finds an object only for a binder in this
         * process registered under that descriptor, so remote binders fall through to a new Proxy.
         */
        public static InstallReferrerService asInterface(IBinder binder){
            if(binder == null){
                return null;
            }else{
                IInterface localInterface
                        = binder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
                if(localInterface instanceof InstallReferrerService){
                    return (InstallReferrerService)localInterface;
                }else{
                    return new Proxy(binder);
                }
            }
        }
        public static class Proxy extends BaseProxy implements InstallReferrerService{

            Proxy(IBinder binder){
                super(binder);
            }

            @Override
            public final Bundle getInstallReferrer(Bundle bundle) throws RemoteException {
                Parcel data = obtainData();
                Codecs.writeParcelable(data, bundle);
                Parcel reply = transactWithReply(data);
                // The bundle has to be decoded before the reply parcel is recycled, because
                // recycling returns the parcel to the shared pool.
                Bundle referrerDetails = Codecs.readParcelable(reply, Bundle.CREATOR);
                reply.recycle();
                return referrerDetails;
            }

        }
    }
}
