package qr.decoder;

/**
 * Outcome of one mode's decoding: whether the segment is finished, and the segment when one was
 * ended.
 */
final class SegmentResult {

    private final DecodedSegment segment;
    private final boolean finished;

    SegmentResult(boolean finished) {
        this(null, finished);
    }

    SegmentResult(DecodedSegment segment, boolean finished) {
        this.segment = segment;
        this.finished = finished;
    }

    DecodedSegment getSegment() {
        return segment;
    }

    boolean isFinished() {
        return finished;
    }
}
