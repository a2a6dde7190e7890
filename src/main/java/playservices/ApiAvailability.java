/*
 * Instance-based front for Play services availability checks. Most methods forward to
 * GoogleApiAvailabilityLight. The error-resolution methods turn a ConnectionResult code into an
 * Intent and then into an immutable PendingIntent. checkGooglePlayServicesAvailable reports
 * SERVICE_UPDATING in place of the raw status while an update is in progress. The one-argument
 * check uses the compiled-in GMS version as the minimum.
 */
package playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import auth.IntentUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.util.DeviceProperties;
import com.google.android.gms.common.wrappers.Wrappers;

public class ApiAvailability {

    public static final int GMS_VERSION_CODE = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    private static final ApiAvailability instance = new ApiAvailability();

    /**
     * Maps an error code to a resolution. Missing or outdated services get the default intent on
     * wearables without a Play Store and an install intent for com.google.android.gms elsewhere.
     * Disabled services get a package intent, and every other code gives null.
     */
    public Intent getErrorResolutionIntent(Context context, int errorCode, String packageName) {
        switch(errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                if (context != null && DeviceProperties.isWearableWithoutPlayStore(context)) {
                    return IntentUtils.createDefaultIntent();
                } else {
                    // Builds a tag of four parts joined by dashes: gcore_ with the version code,
                    // the caller's packageName, the app package name, and the app version code.
                    // Null or empty inputs leave a part empty; for example, a null context and an
                    // empty packageName give gcore_ and the code followed by three dashes.
                    StringBuilder builder = new StringBuilder();
                    builder.append("gcore_");
                    builder.append(GMS_VERSION_CODE);
                    builder.append("-");
                    if (!TextUtils.isEmpty(packageName)) {
                        builder.append(packageName);
                    }

                    builder.append("-");
                    if (context != null) {
                        builder.append(context.getPackageName());
                    }

                    builder.append("-");
                    if (context != null) {
                        // A missing package entry leaves the last part empty instead of failing.
                        try {
                            builder.append(Wrappers.packageManager(context).getPackageInfo(context.getPackageName(), 0).versionCode);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                    }

                    return IntentUtils.createInstallIntent("com.google.android.gms", builder.toString());
                }
            case ConnectionResult.SERVICE_DISABLED:
                return IntentUtils.createPackageIntent("com.google.android.gms");
            default:
                return null;
        }
    }

    public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
        return this.getErrorPendingIntent(context, errorCode, requestCode, null);
    }

    public PendingIntent getErrorPendingIntent(Context context, int errorCode, int requestCode, String packageName) {
        Intent resolutionIntent = this.getErrorResolutionIntent(context, errorCode, packageName);
        // FLAG_IMMUTABLE stops the receiver from changing the intent, and FLAG_UPDATE_CURRENT
        // refreshes the extras of a matching pending intent with the same request code. Codes
        // without a resolution yield null.
        return resolutionIntent == null ? null : PendingIntent.getActivity(context, requestCode, resolutionIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public String getErrorString(int errorCode) {
        return GoogleApiAvailabilityLight.getErrorString(errorCode);
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return this.checkGooglePlayServicesAvailable(context, GMS_VERSION_CODE);
    }

    public int checkGooglePlayServicesAvailable(Context context, int minApkVersion) {
        int status = GoogleApiAvailabilityLight.isGooglePlayServicesAvailable(context, minApkVersion);
        // A service update in progress overrides the raw status.
        return GoogleApiAvailabilityLight.isServiceUpdating(context, status) ? ConnectionResult.SERVICE_UPDATING : status;
    }

    public boolean isPackageDisabled(Context context, String packageName) {
        return GoogleApiAvailabilityLight.isPackageDisabled(context, packageName);
    }

    public boolean isUserRecoverableError(int errorCode) {
        return GoogleApiAvailabilityLight.isUserRecoverableError(errorCode);
    }

    ApiAvailability() {
    }
}
