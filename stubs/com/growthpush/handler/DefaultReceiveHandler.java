// Stand-in for com.growthpush.handler.DefaultReceiveHandler (Growth Push SDK): a
// BaseReceiveHandler made with its callback, as PortalApplication and PushSettingActivity create it.
package com.growthpush.handler;

public class DefaultReceiveHandler extends BaseReceiveHandler {
    public DefaultReceiveHandler(Callback callback) {
        setCallback(callback);
    }
}
