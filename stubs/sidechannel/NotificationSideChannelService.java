// Stand-in for a notification side-channel listener (a service of another app, bound with the
// action android.support.BIND_NOTIFICATION_SIDE_CHANNEL), which is not on this machine, for the
// client app.sidechannel.NotificationSideChannel: a Service whose Binder answers the one-way call
// of INotificationSideChannel (transaction 1: package, id, tag, notification) through onTransact
// and, when the package is the calling app's, shows the notification it is handed with the
// platform's NotificationManager under its tag and id.
package sidechannel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Arrays;

public class NotificationSideChannelService extends Service {
    private static final String DESCRIPTOR = "android.support.v4.app.INotificationSideChannel";

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only transaction 1, notify, is answered here; the interface's cancel and cancelAll
            // calls go to Binder's default onTransact, which returns false for them.
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            String packageName = data.readString();
            int id = data.readInt();
            String tag = data.readString();
            Notification notification = data.readInt() != 0 ? Notification.CREATOR.createFromParcel(data) : null;
            String[] callers = getPackageManager().getPackagesForUid(Binder.getCallingUid());
            // A caller that does not own packageName is silently ignored here, whereas androidx's
            // NotificationCompatSideChannelService throws SecurityException.
            if (notification != null && callers != null && Arrays.asList(callers).contains(packageName)) {
                getSystemService(NotificationManager.class).notify(tag, id, notification);
            }
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
