package camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Opens the back camera for code scanning, runs its preview on a surface, hands single preview
 * frames to a callback and knows the framing square, on screen and in preview coordinates.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {
    private final Context context;
    private Camera camera;
    private Point previewSize;
    private Rect framingRect;
    private Rect previewFramingRect;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized void open(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("Nenhuma câmera disponível");
            }
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewSize = size == null ? null : new Point(size.width, size.height);
        previewFramingRect = null;
        camera.setPreviewDisplay(holder);
    }

    public synchronized void startPreview(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.startPreview();
            requestFrame(callback);
        }
    }

    /** The callback gets the next preview frame, once. */
    public synchronized void requestFrame(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setOneShotPreviewCallback(callback);
        }
    }

    public synchronized void close() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** A centred square of 5/8 of the screen's shorter side, in screen coordinates. */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
            int left = (metrics.widthPixels - side) / 2;
            int top = (metrics.heightPixels - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /** The framing square scaled to the preview frames, or null while no preview size is known. */
    public synchronized Rect getPreviewFramingRect() {
        if (previewFramingRect == null && previewSize != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            Rect rect = new Rect(getFramingRect());
            rect.left = rect.left * previewSize.x / metrics.widthPixels;
            rect.right = rect.right * previewSize.x / metrics.widthPixels;
            rect.top = rect.top * previewSize.y / metrics.heightPixels;
            rect.bottom = rect.bottom * previewSize.y / metrics.heightPixels;
            previewFramingRect = rect;
        }
        return previewFramingRect;
    }

    /** The part of a preview frame inside the framing square, as luminance for decoding. */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getPreviewFramingRect();
        if (rect == null || rect.right > width || rect.bottom > height) {
            return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
    }
}
