package app.remote;

import java.io.IOException;

/**
 * Signals HTTP 429. Extends IOException so it passes through IOException-declaring calls.
 */
public class TooManyRequestsException extends IOException {
    public TooManyRequestsException(String message) {
        super(message);
    }
}
