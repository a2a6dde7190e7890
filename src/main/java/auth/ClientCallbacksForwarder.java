/*
 * Lets a ConnectionCallbacks be registered where the client expects its own
 * GoogleApiClient.ConnectionCallbacks type.
 */
package auth;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;

/**
 * Adapts ConnectionCallbacks to GoogleApiClient.ConnectionCallbacks, passing each call straight to the
 * delegate.
 */
final class ClientCallbacksForwarder implements GoogleApiClient.ConnectionCallbacks {
    /**
     * Not checked for null, so a null delegate fails only when the first callback arrives.
     */
    final ConnectionCallbacks delegate;

    ClientCallbacksForwarder(ConnectionCallbacks delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onConnectionSuspended(int i) {
        delegate.onConnectionSuspended(i);
    }

    @Override
    public final void onConnected(Bundle state) {
        delegate.onConnected(state);
    }
}
