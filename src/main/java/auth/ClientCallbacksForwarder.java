package auth;

import android.os.Bundle;

import api.ClientCallbacks;

/**
 * Adapts ClientCallbacks to ClientApi.ConnectionCallbacks, passing each call straight to the
 * delegate.
 */
final class ClientCallbacksForwarder implements ClientApi.ConnectionCallbacks {
    final ClientCallbacks delegate;

    ClientCallbacksForwarder(ClientCallbacks delegate) {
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
