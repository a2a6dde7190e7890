/*
 * Package-private hub for service bindings. It holds a HashMap from ConnectionConfig to
 * ServiceConnectionState, a Connector that binds and unbinds, the application context, a handler
 * on the given looper and a retry delay, all handed out through the static getters. The states map
 * doubles as the lock, taken by the handler callback and returned by getLock, so code holding it
 * shares one lock with the timeout check.
 */
package auth;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Keeps one ServiceConnectionState per ConnectionConfig. A bind posts message 1 with the config
 * on the handler; if the service has not connected when it arrives, the connection is reported
 * as disconnected.
 */
final class ConnectionManager {

    /** Binds and unbinds services for the states. */
    static final class Connector {

        boolean bindService(Context context, String callerPackage, Intent intent, ServiceConnection connection, int flags, Executor executor) {
            // With no executor the three-argument bindService is used; otherwise the overload that
            // runs callbacks on the executor, which exists from API 29.
            return executor == null ? context.bindService(intent, connection, flags) : context.bindService(intent, flags, executor, connection);
        }

        void unbindService(Context context, ServiceConnection connection) {
            context.unbindService(connection);
        }
    }

    private final Map<ConnectionConfig, ServiceConnectionState> states = new HashMap<>();
    private final Context context;
    private final Handler handler;
    private final Connector connector = new Connector();
    private final long retryDelay;

    ConnectionManager(Context context, Looper looper, long retryDelay) {
        this.context = context.getApplicationContext();
        this.retryDelay = retryDelay;
        this.handler = new Handler(looper, message -> {
            // Other message codes return false, so the Handler passes them on to its own
            // handleMessage.
            if (message.what != 1) {
                return false;
            }
            synchronized (states) {
                // The lookup by message.obj relies on ConnectionConfig's equals and hashCode; a
                // state removed in the meantime is skipped.
                ServiceConnectionState state = states.get(message.obj);
                if (state != null && state.getState() == 3) {
                    state.onServiceDisconnected(state.getComponentName());
                }
            }
            return true;
        });
    }

    static Connector getConnector(ConnectionManager manager) {
        return manager.connector;
    }

    static Context getContext(ConnectionManager manager) {
        return manager.context;
    }

    static Handler getHandler(ConnectionManager manager) {
        return manager.handler;
    }

    static long getRetryDelay(ConnectionManager manager) {
        return manager.retryDelay;
    }

    static Object getLock(ConnectionManager manager) {
        return manager.states;
    }
}
