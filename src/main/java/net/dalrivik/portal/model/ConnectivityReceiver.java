package net.dalrivik.portal.model;

import android.content.Context;
import android.content.Intent;

import com.growthpush.handler.BaseReceiveHandler;

public class ConnectivityReceiver extends BaseReceiveHandler {
    public ConnectivityReceiver() {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    public ConnectivityReceiver(BaseReceiveHandler.Callback listener) {
        // Runs the no-argument constructor before the listener is passed to setCallback.
        this();
        setCallback(listener);
    }

}
