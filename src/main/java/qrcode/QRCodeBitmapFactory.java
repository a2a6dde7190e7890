/*
 * Encodes a string as a QR code at high error correction and paints the module matrix into an ARGB
 * bitmap, dark modules in the given color on white. QRCodeWriter does the encoding and scaling,
 * and toBitmap copies the result one pixel at a time.
 */
package qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Map;
import java.util.TreeMap;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

public abstract class QRCodeBitmapFactory {

    /**
     * Returns null when encoding throws WriterException; the IllegalArgumentException QRCodeWriter
     * raises for empty content, for example, is not caught and reaches the caller.
     */
    public static Bitmap encodeBitmap(String content, int width, int height, int pixelColor) {

        QRCodeWriter encoder = new QRCodeWriter();
        Map<EncodeHintType,Object> hints = new TreeMap<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);


        try {
            BitMatrix qrCode = encoder.encodeWithHints(content , BarcodeFormat.QR_CODE, width, height, hints);
            return toBitmap(qrCode, pixelColor, Color.WHITE);
        }catch (WriterException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The bitmap takes the matrix's size, which can exceed the requested size when the code plus
     * quiet zone is larger.
     */
    private static Bitmap toBitmap(BitMatrix matrix, int codeColor, int backColor){
        int height = matrix.getHeight() ;
        int width = matrix.getWidth();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        for (int x = 0; x < width; x++){
            for (int y = 0; y < height; y++){
                bmp.setPixel(x, y, matrix.get(x,y) ? codeColor : backColor );
            }
        }
        return bmp;
    }
}
