package app.aztec;

import common.AztecDetectorResult;

import java.util.List;
import java.util.Map;

import barcode.BarcodeFormat;
import barcode.BinaryBitmap;
import barcode.DecodeHintType;
import barcode.FormatException;
import barcode.NotFoundException;
import barcode.Reader;
import barcode.Result;
import barcode.ResultMetadataType;
import barcode.ResultPoint;
import barcode.ResultPointCallback;
import decoder.AztecDecoderCore;
import detector.BinaryImageReader;

/**
 * Reads an Aztec symbol from the bitmap's black matrix, trying detect(false) first and
 * detect(true) second.
 */
public final class AztecReader implements Reader {
   @Override
   public Result decode(BinaryBitmap image, Map hints) throws NotFoundException, FormatException {
      BinaryImageReader detector = new BinaryImageReader(image.getBlackMatrix());
      int pointIndex = 0;
      AztecDetectorResult decoderResult = null;
      ResultPoint[] points = null;
      FormatException formatException;
      NotFoundException notFoundException;

      try {
         // Points are kept even if decoding then fails; the second attempt overwrites them.
         DetectionResult detection = detector.detect(false);
         points = detection.getPoints();
         decoderResult = (new AztecDecoderCore()).decode(detection);
         formatException = null;
         notFoundException = null;
      } catch (NotFoundException e) {
         notFoundException = e;
         formatException = null;
      } catch (FormatException e) {
         formatException = e;
         notFoundException = null;
      }

      // Second attempt with the alternate detection mode; the first failure wins if both fail.
      if (decoderResult == null) {
         try {
            DetectionResult detection = detector.detect(true);
            points = detection.getPoints();
            decoderResult = (new AztecDecoderCore()).decode(detection);
         } catch (NotFoundException | FormatException e) {
            if (notFoundException != null) {
               throw notFoundException;
            }

            if (formatException != null) {
               throw formatException;
            }

            // Reached only when the first attempt threw nothing, so the second attempt's own
            // exception is rethrown.
            throw e;
         }
      }

      if (hints != null) {
         // Every detected point is reported to the callback before the Result is built.
         ResultPointCallback callback = (ResultPointCallback)hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
         if (callback != null) {
            int count = points.length;

            while(pointIndex < count) {
               callback.foundPossibleResultPoint(points[pointIndex]);
               ++pointIndex;
            }
         }
      }

      // Metadata is attached only for values the decoder produced.
      Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.AZTEC);
      List byteSegments = decoderResult.getByteSegments();
      if (byteSegments != null) {
         result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
      }

      String ecLevel = decoderResult.getEcLevel();
      if (ecLevel != null) {
         result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
      }

      return result;
   }

   /**
    * No state is kept between calls, so there is nothing to reset.
    */
   @Override
   public void reset() {
   }
}
