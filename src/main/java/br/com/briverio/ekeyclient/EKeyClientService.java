package br.com.briverio.ekeyclient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.model.DataSourceHolder;

import ble.LollipopScanService;

import ekey.app.InternetChannel;
import ekey.device.DeviceListener;
import ekey.device.KeyDevice;

import wifi.p2p.WifiDirectService;
import wifi.p2p.WifiEkeyDevice;

/**
 * Started and bound service that owns the key devices: the manager, the BLE scanner, the Wi-Fi
 * Direct discovery and the internet preload. Screens send it their activity level and the intents
 * they receive through the static calls, which start it, so they can be made from any thread.
 */
public class EKeyClientService extends Service {
    private static final String EXTRA_ACTIVITY_LEVEL = "activity_level";
    private static final String EXTRA_FORWARDED_INTENT = "forwarded_intent";
    private static final String EXTRA_SCREEN = "screen";

    private final IBinder binder = new LocalBinder();
    private EKeyManager manager;
    private LollipopScanService bleScanner;
    private WifiDirectScanner wifiDirect;
    /** The screens whose last level was 0 or more. */
    private final Set<Integer> screens = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * While a screen is in front, the scan is asked for again every 15 s: the scan stops at each
     * sighting, and LollipopScanService.setScanning restarts a stopped scan, or one older than 20 s.
     */
    private final Runnable scanRequest = new Runnable() {
        @Override
        public void run() {
            bleScanner.requestScan();
            handler.postDelayed(this, 15000);
        }
    };

    public class LocalBinder extends Binder {
        public EKeyClientService getService() {
            return EKeyClientService.this;
        }
    }

    /**
     * Wi-Fi Direct discovery: each peer found is connected, and each sid its group owner reports
     * gets a Wi-Fi Direct channel to that owner.
     */
    private class WifiDirectScanner extends WifiDirectService {
        WifiDirectScanner(Context context) {
            super(context, 0);
        }

        void discover() {
            startDiscovery();
        }

        @Override
        public void onDeviceFound(WifiP2pDevice device) {
            connect(device);
        }

        @Override
        protected void onSidFound(int sid, String host, int extended) {
            KeyDevice device = manager.getDevice(sid);
            device.updateInterface(new WifiEkeyDevice(getContext(), KeyDevice.InterfaceType.WIFI_DIRECT, device, host, 50001, 0));
        }
    }

    /**
     * 0 while a screen is in front, -50 once it stops. Scanning and Wi-Fi Direct stop only once no
     * screen is in front: a screen coming to front sends its 0 before the one it covers stops.
     */
    public static void sendActivityLevel(Context context, int level) {
        Intent intent = new Intent(context, EKeyClientService.class);
        intent.putExtra(EXTRA_ACTIVITY_LEVEL, level);
        intent.putExtra(EXTRA_SCREEN, System.identityHashCode(context));
        context.startService(intent);
    }

    /**
     * A device link in the intent's data ("sid=..&cuuid=..") brings that device over the internet.
     */
    public static void forwardIntent(Context context, Intent intent) {
        Intent service = new Intent(context, EKeyClientService.class);
        service.putExtra(EXTRA_FORWARDED_INTENT, intent);
        context.startService(service);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        manager = new EKeyManager(this);
        manager.reload();
        bleScanner = new LollipopScanService(this, manager);
        wifiDirect = new WifiDirectScanner(this);
        InternetChannel.startDelayedPreload(this, DataSourceHolder.getInstance(this), manager);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.hasExtra(EXTRA_ACTIVITY_LEVEL)) {
                int level = intent.getIntExtra(EXTRA_ACTIVITY_LEVEL, 0);
                if (level >= 0) {
                    screens.add(intent.getIntExtra(EXTRA_SCREEN, 0));
                    bleScanner.ensureStarted();
                    handler.removeCallbacks(scanRequest);
                    scanRequest.run();
                    // Discovery needs the location permission that ensureStarted checks.
                    if (wifiDirect.ensureStarted())
                        wifiDirect.discover();
                } else {
                    screens.remove(intent.getIntExtra(EXTRA_SCREEN, 0));
                    if (screens.isEmpty()) {
                        handler.removeCallbacks(scanRequest);
                        bleScanner.setState(level);
                        wifiDirect.stop();
                    }
                }
            }
            Intent forwarded = intent.getParcelableExtra(EXTRA_FORWARDED_INTENT);
            String code = forwarded == null ? null : forwarded.getDataString();
            if (code != null && KeyDevice.parseSid(code) > 0) {
                InternetChannel.syncDeviceStatus(this, manager, code);
            }
            if (intent.getBooleanExtra("settings_updated", false)) {
                manager.reload();
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(scanRequest);
        bleScanner.stop();
        wifiDirect.stop();
        super.onDestroy();
    }

    public EKeyManager getManager() {
        return manager;
    }

    public void addListener(DeviceListener listener) {
        manager.addListener(listener);
    }

    public List<KeyDevice> getDevices() {
        return manager.getDevices();
    }
}
