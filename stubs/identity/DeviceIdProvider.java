// Stand-in for the conversion (CAMP) SDK's install id source identity.DeviceIdProvider: a random
// UUID, made once per process (ConversionTracker stores it as "i4sa" in its LTV file).
package identity;

import java.util.UUID;

public final class DeviceIdProvider {
    private static String deviceId;

    public static synchronized String getDeviceId() {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }
}
