/*
 * Converts BLE byte values to int and turns GATT status and connection-state codes into readable
 * names for logs. Every method is static and no state is shared.
 */
package ekey.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/**
 * Small BLE helpers: integer values read from adverts and characteristics, and names of GATT
 * codes for the logs.
 */
public abstract class BleUtils {

    /**
     * Reads up to 4 bytes low byte first, as the GATT read of the same sid value
     * (FORMAT_UINT32): 2C 01 00 00 gives 300. Null or empty gives 0.
     */
    public static int toInt(byte[] bytes) {
        int result = 0;
        if (bytes == null)
            return result;
        // The loop walks from the fourth byte back to the first, so extra bytes are ignored: 2C 01
        // 00 00 05 still gives 300. FF FF FF FF gives -1, since the top bit lands in the sign.
        for (int i = Math.min(bytes.length, 4) - 1; i >= 0; i--)
            result = (result << 8) | (bytes[i] & 0xFF);
        return result;
    }

    /**
     * Codes not listed fall to the default, so 42 gives "GATT_STATUS_42".
     */
    public static String gattStatusName(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case 8:
                return "GATT_CONN_TIMEOUT";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case 133:
                return "GATT_ERROR";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT_CONNECTION_CONGESTED";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            default:
                return "GATT_STATUS_" + status;
        }
    }

    /**
     * Unknown states keep their number, so 7 gives "STATE_7".
     */
    public static String connectionStateName(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return "STATE_" + state;
        }
    }
}
