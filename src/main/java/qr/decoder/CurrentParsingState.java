package qr.decoder;

/**
 * Read position and current mode (numeric, alphanumeric or byte) of DecodedBitStreamParser. A new
 * source starts at position 0 in numeric mode.
 */
final class CurrentParsingState {

    private static final int NUMERIC = 0;
    private static final int ALPHANUMERIC = 1;
    private static final int BYTE = 2;

    private int position;
    private int mode = NUMERIC;

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    void incrementPosition(int delta) {
        position += delta;
    }

    boolean isAlphanumericMode() {
        return mode == ALPHANUMERIC;
    }

    boolean isByteMode() {
        return mode == BYTE;
    }

    void setNumericMode() {
        mode = NUMERIC;
    }

    void setAlphanumericMode() {
        mode = ALPHANUMERIC;
    }

    void setByteMode() {
        mode = BYTE;
    }
}
