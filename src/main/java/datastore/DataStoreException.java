/*
 * IOException for store failures; the message must be non-null.
 */
package datastore;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DataStoreException extends IOException {
    public DataStoreException(String message, Throwable cause) {
        super(message, cause);
        Intrinsics.checkNotNullParameter(message, "message");
    }

    // Default-arguments constructor: bit 2 of the mask leaves the cause out
    public DataStoreException(String message, Throwable cause, int mask, DefaultConstructorMarker marker) {
        // Example: a mask of 2 passes null as the cause even when one is given, and a mask of 0
        // keeps the given cause.
        this(message, (mask & 2) != 0 ? null : cause);
    }
}
