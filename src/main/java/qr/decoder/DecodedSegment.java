package qr.decoder;

/**
 * Text decoded up to a position, with the single digit left over when a numeric pair ended
 * half-way, if any.
 */
final class DecodedSegment {

    private final int position;
    private final String text;
    private final int remainingDigit;
    private final boolean remaining;

    DecodedSegment(int position, String text) {
        this.position = position;
        this.text = text;
        this.remainingDigit = 0;
        this.remaining = false;
    }

    DecodedSegment(int position, String text, int remainingDigit) {
        this.position = position;
        this.text = text;
        this.remainingDigit = remainingDigit;
        this.remaining = true;
    }

    int getPosition() {
        return position;
    }

    String getText() {
        return text;
    }

    boolean hasRemainingDigit() {
        return remaining;
    }

    int getRemainingDigit() {
        return remainingDigit;
    }
}
