/*
 * Scans with the android.bluetooth.le scanner for advertisements that carry the root or lock
 * service UUID. start gets the scanner and begins a scan. For each result the session SID is
 * pulled from the service data and the result is passed to onDeviceFound, which stops scanning, so
 * later scans start through requestScan. setScanning keeps a single scan callback, restarts a
 * running scan at most once per 20 seconds, and does nothing without the needed permissions.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import br.com.briverio.ekeyclient.EKeyManager;

import ekey.device.BleProtocol;
import ekey.device.BleUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LollipopScanService extends LeScanService {

    /**
     * Static and shared by all instances; the static block fills it with two filters, and a result
     * matching either one is delivered.
     */
    private static List scanFilters = new ArrayList();
    private final ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    /**
     * Time of the last scan start in milliseconds; it is compared only while a scan callback
     * exists.
     */
    private long lastScanStart;

    public LollipopScanService(Context ctx, EKeyManager sdkClient) {
        super(ctx, sdkClient);
        this.scanCallback = null;
    }

    /**
     * Created lazily; since stopping a scan sets the field to null, each new scan gets a fresh
     * callback instance.
     */
    private ScanCallback getScanCallback() {
         if(this.scanCallback == null) {
            this.scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List results) {
                    Log.i("BLEService21", "onBatchScanResults:" + results.size());

                    Iterator iterator = results.iterator();

                    while(iterator.hasNext()) {
                        ScanResult r = (ScanResult)iterator.next();
                        // Batched results go through the same path as single ones, with
                        // callbackType -1.
                        this.onScanResult(-1, r);
                    }

                }

                @Override
                public void onScanFailed(int errorCode) {
                    StringBuilder errorString = new StringBuilder();
                    switch(errorCode) {
                        case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                            errorString.append("onScanFailed - Error Code: SCAN_FAILED_ALREADY_STARTED (");
                            errorString.append(errorCode);
                            errorString.append(")");
                            break;
                        case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                            errorString.append("onScanFailed - Error Code: SCAN_FAILED_APPLICATION_REGISTRATION_FAILED (");
                            errorString.append(errorCode);
                            errorString.append(")");
                            break;
                        case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                            errorString.append("onScanFailed - Error Code: SCAN_FAILED_INTERNAL_ERROR (");
                            errorString.append(errorCode);
                            errorString.append(")");
                            break;
                        case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                            errorString.append("onScanFailed - Error Code: SCAN_FAILED_FEATURE_UNSUPPORTED (");
                            errorString.append(errorCode);
                            errorString.append(")");
                            break;
                        default:
                            errorString.append("onScanFailed - Error Code: ");
                            errorString.append(errorCode);
                    }
                    Log.e("BLEService21", errorString.toString());
                    // Stopping after a failure clears the stored callback, so the next request
                    // starts afresh instead of being throttled.
                    LollipopScanService.this.stopScanning();
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Log.i("BLEService21", "onScanResult:result = " + result.toString());
                    BluetoothDevice device = result.getDevice();
                    ParcelUuid parcelUuid = new ParcelUuid(BleProtocol.ROOT_UUID);
                    int rssi = result.getRssi();
                    byte[] adv = null;
                    ScanResult sresult = result;
                    int sid = 0;
                    // Without a scan record, sid stays 0 and adv null. Otherwise the SID comes
                    // from service data under SESSION_SID_UUID; if that is absent and the root
                    // UUID is advertised, the first non-null service data value of any key is
                    // used.
                    if(result.getScanRecord() != null) {
                        adv = sresult.getScanRecord().getServiceData(new ParcelUuid(BleProtocol.SESSION_SID_UUID));

                        if(adv == null && sresult.getScanRecord().getServiceUuids() != null && sresult.getScanRecord().getServiceUuids().contains(parcelUuid)) {
                            Set entries = sresult.getScanRecord().getServiceData().entrySet();

                            Iterator iterator = entries.iterator();

                            while (iterator.hasNext()) {
                                Map.Entry entry = (Map.Entry) iterator.next();
                                adv = (byte[]) entry.getValue();
                                if (adv != null) {
                                    break;
                                }
                            }
                        }

                        sid = BleUtils.toInt(adv);
                        Log.i("BLEService21", "SID BLE: " + sid);
                        // adv is then reused for the whole raw scan record, which onDeviceFound
                        // receives as its last argument; the power level passed is always 0.
                        adv = sresult.getScanRecord().getBytes();
                    }

                    LollipopScanService.this.onDeviceFound(device, rssi, sid, 0, adv);
                }
            };
        }

        return this.scanCallback;
    }

    private void setScanning(boolean enabled) {
        if(enabled) {
            // Without permissions nothing starts and no state changes.
            if(!BlePermissions.hasPermissions(this.getContext())) {
                return;
            }

            long nowMillis = (new Date()).getTime();

            if(this.scanCallback != null) {

                // A running scan younger than 20000 ms is left alone: for a scan started at t=0, a
                // request at t=15 s returns, and one at t=25 s stops and restarts it.
                if((nowMillis - this.lastScanStart) <= 20000l) {        // 20 segundos
                    return;
                }

                try {
                    // Errors from stopping the old scan are ignored so the restart goes ahead.
                    this.scanner.stopScan(this.scanCallback);
                } catch (Exception ignored) {
                }
                this.scanCallback = null;
            }

            // The start time is recorded even when scanner is null; then no callback is created,
            // so the next request is not throttled.
            this.lastScanStart = nowMillis;

            if(this.scanner != null) {
                this.scanner.startScan(scanFilters, scanSettings, this.getScanCallback());
            }
        } else if(this.scanner != null && this.scanCallback != null) {
            this.scanner.stopScan(this.scanCallback);
            // Pending batched results are flushed to the callback before it is dropped.
            this.scanner.flushPendingScanResults(this.scanCallback);
            this.scanCallback = null;
        }

    }

    @Override
    public void setState(int level) {
        // A negative activity level: no screen is in front.
        if (level < 0) {
            this.stopScanning();
        }
    }

    @Override
    public boolean requestScan() {
        this.setScanning(true);
        return true;
    }

    @Override
    public boolean start() {
        // Fails without LE hardware or with Bluetooth off; this result is what ensureStarted
        // remembers.
        if (!this.getContext().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            return false;
        } else {
            BluetoothAdapter adapter = this.getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                return false;
            }

            this.scanner = adapter.getBluetoothLeScanner();
            this.setScanning(true);
            return true;
        }
    }

    @Override
    public void stop() {
        // stopScanning must run before scanner is nulled, since stopping needs the scanner.
        this.stopScanning();
        super.stop();
        this.scanner = null;
    }

    @Override
    protected void stopScanning() {
        this.setScanning(false);
    }

    static {
        // Two service-UUID filters, root and lock, so only advertisements of either service reach
        // the callback.
        android.bluetooth.le.ScanFilter rootFilter = (new android.bluetooth.le.ScanFilter.Builder()).setServiceUuid(new ParcelUuid(BleProtocol.ROOT_UUID)).build();
        android.bluetooth.le.ScanFilter lockFilter = (new android.bluetooth.le.ScanFilter.Builder()).setServiceUuid(new ParcelUuid(BleProtocol.LOCK_UUID)).build();

        scanFilters.add(rootFilter);
        scanFilters.add(lockFilter);
    }
}
