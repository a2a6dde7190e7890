/*
 * Tracks one bind to the service described by a ConnectionConfig and passes its connect and
 * disconnect events to every registered ServiceConnection. bind moves state to 3 and asks the
 * owner's connector to bind; on success it schedules a delayed handler message, which
 * onServiceConnected, onServiceDisconnected and unbind cancel. The owner's lock, handler, context
 * and connector are all reached through static ConnectionManager accessors, and the binder and
 * component name from the last callback are cached for the getters.
 */
package auth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import com.google.android.gms.common.util.PlatformVersion;

final class ServiceConnectionState implements ServiceConnection, ConnectionStateListener {
    final ConnectionManager owner;
    /**
     * Keyed by the caller's connection; the value is the connection that receives the callbacks,
     * and adding the same key again replaces it.
     */
    private final Map connections;

    private final ConnectionConfig config;

    // 1 = connected, 2 = idle, 3 = connecting
    private int state;
    private IBinder binder;
    private ComponentName componentName;

    private boolean bound;

    public ServiceConnectionState(ConnectionManager owner,
                                  ConnectionConfig config) {
        this.owner = owner;
        this.config = config;
        this.connections = new HashMap();
        // A new instance starts at 2, the value also restored after a failed bind, an unbind or a
        // disconnect.
        state = 2;
    }

    public final int getState() {
        return state;
    }

    public final ComponentName getComponentName() {
        return componentName;
    }

    public final IBinder getBinder() {
        return binder;
    }

    public final void addConnection(ServiceConnection connection, ServiceConnection addedService, String callerPackage) {
        connections.put(connection, addedService);
    }

    public final void bind(String packageToBind, Executor executor) {
        state = 3;

        StrictMode.VmPolicy savedPolicy = StrictMode.getVmPolicy();

        // The policy is relaxed only when PlatformVersion.isAtLeastS() returns true.
        if (PlatformVersion.isAtLeastS()) {
            StrictMode.VmPolicy newPolicy =
                    new StrictMode.VmPolicy.Builder(savedPolicy)
                            .permitUnsafeIntentLaunch()
                            .build();
            StrictMode.setVmPolicy(newPolicy);
        }

        try {
            // bound records only the connector's answer; state stays 3 until a callback arrives or
            // the bind fails.
            bound = ConnectionManager.getConnector(owner).bindService(ConnectionManager.getContext(owner), packageToBind, config.getIntent(ConnectionManager.getContext(owner)), this, config.getFlags(), executor);

            if (bound) {
                // The message carries config, so removeMessages(1, config) elsewhere cancels only
                // this instance's message and not those posted for other configs on the same
                // handler.
                Message message = ConnectionManager.getHandler(owner)
                        .obtainMessage(1, config);
                ConnectionManager.getHandler(owner)
                        .sendMessageDelayed(message, ConnectionManager.getRetryDelay(owner));
            } else {
                state = 2;

                // Undoes any partial registration after a failed bind; an IllegalArgumentException
                // is swallowed so the method still ends normally in state 2.
                try {
                    ConnectionManager.getConnector(owner)
                            .unbindService(ConnectionManager.getContext(owner), this);
                } catch (IllegalArgumentException unused) {
                    // Ignore the exception
                }
            }
        } finally {
            // Runs on every path, including when bindService throws, so the relaxed policy never
            // outlives this call.
            StrictMode.setVmPolicy(savedPolicy);
        }
    }

    public final void removeConnection(ServiceConnection connection, String unused) {
        connections.remove(connection);
    }

    public final void unbind(String unusedPackageName) {
        ConnectionManager.getHandler(owner)
                .removeMessages(1, config);
        ConnectionManager
                .getConnector(owner)
                .unbindService(ConnectionManager.getContext(owner), this);
        // These are set after unbindService, so if it throws, bound and state keep their previous
        // values.
        bound = false;
        state = 2;
    }

    public final boolean containsConnection(ServiceConnection connection) {
        return connections.containsKey(connection);
    }

    public final boolean hasNoConnections() {
        return connections.isEmpty();
    }

    public final boolean isBound() {
        return bound;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        synchronized (ConnectionManager.getLock(owner)) {
            ConnectionManager.getHandler(owner)
                    .removeMessages(1, config);
            this.binder = binder;
            this.componentName = componentName;
            // Listeners are notified before state becomes 1, so one that reads getState during the
            // callback still sees the earlier value.
            for (ServiceConnection connection : (Collection<ServiceConnection>) connections.values()) {
                connection.onServiceConnected(componentName, binder);
            }
            state = 1;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        synchronized (ConnectionManager.getLock(owner)) {
            ConnectionManager.getHandler(owner)
                    .removeMessages(1, config);
            // The binder is cleared, but the component name is replaced with the one passed in
            // rather than cleared.
            binder = null;
            this.componentName = componentName;

            for (ServiceConnection connection : (Collection<ServiceConnection>) connections.values()) {
                connection.onServiceDisconnected(componentName);
            }
            state = 2;
        }
    }
}
