package qr.decoder;

import com.google.zxing.FormatException;

/**
 * Two digits decoded together and the position after them. A value of 10 is the end marker
 * (FNC1); anything outside 0..10 is a FormatException.
 */
final class NumericPair {

    private static final int END = 10;

    private final int position;
    private final int firstDigit;
    private final int secondDigit;

    NumericPair(int position, int firstDigit, int secondDigit) throws FormatException {
        if (firstDigit < 0 || firstDigit > END || secondDigit < 0 || secondDigit > END) {
            throw FormatException.getFormatInstance();
        }
        this.position = position;
        this.firstDigit = firstDigit;
        this.secondDigit = secondDigit;
    }

    int getPosition() {
        return position;
    }

    int getFirstDigit() {
        return firstDigit;
    }

    int getSecondDigit() {
        return secondDigit;
    }

    boolean isFirstDigitEnd() {
        return firstDigit == END;
    }

    boolean isSecondDigitEnd() {
        return secondDigit == END;
    }
}
