/*
 * Base for the BLE services: it holds the SDK client and context for subclasses and remembers
 * whether start has succeeded, so ensureStarted calls start until it returns true.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import br.com.briverio.ekeyclient.EKeyManager;

import ekey.app.Switchable;

import java.util.ArrayList;
import java.util.List;

public abstract class BleServiceBase implements Switchable {
    private List devices = new ArrayList();
    private EKeyManager client;
    private Context context;
    private boolean started = false;

    public BleServiceBase(Context ctx, EKeyManager sdkClient) {
        this.client = sdkClient;
        this.context = ctx;
    }

    protected EKeyManager getClient() {
        return this.client;
    }

    protected Context getContext() {
        return this.context;
    }

    public abstract BluetoothDevice getRemoteDevice(String address);

    public abstract boolean start();

    public abstract void stop();

    @Override
    public void setState(int ch) {
    }

    /**
     * Only a successful start is remembered: if start returns false, the next call tries again.
     */
    public boolean ensureStarted() {
        if (!started) {
            started = this.start();
        }
        return started;
    }
}
