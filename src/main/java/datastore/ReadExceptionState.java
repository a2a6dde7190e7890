package datastore;

import h6.l_2;

/**
 * State recorded when reading failed; keeps the read exception, which must be non-null.
 */
final class ReadExceptionState extends DecodedChar {

    public ReadExceptionState(Throwable readException) {
        super(null);
        l_2.e(readException, "readException");
        this.exception = readException;
    }

    private final Throwable exception;

    public final Throwable getException() {
        return this.exception;
    }
}
