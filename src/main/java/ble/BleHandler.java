/*
 * Runs on the BLE-Worker thread created by BleGattCallback and carries out the work posted to it,
 * chosen by message id. Its main job, after message 12 from onServicesDiscovered, is
 * setupServices. That method stores the root and lock services in the callback, queues reads only
 * for KeyDevice fields that are still empty, and stores the action characteristic that
 * writeChunked sends commands through. It sets the device BUSY once that characteristic is found,
 * and AVALIABE at once when the lock service is absent.
 */
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import ekey.device.BleProtocol;
import ekey.device.CommunicationInterface;
import ekey.device.KeyDevice;

import app.util.TextHelper;

public class BleHandler extends Handler{
    private BleEkeyDevice bleDevice;
    private KeyDevice deviceState;
    private String label;
    private BleGattCallback gattCallback;

    /**
     * Passing the callback as Handler.Callback means it sees each message first; it returns false,
     * so handleMessage below always runs.
     */
    public BleHandler(Looper looper, BleGattCallback callback, BleEkeyDevice bleDevice, KeyDevice device){
        super(looper, callback);
        
        this.bleDevice = bleDevice;
        this.deviceState = device;
        this.gattCallback = callback;
    }
    
    /**
     * Reads are queued in this order: condominio id, session SID, equipment id, condominio name,
     * device name, then the action list. The first may go out at once, and the rest follow as each
     * read completes. A null deviceState queues every read.
     */
    private void setupServices(BluetoothGatt gatt){
        BluetoothGattService service;
        BluetoothGattCharacteristic action;

            service = gatt.getService(BleProtocol.ROOT_UUID);
            if (service != null) {
                Log.d("BLEHandler", "BLE condominio encontrado.");
                this.gattCallback.setCondominioService(service);

                if (this.deviceState == null || TextHelper.isNullOrEmpty(this.deviceState.getCondominioId())){
                    this.gattCallback.queueCharacteristicRead(gatt, service, BleProtocol.CONDOMINIO_ID_UUID);
                }

                if (this.deviceState == null || this.deviceState.getSessionSid() <= 0){
                    this.gattCallback.queueCharacteristicRead(gatt, service, BleProtocol.SESSION_SID_UUID);
                }

                if (this.deviceState == null || TextHelper.isNullOrEmpty(this.deviceState.getCuuid())){
                    this.gattCallback.queueCharacteristicRead(gatt, service, BleProtocol.EQUIPMENT_ID_UUID);
                }

                if (this.deviceState == null || TextHelper.isNullOrEmpty(this.deviceState.getCondominioName())){
                    this.gattCallback.queueCharacteristicRead(gatt, service, BleProtocol.CONDOMINIO_NAME_UUID);
                }

                if (this.deviceState == null || TextHelper.isNullOrEmpty(this.deviceState.getName())){
                    this.gattCallback.queueCharacteristicRead(gatt, service, BleProtocol.DEVICE_NAME_UUID);
                }
            }

        service = gatt.getService(BleProtocol.LOCK_UUID);
        if (service != null){
            Log.d("BLEHandler", "BLE Portaria encontrada.");
            this.gattCallback.setPortariaService(service);

            // An empty action list triggers an ACTION_LIST_UUID read.
            if (this.deviceState == null || this.deviceState.getActions().size() < 1){
                this.gattCallback.queueCharacteristicRead(gatt, service, BleProtocol.ACTION_LIST_UUID);
            }

            action = service.getCharacteristic(BleProtocol.ACTION_UUID);

            // Without ACTION_UUID no action characteristic is stored and the state is left
            // unchanged.
            if (action == null){
                Log.d("BLEHandler","Action caracteristic NOT found.");
                return;
            }

            // WRITE_TYPE_DEFAULT asks the device to acknowledge each write.
            action.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            this.gattCallback.setActionCharacteristic(action);
            Log.d("BLEHandler", "Action caracteristic found.");
            // BUSY marks the device as being set up; onCharacteristicRead sets AVALIABE when the
            // read queue empties.
            this.bleDevice.setState(CommunicationInterface.ConnectionStatus.BUSY);
        }
        else {
            // Without the lock service the device is reported AVALIABE at once, even if
            // root-service reads were queued above.
            this.bleDevice.setState(CommunicationInterface.ConnectionStatus.AVALIABE);
        }
    }

    private void handleData(byte[] data) {
    }
    
    
    /**
     * Maps message ids to actions: 11 starts discovery, 12 sets up services, 13 hands the byte
     * array to handleData, and 14 and 15 only log. The object must be a BluetoothGatt for 11 and
     * 12 and a byte array for 13, or the cast throws. Unknown ids return false, which
     * handleMessage ignores.
     */
    private boolean dispatch(int id, Object instance){
        switch (id){
            case 15:
                Log.i("BLEHandler", "MSG_GATT_DISCONNECTED" + this.label);
                return true;
            case 14:
                Log.i("BLEHandler", "MSG_RECONNECT" + this.label);
                return true;
            case 11:
                ((BluetoothGatt)(instance)).discoverServices();
                return true;
            case 12:
                this.setupServices((BluetoothGatt)(instance));
                return true;
            case 13:
                this.handleData((byte[]) (instance));
                return true;
        }
        return false;
    }

    @Override
    public void handleMessage(Message msg) {
        this.dispatch(msg.what, msg.obj);
    }
}
