package datastore;

import h6.l_2;

/**
 * Terminal state that keeps the exception which ended the store; the exception is required.
 */
final class FinalState extends DecodedChar {
    private final Throwable exception;

    public FinalState(Throwable finalException) {
        super(null);
        l_2.e(finalException, "finalException");
        this.exception = finalException;
    }

    public final Throwable getException() {
        return this.exception;
    }
}
