package playservices;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Static helpers for the services availability checks and error dialogs.
 */
public abstract class GooglePlayServicesUtil extends GoogleApiAvailabilityLight {

    public static final int GMS_VERSION_CODE = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;

    public static Resources getRemoteResources(Context context) {
        return GoogleApiAvailabilityLight.getRemoteResources(context);
    }

    public static int getClientVersion(Context context) {
        return GoogleApiAvailabilityLight.getClientVersion(context);
    }

    /**
     * This is the same test as isUserRecoverableError.
     */
    public static boolean isPlayServicesError(int errorCode) {
        return GoogleApiAvailabilityLight.isUserRecoverableError(errorCode);
    }

    /**
     * Creates a dialog for the given error code. The error code is replaced by 18 when
     * {@link GoogleApiAvailabilityLight#isServiceUpdating(Context, int)} reports true for it.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int activityRequestCode, DialogInterface.OnCancelListener cancelListener) {

        // isServiceUpdating takes the Activity as its Context. A true result means the updating
        // state, not a resolved error.
        boolean serviceUpdating = GoogleApiAvailabilityLight.isServiceUpdating(activity, errorCode);
        if (serviceUpdating) {
            errorCode = ConnectionResult.SERVICE_UPDATING;
        }

        // The original code is lost once it is replaced by 18.
        return GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, activityRequestCode, cancelListener);
    }

    /**
     * Same as getErrorDialog(errorCode, activity, activityRequestCode, null).
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int activityRequestCode) {
        // A null listener leaves cancel events unhandled by the caller.
        return getErrorDialog(errorCode, activity, activityRequestCode, null);
    }

}
