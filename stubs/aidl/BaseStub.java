// Stand-in for aidl.BaseStub, the AIDL helper base of a Binder service stub, which
// app.referrer.InstallReferrerService.Stub extends: a Binder that is its own IInterface.
package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class BaseStub extends Binder implements IInterface {
    public BaseStub() {
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
