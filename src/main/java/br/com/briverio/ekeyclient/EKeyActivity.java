/*
 * Starts and binds EKeyClientService in onCreate and unbinds it in onDestroy. Once connected, the
 * visible devices fill a DeviceListAdapter that is also registered as the manager's listener.
 * onStart and onStop report levels 0 and -50, so the service scans only while some screen is in
 * front. A scan result from ScannerActivity goes to InternetChannel.syncDeviceStatus with the
 * service's manager.
 */
package br.com.briverio.ekeyclient;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import br.com.briverio.condomino.R;
import br.com.briverio.scanner.ScannerActivity;

import ekey.app.DeviceListAdapter;
import ekey.app.InternetChannel;
import ekey.device.KeyDevice;

/**
 * The device list. It binds EKeyClientService, lists its visible devices and keeps the list
 * current as they change; a tap opens the device's actions. The QR button scans a device's code,
 * which brings that device over the internet.
 */
public class EKeyActivity extends Activity {
    /**
     * Matched in onActivityResult to recognise the scanner's result.
     */
    private static final int REQUEST_SCAN_DEVICE = 31;

    private EKeyClientService service;
    private DeviceListAdapter adapter;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((EKeyClientService.LocalBinder) binder).getService();
            List<KeyDevice> devices = new ArrayList<>();
            // Only devices visible at connection time are listed; later changes reach the list
            // through the adapter as a listener.
            for (KeyDevice device : service.getDevices()) {
                if (device.isVisible())
                    devices.add(device);
            }
            adapter = new DeviceListAdapter(EKeyActivity.this, devices);
            service.addListener(adapter);
            ((ListView) findViewById(R.id.ekey_device_list)).setAdapter(adapter);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With service null, onActivityResult drops scan results until the service connects
            // again.
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ekey);
        findViewById(R.id.ekey_qrcode_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EKeyActivity.this, ScannerActivity.class);
                intent.putExtra("format", "device");
                startActivityForResult(intent, REQUEST_SCAN_DEVICE);
            }
        });
        Intent intent = new Intent(this, EKeyClientService.class);
        // Started as well as bound, so the service keeps running after this screen unbinds.
        startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service keys levels by this activity's identity hash, so the 0 here and the -50 in
        // onStop pair up for the same screen.
        EKeyClientService.sendActivityLevel(this, 0);
    }

    @Override
    protected void onStop() {
        EKeyClientService.sendActivityLevel(this, -50);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanned text comes in the "scan_result" extra; with no bound service it is ignored.
        if (requestCode == REQUEST_SCAN_DEVICE && resultCode == RESULT_OK && service != null) {
            InternetChannel.syncDeviceStatus(this, service.getManager(), data.getStringExtra("scan_result"));
        }
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }
}
