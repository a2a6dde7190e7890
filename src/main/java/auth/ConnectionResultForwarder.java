/*
 * Lets an OnConnectionFailedListener be registered where the client expects its own
 * GoogleApiClient listener type.
 */
package auth;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

/**
 * Adapts OnConnectionFailedListener to GoogleApiClient.OnConnectionFailedListener, forwarding each result
 * unchanged.
 */
final class ConnectionResultForwarder implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Not checked for null, so a null delegate fails only when a failure is reported.
     */
    final OnConnectionFailedListener delegate;

    ConnectionResultForwarder(OnConnectionFailedListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        delegate.onConnectionFailed(connectionResult);
    }
}
