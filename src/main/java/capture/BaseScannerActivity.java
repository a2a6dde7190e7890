/*
 * Runs a scanning screen. The camera opens only when the preview surface exists and the camera
 * permission is granted, whichever of surfaceCreated, onResume or the permission result comes
 * last. Each preview frame is delivered once and decoded inside the framing square with a shared
 * MultiFormatReader. When nothing is read or the subclass rejects the text, the next frame is
 * requested, so scanning is a chain of one-shot callbacks that ends only on acceptance or onPause.
 */
package capture;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import br.com.briverio.condomino.R;
import br.com.briverio.scanner.ViewfinderView;
import camera.CameraManager;

/**
 * Reads a code with the camera. Each decoded text goes to acceptsScanResult; the first one it
 * accepts ends the screen with RESULT_OK and the text in the "scan_result" extra. Back ends it
 * with RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public abstract class BaseScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final String SCAN_RESULT = "scan_result";
    /**
     * Matched in onRequestPermissionsResult so that results of other permission requests are
     * ignored.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 301;

    private CameraManager cameraManager;
    private ViewfinderView viewfinderView;
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * True from surfaceCreated to surfaceDestroyed; onResume uses it to either start the camera at
     * once or wait for the surface callback.
     */
    private boolean hasSurface;

    protected abstract boolean acceptsScanResult(Result result);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanner_capture);
        cameraManager = new CameraManager(this);
        viewfinderView = findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A surface that survived the pause won't call surfaceCreated again, so the camera is
        // started directly in that case.
        SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        if (hasSurface) {
            startCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        cameraManager.close();
        // Without a surface, the callback is dropped so that a late surfaceCreated cannot open the
        // camera while paused.
        if (!hasSurface) {
            ((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
        }
        super.onPause();
    }

    private void startCamera(SurfaceHolder holder) {
        // Before Android M the permission is granted at install. Otherwise the request is
        // asynchronous, and the camera is started from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            return;
        }
        try {
            cameraManager.open(holder);
            cameraManager.startPreview(this);
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, "Não foi possível abrir a câmera.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // An empty grantResults, as when the request is interrupted, counts as a denial and
            // closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Without a surface yet, surfaceCreated starts the camera later.
                if (hasSurface) {
                    startCamera(((SurfaceView) findViewById(R.id.preview_view)).getHolder());
                }
            } else {
                finish();
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        Result result = null;
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(cameraManager.buildLuminanceSource(data, size.width, size.height)));
            result = reader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            // nothing readable in this frame
        } finally {
            // Runs after both success and failure so that no state from this frame carries into
            // the next decode.
            reader.reset();
        }
        // The callback is one-shot, so skipping this call would stop scanning after the first
        // unreadable frame.
        if (result == null || !handleDecode(result)) {
            cameraManager.requestFrame(this);
        }
    }

    /**
     * Ends the screen with the text when the subclass accepts it; otherwise says the code is not
     * the expected one and returns false.
     */
    protected boolean handleDecode(Result result) {
        if (acceptsScanResult(result)) {
            Intent data = new Intent();
            data.putExtra(SCAN_RESULT, result.getText());
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        // Shown for every rejected decode, so a wrong code kept in view repeats the toast frame
        // after frame.
        Toast.makeText(this, "Código não reconhecido para esta leitura.", Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against opening the camera twice if the surface is created again.
        if (!hasSurface) {
            hasSurface = true;
            startCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera itself is released in onPause; the flag only makes the next onResume wait for
        // a new surface.
        hasSurface = false;
    }
}
