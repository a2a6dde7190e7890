package playservices;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import ekey.api.RemoteServices;

/**
 * Runs once Google Play services is known to be present: fetches this device's push token and
 * sends it to the servers of the stored accounts, keeping the same preferences as a new token.
 */
public final class GooglePlayUtil {

    private GooglePlayUtil() {
    }

    public static void onPlayServicesReady(Activity activity) {
        final Context context = activity.getApplicationContext();
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(final String token) {
                    new Thread() {
                        @Override
                        public void run() {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                            if (new RemoteServices(context).sendGcmTokenToServers(token)) {
                                preferences.edit().putString("GCM_DEVICE_TOKEN_SENT", token).apply();
                            }
                            preferences.edit().putString("GCM_DEVICE_TOKEN", token).apply();
                        }
                    }.start();
                }
            });
        } catch (IllegalStateException e) {
            // No Firebase project is configured in this build.
            Log.w("GooglePlayUtil", "Firebase indisponível: " + e.getMessage());
        }
    }
}
