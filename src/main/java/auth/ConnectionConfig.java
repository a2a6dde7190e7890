/*
 * Value object naming a service to bind by action and package, with the bind flags alongside;
 * equality over all three fields lets it serve as a map key.
 */
package auth;

import android.content.Context;
import android.content.Intent;

/**
 * What to bind: a service action in a package, with the bind flags.
 */
final class ConnectionConfig {

    private final String action;
    private final String packageName;
    private final int flags;

    ConnectionConfig(String action, String packageName, int flags) {
        this.action = action;
        this.packageName = packageName;
        this.flags = flags;
    }

    Intent getIntent(Context context) {
        // The context is not read; each call builds a new intent.
        return new Intent(action).setPackage(packageName);
    }

    int getFlags() {
        return flags;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ConnectionConfig)) {
            return false;
        }
        ConnectionConfig that = (ConnectionConfig) other;
        return action.equals(that.action) && packageName.equals(that.packageName) && flags == that.flags;
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields as equals with the factor 31, so equal configs hash alike
        // and share one entry in ConnectionManager's map.
        return (action.hashCode() * 31 + packageName.hashCode()) * 31 + flags;
    }
}
