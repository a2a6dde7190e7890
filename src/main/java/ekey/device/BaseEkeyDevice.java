package ekey.device;

import android.bluetooth.BluetoothDevice;

import java.util.Map;

/**
 * Base of the Bluetooth interface of a KeyDevice. The subclass opens the link (connect), tells
 * whether it is usable (isConnectable) and exchanges one command (transceive); this class maps
 * them onto CommunicationInterface. The BluetoothDevice is held apart from getDevice, which is the
 * owning KeyDevice.
 */
public abstract class BaseEkeyDevice extends CommunicationInterface {
    private BluetoothDevice bluetoothDevice;
    private int rssi;
    private int powerLevel;

    public BaseEkeyDevice(KeyDevice keyDevice, BluetoothDevice bluetoothDevice) {
        super(keyDevice, KeyDevice.InterfaceType.BLUETOOTH);
        this.bluetoothDevice = bluetoothDevice;
    }

    public KeyDevice getKeyDevice() {
        return getDevice();
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * The signal of the last sighting: rssi in dBm and the advertised power level.
     */
    public void setSignal(int rssi, int powerLevel) {
        this.rssi = rssi;
        this.powerLevel = powerLevel;
    }

    public void setState(ConnectionStatus state) {
        setStatus(state);
    }

    public abstract boolean isConnectable();

    public abstract CommandResponse transceive(String opCode, Map data, int sessionId, long timeout);

    public abstract void connect();

    @Override
    public String getDisplayText(int size) {
        return size <= 2 ? "BT"
                         : (size <= 4 ? "BLE"
                                      : "Bluetooth");
    }

    @Override
    public boolean isConnected() {
        return isConnectable();
    }

    @Override
    public void prepare() {
        connect();
    }

    @Override
    public CommandResponse sendCommand(String command, Map data, int sessionId, long timeout) {
        return transceive(command, data, sessionId, timeout);
    }
}
