/*
 * Round-trips a QR bitmap: a sample code is encoded at 300×300 with QRCodeBitmapFactory, its
 * pixels are read back into ZXing's QR decoder, and the test checks both the decoded text and that
 * error correction level H was used.
 */
package qrcode;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRCodeBitmapFactoryTest {

    @Test
    public void encodedBitmapDecodesToSameTextAtLevelH() throws Exception {
        String code = "ACESSO:7F3A-21B9-C0DE";
        Bitmap bitmap = QRCodeBitmapFactory.encodeBitmap(code, 300, 300, Color.BLACK);

        // getPixels fills ARGB ints row by row with a stride equal to the width, the layout
        // RGBLuminanceSource expects.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        Result result = new com.google.zxing.qrcode.QRCodeReader().decode(image);

        assertEquals(code, result.getText());
        assertEquals("H", result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    }
}
