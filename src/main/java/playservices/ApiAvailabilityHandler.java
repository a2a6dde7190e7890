/*
 * Handler that, on message 1, checks Play services availability and posts the error notification
 * when the error is user-resolvable. Any other message code is only logged as a warning.
 */
package playservices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

final class ApiAvailabilityHandler extends Handler {

    final GoogleApiAvailability apiAvailability;
    private final Context appContext;

    public ApiAvailabilityHandler(GoogleApiAvailability apiAvailability, Context context) {
        // Uses the calling thread's looper and falls back to the main looper on threads that have
        // none.
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
        this.apiAvailability = apiAvailability;
        // Keeps the application context rather than the context passed in.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message message) {
        int what = message.what;
        if (what != 1) {
            StringBuilder sb = new StringBuilder(50);
            sb.append("Don't know how to handle this message: ");
            sb.append(what);
            Log.w("GoogleApiAvailability", sb.toString());
            return;
        }
        int success = this.apiAvailability.isGooglePlayServicesAvailable(this.appContext);
        if (this.apiAvailability.isUserResolvableError(success)) {
            this.apiAvailability.showErrorNotification(this.appContext, success);
        }
    }
}
