/*
 * Turns Wi-Fi P2P system broadcasts into requests on the manager, with the owning service as
 * listener. A peer change asks for the peer list, and a connection change that reports a connected
 * network asks for connection info. A state change is only logged, and a change to this device is
 * ignored.
 */
package wifi.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class WifiDirectBroadcastReceiver extends BroadcastReceiver {

    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    /**
     * Receives the peer list and connection info callbacks requested below.
     */
    private WifiDirectService owner;

    public WifiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, WifiDirectService owner) {
        super();
        this.p2pManager = manager;
        this.p2pChannel = channel;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if ("android.net.wifi.p2p.STATE_CHANGED".equals(action)) {
            // A missing extra gives -1, which is logged as disabled, like any state other than
            // enabled.
            int state = intent.getIntExtra("wifi_p2p_state", -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                Log.i("WiFiDirectBroadcastRcv", "WIFI Enabled");
            } else {
                Log.w("WiFiDirectBroadcastRcv", "WIFI Disabled");
            }
            Log.d("WiFiDirectBroadcastRcv", "P2P state changed - " + state);
        } else if ("android.net.wifi.p2p.PEERS_CHANGED".equals(action)) {
            if (p2pManager != null) {
                // Without fine location permission the method returns before requesting peers and
                // before the log line below.
                if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                p2pManager.requestPeers(p2pChannel, this.owner);
            }
            Log.d("WiFiDirectBroadcastRcv", "P2P peers changed.");
        } else if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(action)) {
            if (p2pManager == null) {
                return;
            } else {
                NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
                // Connection info is requested only when the reported network is connected; a
                // disconnect does nothing here.
                if (networkInfo.isConnected()) {
                    Log.d("WiFiDirectBroadcastRcv", "WIFI_P2P_CONNECTION_CHANGED_ACTION.");
                    p2pManager.requestConnectionInfo(p2pChannel, this.owner);
                }
            }
        } else if ("android.net.wifi.p2p.THIS_DEVICE_CHANGED".equals(action)) {
            return;
        }
    }
}
