/*
 * Client side of a one-way Binder interface that hands a Notification, with its package name, id
 * and tag, to another process. Stub.asInterface returns a local implementation for an in-process
 * binder, and otherwise wraps the binder in a private Proxy. Proxy writes the arguments into a
 * parcel in a fixed order and sends them without waiting for a reply. ParcelHelper encodes the
 * nullable notification.
 */
package app.sidechannel;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface {
    void sendNotification(String packageName, int id, String tag, Notification notification) throws RemoteException;

    abstract class Stub extends Binder implements NotificationSideChannel {
        /**
         * A null binder gives null. A binder from another process, or one whose local object is
         * some other type, gets a new Proxy.
         */
        public static NotificationSideChannel asInterface(IBinder binder){
            if(binder == null){
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(
                    "android.support.v4.app.INotificationSideChannel");
            if(localInterface != null && localInterface instanceof NotificationSideChannel){
                return (NotificationSideChannel) localInterface;
            }else{
                return new Proxy(binder);
            }

        }
        private static class Proxy implements NotificationSideChannel{
            private IBinder binder;
            Proxy(IBinder iBinder){
                this.binder=iBinder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public void sendNotification(String packageName, int id, String tag, Notification notification) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    // The token and the field order (package name, id, tag, notification) must
                    // match the order the receiving side reads them in.
                    data.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    ParcelHelper.writeParcelable(data,notification,0);
                    // FLAG_ONEWAY makes this a one-way call that does not wait for the other side,
                    // so no reply parcel is passed.
                    this.binder.transact(1,data,null,IBinder.FLAG_ONEWAY);
                }finally {
                    // Runs even when transact throws, so the pooled parcel is always returned.
                    data.recycle();
                }
            }
        }
    }
    class ParcelHelper {
        /**
         * Writes a presence marker first: 1 followed by the object's own fields, or 0 alone for
         * null. This lets the reader know whether a value follows.
         */
        private static <T extends Parcelable> void writeParcelable(Parcel parcel, T parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
