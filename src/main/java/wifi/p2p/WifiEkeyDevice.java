package wifi.p2p;

import android.content.Context;

import ekey.device.KeyDevice;

/**
 * TCP channel to a key device at a known host: the gate's intranet address (INTRANET) or the owner
 * of a Wi-Fi Direct group (WIFI_DIRECT).
 */
public class WifiEkeyDevice extends WifiDeviceComm {

    public WifiEkeyDevice(Context context, KeyDevice.InterfaceType type, KeyDevice device, String host, int port, int portApp) {
        super(context, type, device, host, port, portApp);
    }

    @Override
    public String getDisplayText(int size) {
        if (getType() == KeyDevice.InterfaceType.WIFI_DIRECT) {
            return size <= 2 ? "WD" : (size <= 4 ? "WiFD" : "Wi-Fi Direct");
        }
        return size <= 2 ? "WF" : (size <= 4 ? "WiFi" : "Wi-Fi");
    }
}
