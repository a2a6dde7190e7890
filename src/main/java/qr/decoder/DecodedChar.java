package qr.decoder;

/**
 * One decoded character and the position after it. '$' stands for the end marker (FNC1).
 */
final class DecodedChar {

    private final int position;
    private final char value;

    DecodedChar(int position, char value) {
        this.position = position;
        this.value = value;
    }

    int getPosition() {
        return position;
    }

    char getValue() {
        return value;
    }

    boolean isEndMarker() {
        return value == '$';
    }
}
