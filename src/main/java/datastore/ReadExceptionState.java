/*
 * A State subclass that holds the Throwable passed as readException. The constructor rejects null,
 * and the field is final.
 */
package datastore;

import kotlin.jvm.internal.Intrinsics;

final class ReadExceptionState extends State {

    public ReadExceptionState(Throwable readException) {
        super(null);
        Intrinsics.checkNotNullParameter(readException, "readException");
        this.exception = readException;
    }

    private final Throwable exception;

    public final Throwable getException() {
        return this.exception;
    }
}
