/*
 * Drives an e-key device over Bluetooth LE GATT. The constructor schedules getGatt on a timer
 * thread 500 ms later, which opens the GATT connection once BlePermissions allows it, and connect
 * waits for the shared BleGattCallback to report active. transceive encodes a command with
 * RequestEncoder and writes it in chunks through the callback. It then reads the response
 * characteristic and polls the response field until setResponse fills it or about five seconds
 * pass. The gatt and gattCallback fields are created once and reused, and connect clears gatt
 * after a failed connect so a later getGatt opens a new one.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import ekey.device.BaseEkeyDevice;
import ekey.device.BleProtocol;
import ekey.device.CommandResponse;
import ekey.device.CommunicationInterface.ConnectionStatus;
import ekey.device.KeyDevice;
import ekey.device.RequestEncoder;
import ekey.device.ResultCodes;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BleEkeyDevice extends BaseEkeyDevice {

    private Context context;
    private BluetoothDevice device;

    /**
     * Latest reply from the device. Only setResponse assigns it, and transceive clears it before
     * each command and polls it afterwards.
     */
    private CommandResponse response;

    private BleGattCallback gattCallback;
    /**
     * Cached connection. It is null until getGatt succeeds, and connect resets it to null when
     * gatt.connect() fails.
     */
    private BluetoothGatt gatt;


    public BleEkeyDevice(KeyDevice keyDevice, BluetoothDevice device, Context context){
        super(keyDevice, device);

        this.context = context;
        this.device = device;
        setState(ConnectionStatus.DISCONNECTED);

        // Opening GATT is deferred 500 ms onto the Timer's thread, so the constructor returns
        // without connecting. The connectGatt call made there starts the connection attempt.
        Timer t = new Timer();

        t.schedule(new TimerTask() {
            @Override
            public void run() {
                getGatt();
            }
        }, 500);

        Log.i("BluetoothLEEKeyDevice", "BluetoothLEEKeyDevice: " + device.getAddress() + ", ekeyDevice: " + (keyDevice == null ? "null" : keyDevice.getSid()));
    }

    /**
     * Disconnects, then closes. Each call has its own try, so an exception from disconnect still
     * lets close run. A null gatt does nothing.
     */
    private void closeGatt(BluetoothGatt gatt){
        if(gatt == null){
            return;
        }

        try {
            gatt.disconnect();
        } catch (Exception e){}

        try {
            gatt.close();
        } catch (Exception e){}
    }

    private CommandResponse getResponse(){
        return response;
    }

    /**
     * Creates the callback once and returns the same instance afterwards, so isConnectable,
     * transceive and connect all share one callback and its isActive state.
     */
    private BleGattCallback getGattCallback() {
        if(gattCallback != null){
            return gattCallback;
        }

        gattCallback = new BleGattCallback(context, this, getKeyDevice());
        return gattCallback;
    }

    @Override
    public boolean isConnectable() {
        return getGattCallback().isActive();
    }

    @Override
    public CommandResponse transceive(String opCode, Map data, int sessionId, long timeout) {
        setState(ConnectionStatus.BUSY);
        // A reply left from an earlier command must not answer this one.
        setResponse(null);

        try {
            if(!getGattCallback().isActive()){
                setState(ConnectionStatus.UNKNOWN);
                return null;
            }

            byte[] command = RequestEncoder.encode(getKeyDevice(), opCode, data, sessionId);

            // A non-null result from writeChunked is returned at once, and the response
            // characteristic is never read.
            CommandResponse res = getGattCallback().writeChunked(getGatt(), command);
            if(res != null){
                return res;
            }

            BluetoothGattCharacteristic responseCharacteristic = getGattCallback().getPortariaService().getCharacteristic(BleProtocol.ACTION_RESPONSE_UUID);
            // The reply arrives asynchronously after this read, so the loop below polls the
            // response field instead of using the call's return value.
            getGatt().readCharacteristic(responseCharacteristic);

            // Gives the first read 250 ms before polling starts, which makes the total wait about
            // 5250 ms.
            Thread.sleep(250);

            // Aguarda a resposta por até 5s, relendo a característica a cada segundo
            int timeoutMillis = 5000;
            final int sleepTime = 200;
            while(timeoutMillis > 0){
                if(getResponse() != null){
                    setState(ConnectionStatus.AVALIABE);
                    return getResponse();
                }

                Thread.sleep(sleepTime);
                timeoutMillis -= sleepTime;
                // The counter drops by 200 per pass, so a reread fires when it reaches 4000, 3000,
                // 2000, 1000 and 0, over 25 passes in all.
                if(timeoutMillis % 1000 == 0){
                    getGatt().readCharacteristic(responseCharacteristic);
                }
            }

            // On timeout a failed response is returned rather than null, with CODE_GENERAL_ERROR
            // in both code arguments. Callers can tell it apart from an inactive link, which
            // returns null.
            CommandResponse response = new CommandResponse(false, ResultCodes.CODE_GENERAL_ERROR, ResultCodes.CODE_GENERAL_ERROR);
            setState(ConnectionStatus.UNKNOWN);
            return response;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Reached only after an interrupt. The state becomes UNKNOWN and null is returned.
        setState(ConnectionStatus.UNKNOWN);
        return null;
    }

    @Override
    public void setState(ConnectionStatus connectionState) {
        super.setState(connectionState);
    }

    @Override
    public synchronized void connect() {
        if(getGattCallback().isActive()){
            return;
        }

        try {
            boolean connect = true;
            int connectionState = BluetoothProfile.STATE_DISCONNECTED;
            BluetoothGatt gatt = getGatt();
            if (gatt == null) {
                return;
            }
            try {
                // BluetoothGatt.getConnectionState throws UnsupportedOperationException, so the
                // catch is the path taken. It asks BluetoothManager whether the device is among
                // the connected GATT devices and returns if it is.
                connectionState = gatt.getConnectionState(getBluetoothDevice());
            } catch (UnsupportedOperationException e){
                if(getBluetoothManager() != null){
                    try {
                        if(getBluetoothManager().getConnectedDevices(BluetoothProfile.GATT).contains(getBluetoothDevice())){
                            Log.d("BluetoothLEEKeyDevice", "Conexão com o Gatt já existe.");
                            return;
                        }
                        Log.d("BluetoothLEEKeyDevice", "Conexão com o Gatt não encontrada.");
                    } catch (Exception e2){}
                }
            }

            // If no state was found, connectionState keeps STATE_DISCONNECTED and a connect is
            // started. This also covers the case where the fallback found no existing connection.
            if(connectionState == BluetoothProfile.STATE_CONNECTED || connectionState == BluetoothProfile.STATE_CONNECTING){
                connect = false;
            }
            if(connect){
                if (!gatt.connect()) {
                    Log.d("BluetoothLEEKeyDevice", "Falha ao iniciar conexão com o Gatt");
                    // this.gatt is the same object that getGatt returned. Closing it and clearing
                    // the field makes the next getGatt call open a fresh connection.
                    closeGatt(this.gatt);
                    this.gatt = null;
                    return;
                }
                Log.i("BluetoothLEEKeyDevice", "Conexão com o Gatt iniciada");
            }

            // Waits up to three seconds, checking once per second whether the callback became
            // active. The method returns either way, so callers check isConnectable for the
            // outcome.
            for(int i = 0; i < 3; i++){
                Thread.sleep(1000);

                if(getGattCallback().isActive()){
                    return;
                }
            }
        } catch (InterruptedException e){
            e.printStackTrace();
        }
    }


    protected BluetoothManager getBluetoothManager(){
        return (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Returns null when permissions are missing, so callers must handle null. Passing autoConnect
     * false asks for a direct connection.
     */
    protected BluetoothGatt getGatt(){
        if(gatt != null){
            return gatt;
        }

        if(!BlePermissions.hasPermissions(context)){
            return null;
        }

        Log.i("BluetoothLEEKeyDevice", "Conectando ao GATT: " + device.getAddress());
        gatt = device.connectGatt(context, false, getGattCallback());

        return gatt;
    }
    protected void setResponse( CommandResponse response) {
        this.response = response;
    }
}
