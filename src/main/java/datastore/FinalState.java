/*
 * A State subclass that holds one required Throwable, readable through getException. A null
 * argument fails the check at construction.
 */
package datastore;

import kotlin.jvm.internal.Intrinsics;

final class FinalState extends State {
    private final Throwable exception;

    public FinalState(Throwable finalException) {
        super(null);
        Intrinsics.checkNotNullParameter(finalException, "finalException");
        this.exception = finalException;
    }

    public final Throwable getException() {
        return this.exception;
    }
}
