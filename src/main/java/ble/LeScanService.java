/*
 * Turns BLE scan hits into device updates. Hits from the legacy adapter callback built here, and
 * from subclasses, go through onDeviceFound. That method stops scanning, accepts at most one hit
 * per address every 15 seconds, and attaches a new BleEkeyDevice to the KeyDevice the SDK client
 * returns for the advertised SID. Subclasses supply how scanning stops.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import br.com.briverio.ekeyclient.EKeyManager;

import ekey.device.KeyDevice;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls onDeviceFound when a device is found during BLE scanning.
 */
public abstract class LeScanService extends BleServiceBase {
    /**
     * Static, so the 15-second window per address is shared by all scan services; keys are device
     * addresses and values the time of the last accepted hit in milliseconds.
     */
    private static Map lastScanTimes = new ConcurrentHashMap();
    private BluetoothAdapter adapter;
    private BluetoothAdapter.LeScanCallback leScanCallback;

    public LeScanService(Context ctx, EKeyManager sdkClient) {
        super(ctx, sdkClient);
        // The legacy callback has no SID or power level, so it passes -1 for both.
        this.leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice scanResult, int rssi, byte[] scanRecord) {
                Log.i("BLEService18", scanResult.toString());
                LeScanService.this.onDeviceFound(scanResult, rssi, -1, -1, scanRecord);
            }
        };
    }

    @Override
    public BluetoothDevice getRemoteDevice(String address) {
        BluetoothDevice device;

        if(this.getAdapter() != null) {
            // BluetoothAdapter.getRemoteDevice accepts only upper-case hex addresses, hence the
            // conversion; without an adapter the result is null.
            device = this.getAdapter().getRemoteDevice(address.toUpperCase(Locale.US));
        } else {
            device = null;
        }

        return device;
    }

    @Override
    public void stop() {
        BluetoothAdapter adapter;
        adapter = this.getAdapter();
        if(adapter != null) {
            adapter.isEnabled();
        }

    }

    /**
     * Looked up once through the Bluetooth system service and cached for later calls.
     */
    protected BluetoothAdapter getAdapter() {
        if (this.adapter == null) {
            BluetoothManager manager = (BluetoothManager) this.getContext().getSystemService("bluetooth");
            this.adapter = manager.getAdapter();
        }

        return this.adapter;
    }

    protected abstract void stopScanning();

    /**
     * Each hit stops the current scan first. A hit for an address accepted less than 15000 ms ago
     * is dropped: if an address is accepted at t=0, a hit at t=10 s is dropped and one at t=20 s
     * is accepted. Only accepted hits update the stored time, so dropped ones do not extend the
     * window.
     */
    public synchronized void onDeviceFound(BluetoothDevice device, int rssi, int sid, int powerLevel, byte[] eir) {
        Log.i("BLEService18", "BLE - SID:"+sid+", RSSI: " + rssi + ", Power Level: " + powerLevel);
        stopScanning();

        Long scanHash = (Long) lastScanTimes.get(device.getAddress());
        Long nowMillis = new Date().getTime();

        if (scanHash != null && (nowMillis - scanHash) < 15000l) {                  // esperamos 15 segundos antes de atualizar novamente.            
            return;
        }

        // The time is stored before the device lookup, so a lookup that throws still blocks that
        // address for 15 seconds.
        lastScanTimes.put(device.getAddress(), nowMillis);

        try {
            KeyDevice dev = this.getClient().getDevice(sid);
            BleEkeyDevice bleDevice = new BleEkeyDevice(dev, device, getContext());

            bleDevice.setBluetoothDevice(device);
            bleDevice.setSignal(rssi, powerLevel);

            // Hands the new interface, with its signal set, to the KeyDevice; any exception from
            // the lookup or here is printed and the hit is lost.
            dev.updateInterface(bleDevice);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
