package net.dalrivik.portal.model;

import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends r1.d_2 {
    public ConnectivityReceiver() {
    }
    @Override
    public void a(Context context, Intent intent) {
        super.a(context, intent);
    }

    public ConnectivityReceiver(r1.d_2.a_2 listener) {
        // Runs the no-argument constructor before the listener is passed to k.
        this();
        k(listener);
    }

}
