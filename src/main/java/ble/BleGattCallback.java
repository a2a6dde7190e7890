/*
 * Receives GATT callbacks for one lock device and drives its setup. A successful service discovery
 * is handed to a BleHandler on its own worker thread, which stores the services and queues the
 * characteristic reads still needed. Reads are paced one at a time: pendingReads holds the rest,
 * and each onCharacteristicRead starts the next one. Each value is stored into the shared
 * KeyDevice through dispatchCharacteristic, and the BleEkeyDevice is marked AVALIABE when the
 * queue is empty. Commands go out through writeChunked, which needs setActionCharacteristic to
 * have run first, and connection changes are mapped onto the device's connection status.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import ekey.device.BleProtocol;
import ekey.device.BleUtils;
import ekey.device.CommandResponse;
import ekey.device.CommunicationInterface;
import ekey.device.KeyDevice;
import ekey.device.ResultCodes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BleGattCallback extends BluetoothGattCallback implements Handler.Callback{
    private BleEkeyDevice bleDevice;
    /**
     * Runs on the BLE-Worker thread; messages posted to it are handled by BleHandler, so service
     * setup runs off the thread that delivers GATT callbacks.
     */
    private BleHandler handler;
    /**
     * Target of writeChunked; it stays null until BleHandler finds ACTION_UUID in the lock
     * service, and writeChunked uses it for every packet.
     */
    private BluetoothGattCharacteristic actionCharacteristic;
    /**
     * Non-null means the lock service was found, which is what isActive reports; a disconnect
     * resets it and condominioService to null so the next connection rediscovers services.
     */
    private BluetoothGattService portariaService;
    private BluetoothGattService condominioService;
    private KeyDevice deviceState;
    /**
     * FIFO of characteristics waiting to be read: queueCharacteristicRead appends to it and
     * onCharacteristicRead removes from the front.
     */
    private List pendingReads = new ArrayList();
    /**
     * Payload bytes per written packet; with the two header bytes, each write carries at most 20
     * bytes.
     */
    private static int CHUNK_SIZE = 18;
    /**
     * Start time of the read currently in flight, or null once its callback has arrived.
     */
    private Date readTimestamp;

    /**
     * Starts a dedicated HandlerThread for each callback instance; its looper runs until
     * disconnectGatt quits it.
     */
    public BleGattCallback(Context ctx, BleEkeyDevice device, KeyDevice deviceState){
        this.bleDevice = device;
        this.deviceState = deviceState;

        HandlerThread chore = new HandlerThread("BLE-Worker");
        chore.start();
        handler = new BleHandler(chore.getLooper(), this, device, deviceState);
    }

    private boolean isReadRecent(){
        // True only while a read started less than 5000 ms ago is still unanswered. A read older
        // than that no longer holds back new ones: a read issued at t=0 with no reply lets a new
        // read go straight out at t=6 s.
        boolean result = readTimestamp != null && (new Date()).getTime() - readTimestamp.getTime() < 5000;  // 5 segundos são considerados recentes..
        return result;
    }

    private void disconnectGatt(BluetoothGatt gatt, String reason, int reasonCode){
        // close() follows disconnect(). After this, the BluetoothGatt object must not be used
        // again, and no callback reaches this object, so its worker thread ends too.
        gatt.disconnect();
        gatt.close();
        handler.getLooper().quitSafely();
        return;
    }

    private void setReadTimestamp(boolean reading){
        this.readTimestamp = reading ? (new Date()) : null;
    }

    /**
     * Routes a read or written value to the KeyDevice setter chosen by its UUID, with text values
     * decoded from offset 0. An unknown UUID changes no field but still refreshes visibility and
     * the touch below.
     */
    private void dispatchCharacteristic(BluetoothDevice device, BluetoothGattCharacteristic charac) {
        UUID characUuid = charac.getUuid();

        if (characUuid.equals(BleProtocol.CONDOMINIO_ID_UUID)) {
            deviceState.setCondominioId(charac.getStringValue(0));
        } else if (characUuid.equals(BleProtocol.CONDOMINIO_NAME_UUID)) {
            deviceState.setCondominioName(charac.getStringValue(0));
        } else if (characUuid.equals(BleProtocol.DEVICE_NAME_UUID)) {
            deviceState.setName(charac.getStringValue(0));
        } else if (characUuid.equals(BleProtocol.SESSION_SID_UUID)) {
            // The SID is read as an unsigned 32-bit value at offset 0; getIntValue gives null when
            // fewer than four bytes are present, and then the stored SID is kept.
            Integer sid = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            if (sid != null) {
                deviceState.setSessionSid(sid);
            }
        } else if (characUuid.equals(BleProtocol.EQUIPMENT_ID_UUID)) {
            deviceState.setCuuid(charac.getStringValue(0));
        } else if (characUuid.equals(BleProtocol.DEVICE_INFO_UUID)) {
            deviceState.setAddress(charac.getStringValue(0));
        } else if (characUuid.equals(BleProtocol.PRIORITY_UUID)) {
            byte b[] = charac.getValue();
            deviceState.setPriority(BleUtils.toInt(b));
        } else if (characUuid.equals(BleProtocol.ACTION_LIST_UUID)) {
            deviceState.setActionsFromText(charac.getStringValue(0));
        } else if (characUuid.equals(BleProtocol.ACTION_RESPONSE_UUID)) {
            byte data[] = charac.getValue();
            // An empty ACTION_RESPONSE value is ignored, so only a non-empty reply replaces the
            // device's response.
            if (data.length > 0) {
                this.bleDevice.setResponse(CommandResponse.parse(charac.getStringValue(0)));
            }
        }

        // Visibility follows readiness after every update, so the device becomes visible as soon
        // as the value that completes it arrives.
        deviceState.setVisible(deviceState.isReady());
        deviceState.touch();

        Log.w("BLEGattCallback", "DEVICE: " + deviceState.isReady() + " => " + deviceState.toString());
    }

    public BluetoothGattService getPortariaService(){
        return portariaService;
    }

    public boolean isActive(){
        Log.i("BLEGattCallback", "isActive: " + (portariaService != null));
        return portariaService != null;
    }

    /**
     * Synchronized, so two callers of this method cannot both see no read in flight and issue
     * reads together. A characteristic missing from the service is skipped without queueing.
     * Otherwise the read goes out at once when none is recent; if one is in flight, or the stack
     * refuses the read, it waits in pendingReads for onCharacteristicRead to issue it.
     */
    public synchronized void queueCharacteristicRead(BluetoothGatt gatt, BluetoothGattService service, UUID characUuid){
        BluetoothGattCharacteristic ch = service.getCharacteristic(characUuid);
        if (ch == null) {
            Log.i("BLEGattCallback", "characUuid NOT FOUND: " + characUuid.toString());
            return;
        }

        if (isReadRecent()) {
            this.pendingReads.add(ch);
        }
        else {
            if (gatt.readCharacteristic(ch)) {
                setReadTimestamp(true);
            }
            else {
                this.pendingReads.add(ch);
            }
        }
    }

    public void setActionCharacteristic(BluetoothGattCharacteristic actionCharacteristic){
        this.actionCharacteristic = actionCharacteristic;
    }

    public void setCondominioService(BluetoothGattService service){
        this.condominioService = service;
    }

    public void setPortariaService(BluetoothGattService portariaService) {
        this.portariaService = portariaService;
    }

    /**
     * Splits cmdContent into packets of up to CHUNK_SIZE bytes, each prefixed by its 1-based
     * number and the packet total, and writes them in order. Returns an error response at the
     * first write the stack refuses, else null. For 40 bytes: 40/18 = 2 remainder 4, so 3 packets
     * of 18, 18 and 4 payload bytes, sent as [1,3,...], [2,3,...], [3,3,...]. Empty content yields
     * zero packets and writes nothing.
     */
    public CommandResponse writeChunked(BluetoothGatt gatt, byte[] cmdContent){
        final int packets = (cmdContent.length / CHUNK_SIZE) + (cmdContent.length % CHUNK_SIZE > 0 ? 1 : 0);// total number of packets
        int packetNum = 0; // packet number


        while (packetNum < packets) {
            // The last packet takes only what remains: for 40 bytes and packetNum 2 this is
            // min(18, 40 - 36) = 4.
            final int len = Math.min(CHUNK_SIZE, cmdContent.length - packetNum * CHUNK_SIZE);
            byte value[] = new byte[len + 2];

            value[0] = (byte)(packetNum + 1);
            value[1] = (byte) packets;
            for (int i = 0; i < len; i++) {
                value[i + 2] = cmdContent[packetNum * CHUNK_SIZE + i];
            }

            this.actionCharacteristic.setValue(value);
            if (gatt.writeCharacteristic(this.actionCharacteristic)) {
                Log.i("BLEGattCallback", "writeCharacteristic: TRUE (" + packetNum + " / " + packets + ")");
            }
            else {
                Log.i("BLEGattCallback", "writeCharacteristic: FALSE");
                return new CommandResponse(false, ResultCodes.CODE_GENERAL_ERROR, ResultCodes.CODE_GENERAL_ERROR);
            }
            packetNum++;
            // Spaces consecutive writes by 250 ms on the calling thread; an interrupt is only
            // printed and the loop goes on.
            try { Thread.sleep(250); }catch(InterruptedException ex) { ex.printStackTrace(); }
        }
        return null;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.d("BLEGattCallback", "onCharacteristicChanged: " + characteristic.getUuid().toString() + " :: " + characteristic.getStringValue(0));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Clearing the timestamp first marks that no read is in flight, whatever the status.
        this.setReadTimestamp(false);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(BleProtocol.ACTION_RESPONSE_UUID)){
                byte data[] = characteristic.getValue();
                if (data.length > 0) {
                    this.bleDevice.setResponse(CommandResponse.parse(characteristic.getStringValue(0)));
                }
            }

            dispatchCharacteristic(gatt.getDevice(), characteristic);
            Log.i("BLEGattCallback", "onCharacteristicRead BluetoothGatt.GATT_SUCCESS: " + characteristic.getUuid().toString() + " :: " + characteristic.getStringValue(0) + " / " + gatt.getDevice().getAddress());
        } else {
            // On failure nothing is stored in the device; the value, if any, is only logged.
            String message = null;
            if (characteristic != null) {
                if (characteristic.getValue() != null) {
                    message = "onCharacteristicRead " + status + ": " + characteristic.getUuid().toString() + " :: " + new String(characteristic.getValue());
                }
                else {
                    message = "onCharacteristicRead " + status + ": " + characteristic.getUuid().toString() + " :: *NULL*";
                }
            }
            else {
                message = "onCharacteristicRead " + status + ": NULL";
            }
            Log.d("BLEGattCallback", message);
        }

        // Each callback, including a failed one, issues the next queued read, so one error does
        // not stall the chain; a read the stack refuses counts as a failed one. An empty queue
        // means every queued read has been answered, and the device is reported AVALIABE.
        if (this.pendingReads.size() > 0) {
            BluetoothGattCharacteristic nextRead = (BluetoothGattCharacteristic)this.pendingReads.remove(0);
            
            if (gatt != null && nextRead != null) {
                if (gatt.readCharacteristic(nextRead)) {
                    setReadTimestamp(true);
                }
                else {
                    // A refused read is turned into a failed callback, which in turn takes the
                    // next entry, so a run of refusals drains the queue recursively and ends in
                    // the AVALIABE branch.
                    onCharacteristicRead(gatt, nextRead, BluetoothGatt.GATT_FAILURE);
                }
            }
        }
        else {
            // Entrando aqui, ja configuramos o dispositivo..
            this.bleDevice.setState(CommunicationInterface.ConnectionStatus.AVALIABE);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // A written characteristic goes through the same routing as a read, which also refreshes
        // visibility and the device's touch.
        dispatchCharacteristic(gatt.getDevice(), characteristic);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        Log.w("BLEGattCallback", "onConnectionStateChange (" + (this.deviceState == null ? "NULL" : this.deviceState.getSid()) + ") " + BleUtils.gattStatusName(status) + " -> " + BleUtils.connectionStateName(newState));

        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                // Discovery runs only while a service is still unknown; with both services stored,
                // a reconnect leaves the status unchanged.
                if (this.portariaService == null || this.condominioService == null) {
                    gatt.discoverServices();
                    this.bleDevice.setState(CommunicationInterface.ConnectionStatus.SEARCHING);
                }
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
            case BluetoothProfile.STATE_DISCONNECTING:
                // Clearing both services makes isActive false and forces discovery on the next
                // STATE_CONNECTED.
                this.portariaService = null;
                this.condominioService = null;
                this.bleDevice.setState(CommunicationInterface.ConnectionStatus.DISCONNECTED);
                break;
            // Any other state, such as STATE_CONNECTING, reports UNKNOWN.
            default:
                this.bleDevice.setState(CommunicationInterface.ConnectionStatus.UNKNOWN);
                break;
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d("BLEGattCallback","onDescriptorRead: " + new String(descriptor.getValue()));
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i("BLEGattCallback", "onServicesDiscovered: " + gatt.getDevice().getAddress() + ", status: " + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Message 12 makes BleHandler run setupServices with this gatt on the worker thread.
            handler.obtainMessage(12, gatt).sendToTarget();
        }
        else {
            // A failed discovery disconnects, closes the gatt and stops the worker thread, so this
            // callback is finished for that connection.
            disconnectGatt(gatt, "onServicesDiscovered", status);
        }
    }
}
