/*
 * Callback for a KeyDevice whose data or interfaces changed.
 */
package ekey.device;

public interface DeviceListener {
    void onDeviceUpdated(KeyDevice keydevice);
}
