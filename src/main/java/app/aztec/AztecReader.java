/*
 * Decodes an Aztec symbol from a binary image with ZXing's detector and decoder. Both attempts
 * share one Detector built from the image's black matrix: first the unmirrored reading, then the
 * mirrored one only if the first fails. On success the corner points go to an optional callback
 * from the hints, then are packed with the text, raw bytes and any metadata into a Result.
 */
package app.aztec;

import com.google.zxing.ChecksumException;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.common.DecoderResult;

import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;

public final class AztecReader implements Reader {
   @Override
   public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
      // A null hints map only skips the point callback; nothing else reads hints.
      return decode(image, null);
   }

   @Override
   public Result decode(BinaryBitmap image, Map hints) throws NotFoundException, FormatException {
      Detector detector = new Detector(image.getBlackMatrix());
      int pointIndex = 0;
      DecoderResult decoderResult = null;
      ResultPoint[] points = null;
      // These hold the first attempt's failure, with at most one set, so the second attempt can
      // rethrow it in place of its own.
      FormatException formatException;
      NotFoundException notFoundException;

      try {
         // The flag asks ZXing's detector for an unmirrored reading here and a mirrored one in the
         // retry below.
         AztecDetectorResult detection = detector.detect(false);
         points = detection.getPoints();
         decoderResult = (new Decoder()).decode(detection);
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
            AztecDetectorResult detection = detector.detect(true);
            points = detection.getPoints();
            decoderResult = (new Decoder()).decode(detection);
         } catch (NotFoundException | FormatException e) {
            if (notFoundException != null) {
               throw notFoundException;
            }

            if (formatException != null) {
               throw formatException;
            }

            throw e;
         }
      }

      if (hints != null) {
         // Every corner point reaches the callback before the Result is built; points is set here
         // because a decoder result exists only after detection succeeded.
         ResultPointCallback callback = (ResultPointCallback)hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
         if (callback != null) {
            int count = points.length;

            while(pointIndex < count) {
               callback.foundPossibleResultPoint(points[pointIndex]);
               ++pointIndex;
            }
         }
      }

      Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.AZTEC);
      // Byte segments and the EC level are attached as metadata only when the decoder supplied
      // them.
      List byteSegments = decoderResult.getByteSegments();
      if (byteSegments != null) {
         result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
      }

      String ecLevel = decoderResult.getECLevel();
      if (ecLevel != null) {
         result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
      }

      return result;
   }

   /**
    * The reader keeps no state between calls, so there is nothing to reset.
    */
   @Override
   public void reset() {
   }
}
