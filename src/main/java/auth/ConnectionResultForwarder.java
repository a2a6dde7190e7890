package auth;

import api.ConnectionFailedCallbacks;
import playservices.ConnectionResult;

/**
 * Adapts ConnectionFailedCallbacks to ClientApi.ConnectionFailedListener, forwarding each result
 * unchanged.
 */
final class ConnectionResultForwarder implements ClientApi.ConnectionFailedListener {
    final ConnectionFailedCallbacks delegate;

    ConnectionResultForwarder(ConnectionFailedCallbacks delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onResult(ConnectionResult connectionResult) {
        delegate.onResult(connectionResult);
    }
}
