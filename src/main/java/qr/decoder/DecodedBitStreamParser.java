/*
 * Turns a BitArray into text by reading it as a run of variable-width codes in numeric,
 * alphanumeric or byte mode, and switches between these modes on latch bit patterns. decodeBody
 * drives the parse. Each decodeStep clears the shared result buffer and sets the shared
 * CurrentParsingState position, then decodeSegment calls the decoder for the current mode until a
 * segment ends or no progress is made. Each mode decoder uses a canDecode method to check that a
 * whole code fits before reading it, appends chars to result, and when no code fits, looks for a
 * latch that moves the position and changes the mode. A numeric digit left over when a segment
 * ends is carried into the next step.
 */
package qr.decoder;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;

final class DecodedBitStreamParser {

    /**
     * Position and mode, shared by every decoder; decodeStep resets only the position, so the mode
     * carries over from one step to the next.
     */
    private final CurrentParsingState parsingState;
    /**
     * Output buffer shared by all decoders and cleared at the start of each decodeStep.
     */
    private final StringBuilder result;
    private final BitArray bits;

    DecodedBitStreamParser(BitArray bits) {
        this.parsingState = new CurrentParsingState();
        this.result = new StringBuilder();
        this.bits = bits;
    }

    /**
     * Tries a 5-bit code first and then a 6-bit code at the same index, so the shorter code wins;
     * the returned position is the index plus the width used. Example: 5-bit 7 gives 7 + 48 - 5 =
     * 50, the digit '2'.
     */
    private DecodedChar decodeAlphanumericChar(int index) {
        int value = this.readBitsAt(index, 5);
        if (value == 15) {
            return new DecodedChar(index + 5, '$');
        } else if (value >= 5 && value < 15) {
            return new DecodedChar(index + 5, (char) (value + 48 - 5));
        }

        // 6-bit codes 32 to 57 become 65 to 90, 'A' to 'Z' in ASCII; for example, 40 gives 73,
        // 'I'.
        value = this.readBitsAt(index, 6);
        if (value >= 32 && value < 58) {
            return new DecodedChar(index + 6, (char) (value + 33));
        }

        // Values 58 to 62 map through this table. Any other value throws the unchecked
        // IllegalStateException, not FormatException.
        byte c;
        switch (value) {
            case 58:
                c = 42;
                break;
            case 59:
                c = 44;
                break;
            case 60:
                c = 45;
                break;
            case 61:
                c = 46;
                break;
            case 62:
                c = 47;
                break;
            default:
                throw new IllegalStateException("Decoding invalid alphanumeric value: " + value);
        }

        return new DecodedChar(index + 6, (char) c);
    }

    /**
     * Uses the same 5-bit codes as the alphanumeric decoder, then 7-bit and then 8-bit codes, each
     * read from the same index in order of width.
     */
    private DecodedChar decodeByteChar(int index) throws FormatException {
        int value = this.readBitsAt(index, 5);
        if (value == 15) {
            return new DecodedChar(index + 5, '$');
        } else if (value >= 5 && value < 15) {
            return new DecodedChar(index + 5, (char) (value + 48 - 5));
        }

        value = this.readBitsAt(index, 7);
        // 7-bit codes 64 to 89 add 1, giving 'A' to 'Z', and 90 to 115 add 7, giving 97 to 122,
        // 'a' to 'z'. Example: 100 gives 107, 'k'.
        if (value >= 64 && value < 90) {
            return new DecodedChar(index + 7, (char) (value + 1));
        } else if (value >= 90 && value < 116) {
            return new DecodedChar(index + 7, (char) (value + 7));
        }

        byte c;
        // 8-bit codes 232 to 252 map through this table, and each case breaks out of the labeled
        // block past the throw; any other value falls through to FormatException.
        lookup: {
            value = this.readBitsAt(index, 8);
            switch (value) {
                case 232:
                    c = 33;
                    break lookup;
                case 233:
                    c = 34;
                    break lookup;
                case 234:
                    c = 37;
                    break lookup;
                case 235:
                    c = 38;
                    break lookup;
                case 236:
                    c = 39;
                    break lookup;
                case 237:
                    c = 40;
                    break lookup;
                case 238:
                    c = 41;
                    break lookup;
                case 239:
                    c = 42;
                    break lookup;
                case 240:
                    c = 43;
                    break lookup;
                case 241:
                    c = 44;
                    break lookup;
                case 242:
                    c = 45;
                    break lookup;
                case 243:
                    c = 46;
                    break lookup;
                case 244:
                    c = 47;
                    break lookup;
                case 245:
                    c = 58;
                    break lookup;
                case 246:
                    c = 59;
                    break lookup;
                case 247:
                    c = 60;
                    break lookup;
                case 248:
                    c = 61;
                    break lookup;
                case 249:
                    c = 62;
                    break lookup;
                case 250:
                    c = 63;
                    break lookup;
                case 251:
                    c = 95;
                    break lookup;
                case 252:
                    c = 32;
                    break lookup;
                default:
                    break;
            }
            throw FormatException.getFormatInstance();
        }

        return new DecodedChar(index + 8, (char) c);
    }

    /**
     * Normally reads 7 bits, subtracts 8 and splits the rest into two base-11 values: 45 gives 37,
     * so 3 and 4. When fewer than 7 bits remain, it reads a 4-bit tail and moves to the array end:
     * 0 gives 10 and 10, and 5 gives 4 and 10. canDecodeNumeric ensures 4 bits for the tail and a
     * 7-bit value of at least 8.
     */
    private NumericPair decodeNumericChars(int index) throws FormatException {
        int nextIndex = index + 7;
        int x;
        if (nextIndex > this.bits.getSize()) {
            x = this.readBitsAt(index, 4);
            if (x == 0) {
                return new NumericPair(this.bits.getSize(), 10, 10);
            }
            return new NumericPair(bits.getSize(), x - 1, 10);
        }

        x = this.readBitsAt(index, 7) - 8;
        return new NumericPair(nextIndex, x / 11, x % 11);
    }

    /**
     * Reads bitsToRead bits from start, most significant first: bits 1, 0, 1 give 5. Callers check
     * that the bits exist before reading.
     */
    static int readBits(BitArray bits, int start, int bitsToRead) {
        int result = 0;

        for(int i = 0; i < bitsToRead; ++i) {
            if (bits.get(start + i)) {
                result |= 1 << bitsToRead - i - 1;
            }
        }

        return result;
    }

    /**
     * True only when three bits remain and all are zero. A shorter tail is never this latch.
     */
    private boolean isNumericLatch(int index) {
        int maxI = index + 3;
        if (maxI > this.bits.getSize()) {
            return false;
        }
        while (index < maxI) {
            if (this.bits.get(index)) {
                return false;
            }
            index++;
        }
        return true;
    }

    /**
     * Matches 0, 0, 1, 0, 0 at start, comparing only bits that exist: with two bits left, 0, 0
     * already counts, and with three, the third must be 1. At least one bit must remain.
     */
    private boolean isAlphanumericByteLatch(int start) {
        if (start + 1 > this.bits.getSize())
            return false;
        for (int i = 0; i < 5; i++) {
            if (i + start >= this.bits.getSize())
                break;
            if (i == 2) {
                if (!this.bits.get(start + 2)) {
                    return false;
                }
            } else if (this.bits.get(start + i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches up to four zero bits, cut short at the array end; at least one bit must remain, so a
     * single trailing 0 counts.
     */
    private boolean isAlphanumericLatch(int start) {
        if (start + 1 > this.bits.getSize())
            return false;
        for (int i = 0; i < 4; i++) {
            if (i + start >= this.bits.getSize())
                break;
            if (this.bits.get(start + i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Follows decodeAlphanumericChar's width order: a 5-bit value of 5 to 15, else a 6-bit value
     * of 16 to 62, each only if enough bits remain. A 6-bit value of 16 to 31 would already have
     * matched as 5 bits, so only 32 to 62 reach the decoder's 6-bit path, and all of those are
     * decodable.
     */
    private boolean canDecodeAlphanumeric(int index) {
        if (index + 5 > this.bits.getSize())
            return false;
        int x = this.readBitsAt(index, 5);
        if (x >= 5 && x < 16) {
            return true;
        }

        if (index + 6 > this.bits.getSize())
            return false;
        x = this.readBitsAt(index, 6);
        if (x >= 16 && x < 63) {
            return true;
        }

        return false;
    }

    /**
     * Follows decodeByteChar's width order: 5-bit 5 to 15, 7-bit 64 to 115, 8-bit 232 to 252, each
     * only if that many bits remain. Every 8-bit value admitted here has a case in the decoder's
     * table.
     */
    private boolean canDecodeByte(int n) {
        if (n + 5 > this.bits.getSize())
            return false;
        int x = this.readBitsAt(n, 5);
        if (x >= 5 && x < 16) {
            return true;
        }

        if (n + 7 > this.bits.getSize())
            return false;
        x = this.readBitsAt(n, 7);
        if (x >= 64 && x < 116) {
            return true;
        }

        if (n + 8 > this.bits.getSize())
            return false;
        x = this.readBitsAt(n, 8);
        if (x >= 232 && x < 253) {
            return true;
        }

        return false;
    }

    /**
     * With fewer than 7 bits left, returns true when at least 4 remain, for the tail read.
     * Otherwise returns true unless the first four bits are all zero; those zeros are the
     * alphanumeric latch, and they would make the 7-bit value less than 8.
     */
    private boolean canDecodeNumeric(int n) {
        if (n + 7 > this.bits.getSize()) {
            if ((n + 4) > this.bits.getSize())
                return false;
            else
                return true;
        }
        for (int ni = n; ni < (n + 3); ni++) {
            if (this.bits.get(ni))
                return true;
        }
        return this.bits.get(n + 3);
    }

    /**
     * Calls the decoder for the current mode until one reports a finished segment; after a latch,
     * the next round runs in the new mode. A round that neither moves the position nor finishes
     * stops the loop and returns that result's segment, so input with no decodable code and no
     * latch ends instead of spinning; decodeStep allows for that segment being null.
     */
    private DecodedSegment decodeSegment() throws FormatException {
        SegmentResult state;
        int previousXIndex;
        int xIndex;
        do {
            previousXIndex = this.parsingState.getPosition();
            if (this.parsingState.isAlphanumericMode()) {
                state = this.decodeAlphanumericSegment();
            } else if (this.parsingState.isByteMode()) {
                state = this.decodeByteSegment();
            } else {
                state = this.decodeNumericSegment();
            }

            xIndex = this.parsingState.getPosition();
            if (previousXIndex == xIndex && !state.isFinished())
                return state.getSegment();
        } while (!state.isFinished());

        return state.getSegment();
    }

    /**
     * Appends digits two at a time. If the first value is an end, the segment finishes and keeps
     * the second value as a remaining digit, unless it is an end too; if only the second is an
     * end, the first is appended and the segment finishes. When no pair fits, the alphanumeric
     * latch is checked and its four bits skipped.
     */
    private SegmentResult decodeNumericSegment() throws FormatException {
        while (this.canDecodeNumeric(this.parsingState.getPosition())) {
            NumericPair num = this.decodeNumericChars(this.parsingState.getPosition());
            this.parsingState.setPosition(num.getPosition());

            if (num.isFirstDigitEnd()) {
                DecodedSegment endedState = num.isSecondDigitEnd()
                        ? new DecodedSegment(this.parsingState.getPosition(), this.result.toString())
                        : new DecodedSegment(this.parsingState.getPosition(), this.result.toString(), num.getSecondDigit());
                return new SegmentResult(endedState, true);
            }

            this.result.append(num.getFirstDigit());
            if (num.isSecondDigitEnd()) {
                DecodedSegment endedState = new DecodedSegment(this.parsingState.getPosition(), this.result.toString());
                return new SegmentResult(endedState, true);
            }

            this.result.append(num.getSecondDigit());
        }

        if (this.isAlphanumericLatch(this.parsingState.getPosition())) {
            this.parsingState.setAlphanumericMode();
            this.parsingState.incrementPosition(4);
        }

        return new SegmentResult(false);
    }

    /**
     * Appends chars until no code fits or an end-marker char finishes the segment. Then 000
     * switches to numeric mode, or 00100 switches to byte mode.
     */
    private SegmentResult decodeAlphanumericSegment() {
        while (this.canDecodeAlphanumeric(this.parsingState.getPosition())) {
            DecodedChar decodedChar = this.decodeAlphanumericChar(this.parsingState.getPosition());
            this.parsingState.setPosition(decodedChar.getPosition());
            if (decodedChar.isEndMarker()) {
                DecodedSegment endedState = new DecodedSegment(this.parsingState.getPosition(), this.result.toString());
                return new SegmentResult(endedState, true);
            }

            this.result.append(decodedChar.getValue());
        }

        if (this.isNumericLatch(this.parsingState.getPosition())) {
            this.parsingState.incrementPosition(3);
            this.parsingState.setNumericMode();
        } else if (this.isAlphanumericByteLatch(this.parsingState.getPosition())) {
            // When the 00100 latch is cut short by the array end, the position moves to the end
            // instead of past it.
            if (this.parsingState.getPosition() + 5 < this.bits.getSize())
                this.parsingState.incrementPosition(5);
            else
                this.parsingState.setPosition(this.bits.getSize());
            this.parsingState.setByteMode();
        }

        return new SegmentResult(false);
    }

    /**
     * Works like the alphanumeric segment, except that 00100 latches to alphanumeric mode here;
     * the numeric latch is tried first in both.
     */
    private SegmentResult decodeByteSegment() throws FormatException {
        while (this.canDecodeByte(this.parsingState.getPosition())) {
            DecodedChar decodedChar = this.decodeByteChar(this.parsingState.getPosition());
            this.parsingState.setPosition(decodedChar.getPosition());
            if (decodedChar.isEndMarker()) {
                DecodedSegment endedState = new DecodedSegment(this.parsingState.getPosition(), this.result.toString());
                return new SegmentResult(endedState, true);
            }

            this.result.append(decodedChar.getValue());
        }

        if (this.isNumericLatch(this.parsingState.getPosition())) {
            this.parsingState.incrementPosition(3);
            this.parsingState.setNumericMode();
        } else if (this.isAlphanumericByteLatch(this.parsingState.getPosition())) {
            if (this.parsingState.getPosition() + 5 < this.bits.getSize())
                this.parsingState.incrementPosition(5);
            else
                this.parsingState.setPosition(this.bits.getSize());
            this.parsingState.setAlphanumericMode();
        }

        return new SegmentResult(false);
    }

    /**
     * Appends to msgBuilder the FieldParser.parseFields output for each step's text, skipping
     * null, and carries a step's remaining digit into the next step as its first char. Each step
     * starts where the previous one ended, and the loop stops once a step ends where it began;
     * that last step's text is still parsed and appended. Returns the whole builder, including
     * anything it held before.
     */
    String decodeBody(StringBuilder msgBuilder, int firstXIndex) throws FormatException, NotFoundException {
        String remainingDigit = null;

        int lastXIndex = firstXIndex;
        DecodedSegment state;
        int currentXIndex;
        while (true) {
            state = this.decodeStep(firstXIndex, remainingDigit);

            String decodedSegment = FieldParser.parseFields(state.getText());
            if (decodedSegment != null)
                msgBuilder.append(decodedSegment);

            remainingDigit = state.hasRemainingDigit() ? String.valueOf(state.getRemainingDigit()) : null;

            currentXIndex = state.getPosition();
            if (lastXIndex == currentXIndex)
                break;

            firstXIndex = lastXIndex = currentXIndex;
        }

        return msgBuilder.toString();
    }

    /**
     * Clears the shared buffer, seeds it with remainingDigit when given, then decodes from startIndex.
     * The returned position is the parser's own, not the segment's.
     */
    DecodedSegment decodeStep(int startIndex, String remainingDigit) throws FormatException {
        // The buffer is shared across steps, so it must be cleared before it is seeded.
        this.result.setLength(0);

        if (remainingDigit != null) {
            this.result.append(remainingDigit);
        }

        // Only the position is reset, so the mode left by the previous step stays in force.
        parsingState.setPosition(startIndex);
        DecodedSegment state = decodeSegment();

        // The text is taken from result rather than from the segment, so a null segment from
        // decodeSegment still yields the chars appended so far.
        if (state != null && state.hasRemainingDigit())
            return new DecodedSegment(this.parsingState.getPosition(), this.result.toString(), state.getRemainingDigit());

        return new DecodedSegment(this.parsingState.getPosition(), this.result.toString());
    }

    /**
     * byteLength is a count of bits, passed straight to readBits.
     */
    int readBitsAt(int index, int byteLength) {
        return readBits(this.bits, index, byteLength);
    }
}
