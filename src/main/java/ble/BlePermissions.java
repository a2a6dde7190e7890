/*
 * Checks at runtime whether the app may use Bluetooth LE, choosing which permission set to check
 * by Android version.
 */
package ble;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public abstract class BlePermissions{

    /**
     * Checked on Android 12 (API 31) and later.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[] {
                                    "android.permission.BLUETOOTH_ADMIN",
                                    "android.permission.BLUETOOTH_CONNECT",
                                    "android.permission.BLUETOOTH_SCAN"
    };

    /**
     * Before Android 12 (API 31) the BLUETOOTH_CONNECT/SCAN permissions do not exist, and scanning
     * needs the location permission instead.
     */
    public static final String[] LEGACY_PERMISSIONS = new String[] {
                                    "android.permission.BLUETOOTH_ADMIN",
                                    "android.permission.ACCESS_FINE_LOCATION"
    };

    /**
     * Below Android 6 (API 23) permissions are granted at install, so the check passes outright.
     * Otherwise every permission in the chosen set must be granted, and the first missing one
     * returns false.
     */
    public static boolean hasPermissions(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        String[] required = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? REQUIRED_PERMISSIONS : LEGACY_PERMISSIONS;
        for(int i = 0; i < required.length; ++i) {
            if(ctx.checkSelfPermission(required[i]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static boolean hasBleFeature(Context ctx) {
        // Reports whether the hardware supports Bluetooth LE, independent of permissions or of
        // whether Bluetooth is on.
        return ctx.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
    }

    public BlePermissions() {
    }
}
