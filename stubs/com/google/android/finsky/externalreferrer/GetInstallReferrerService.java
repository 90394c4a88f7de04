// Stand-in for the Play Store's install referrer service (component com.android.vending/
// com.google.android.finsky.externalreferrer.GetInstallReferrerService), which is not on this
// machine, for the client app.referrer.InstallReferrerService: a Service whose Binder answers the
// one call of IGetInstallReferrerService (transaction 1: a request Bundle naming "package_name")
// through onTransact, with the referrer of that package's install (recordInstall), or no Bundle for
// a package it never installed.
package com.google.android.finsky.externalreferrer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public class GetInstallReferrerService extends Service {
    private static final String DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";

    private static final Map<String, Bundle> installs = new HashMap<String, Bundle>();

    /** The Play Store installs a package after a click, at clickSeconds, on a link with this referrer. */
    public static synchronized void recordInstall(String packageName, String referrer, long clickSeconds) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
        details.putLong("install_begin_timestamp_seconds", System.currentTimeMillis() / 1000);
        installs.put(packageName, details);
    }

    private static synchronized Bundle installOf(String packageName) {
        return installs.get(packageName);
    }

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            Bundle details = request == null ? null : installOf(request.getString("package_name"));
            reply.writeNoException();
            if (details == null) {
                reply.writeInt(0);
            } else {
                reply.writeInt(1);
                details.writeToParcel(reply, 0);
            }
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
