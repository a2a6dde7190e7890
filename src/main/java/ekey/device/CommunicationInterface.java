/*
 * Base class for one transport to a KeyDevice: subclasses report connection, send commands and
 * update the status. Each status change goes first to the owning device, then to weakly held
 * listeners whose references are still set. The device's sendCommand groups interfaces by
 * getSendTier to decide when each one is started.
 */
package ekey.device;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class CommunicationInterface {
    private List listeners;
    private ConnectionStatus status;
    private KeyDevice.InterfaceType type;
    private KeyDevice device;

    public CommunicationInterface(KeyDevice device, KeyDevice.InterfaceType type) {
        listeners = new ArrayList();
        status = ConnectionStatus.UNKNOWN;
        this.type = type;
        this.device = device;
    }

    private void notifyStatusListeners() {
        if (getDevice() == null)
            return;
        getDevice().onInterfaceChanged(this);
        WeakReference ref;
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            ref = (WeakReference) i.next();
            if (ref.get() != null)
                ((InterfaceListener) ref.get()).onInterfaceChanged(this);
        }

    }

    public KeyDevice.InterfaceType getType() {
        return type;
    }

    protected KeyDevice getDevice() {
        return device;
    }

    /**
     * Tier 1 interfaces are started first by KeyDevice.sendCommand, tiers 2 and 3 a second apart;
     * a subclass returns 2 or 3 to be tried later.
     */
    public int getSendTier() {
        return 1;
    }

    public abstract String getDisplayText(int size);

    public ConnectionStatus getStatus() {
        return status;
    }

    public abstract boolean isConnected();

    public abstract CommandResponse sendCommand(String command, Map data, int sessionId, long timeout);

    /**
     * Notifies only on a real change, so setting the same status twice sends one update.
     */
    protected void setStatus(ConnectionStatus newStatus) {
        if (status != newStatus) {
            status = newStatus;
            Log.d("EKeyDeviceCommunicationInterface", "Status mudou: " + newStatus.name());
            notifyStatusListeners();
        }
    }

    /**
     * No-op by default; DeviceActionThread calls it up to three times while the interface is not
     * connected.
     */
    public void prepare() {
    }

    public enum ConnectionStatus {
        NOT_FOUND,
        UNKNOWN,
        DISABLED,
        DISCONNECTED,
        SEARCHING,
        AVALIABE,
        BUSY;

        private ConnectionStatus() {
        }
    }
}
