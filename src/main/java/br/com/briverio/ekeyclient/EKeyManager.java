package br.com.briverio.ekeyclient;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.model.AccessDataSource;
import app.model.DataSourceHolder;
import app.model.Gate;
import app.model.NetworkDevice;

import ekey.app.KeyboardChannel;
import ekey.device.DeviceListener;
import ekey.device.KeyDevice;

import wifi.p2p.WifiEkeyDevice;

/**
 * Registry of the key devices by sid. A device is created on its first request, never null, and
 * set up from the stored gate of its sid: connection mode, keypad channel, and the intranet
 * channel at the host of the gate's "intranet" connection settings. Listeners are held weakly,
 * as the devices hold them, and are given to every device, present and later.
 */
public class EKeyManager {
    private Context context;
    private Map devices = new TreeMap();
    private List listeners = new ArrayList();

    public EKeyManager(Context context) {
        this.context = context;
    }

    private AccessDataSource getStore() {
        return DataSourceHolder.getInstance(context);
    }

    public synchronized KeyDevice getDevice(int sid) {
        KeyDevice device = (KeyDevice) devices.get(sid);
        if (device == null) {
            device = new KeyDevice(context, sid);
            for (Object ref : listeners) {
                DeviceListener listener = (DeviceListener) ((WeakReference) ref).get();
                if (listener != null)
                    device.addListener(listener);
            }
            devices.put(sid, device);
            setupDevice(device);
        }
        return device;
    }

    /**
     * A sid without a stored gate leaves the device as it is: the scanners and the internet status
     * fill it.
     */
    private void setupDevice(KeyDevice device) {
        Gate gate = getStore().findGateBySid(device.getSid());
        if (gate == null)
            return;
        device.updateFromConfig(gate);
        device.setConnectionMode(KeyDevice.AccessMode.parseMode(gate.getOperationMode()));
        device.updateInterface(new KeyboardChannel(device));
        String host = gate.findSetting("intranet", "host");
        if (host != null) {
            String port = gate.findSetting("intranet", "porta");
            device.updateInterface(new WifiEkeyDevice(context, KeyDevice.InterfaceType.INTRANET, device, host,
                    port == null ? 0 : Integer.parseInt(port), 0));
        }
    }

    /**
     * Sets the known devices up again from their stored gates, and creates the devices of the
     * stored gates: one per linked device, or the gate itself when it has none.
     */
    public void reload() {
        for (KeyDevice device : getDevices())
            setupDevice(device);
        for (Object item : getStore().loadAllGates()) {
            Gate gate = (Gate) item;
            List children = gate.getChildren();
            if (children.isEmpty())
                getDevice(gate.getSid());
            for (Object child : children)
                getDevice(((NetworkDevice) child).getSid());
        }
    }

    public synchronized List<KeyDevice> getDevices() {
        return new ArrayList<KeyDevice>(devices.values());
    }

    public synchronized void addListener(DeviceListener listener) {
        listeners.add(new WeakReference(listener));
        for (Object device : devices.values())
            ((KeyDevice) device).addListener(listener);
    }
}
