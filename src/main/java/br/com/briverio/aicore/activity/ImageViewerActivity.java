/*
 * Shows one image file in a zoomable view, with a title and a close button. start() puts the file
 * path and title into the intent extras; onCreate wires the close and zoom buttons, then
 * setupTitleAndZoom picks a fit-to-screen percentage. applyZoom takes that percentage as a step
 * from the current 100. Every zoom step goes through loadBitmap, which decodes the file again and
 * refreshes the imageWidth and imageHeight fields. applyZoom then sizes the view from those
 * fields. If decoding yields nothing, loadBitmap draws a placeholder with the file's MD5 and byte
 * size, and that placeholder is sized and zoomed in the same way.
 */
package br.com.briverio.aicore.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ZoomControls;

import java.io.File;

import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.TextHelper;

import br.com.briverio.condomino.R;

public class ImageViewerActivity extends Activity {

    private ImageView imageView;
    private ZoomControls zoomControls;

    /**
     * Percentage applied to the bitmap's pixel size; it starts at 100 so the first step can be
     * written as a difference from it.
     */
    private int zoomPercent = 100;
    /**
     * Set only by loadBitmap, so it holds the size of the most recently decoded bitmap or
     * placeholder.
     */
    private int imageHeight;
    private int imageWidth;

    public static void start(Context ctx, String file, String title) {
        Intent intent = new Intent(ctx, ImageViewerActivity.class);
        intent.putExtra("img_file",file);
        intent.putExtra("img_title",title);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);

        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // find the image view
        imageView = findViewById(R.id.imageView);

        //Create ZoomControls
        zoomControls = findViewById(R.id.zoomControls);
        zoomControls.setOnZoomInClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                applyZoom(25);
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                applyZoom(-25);
            }
        });

        setupTitleAndZoom();
    }

    private void setupTitleAndZoom() {
        // set the title
        String title = getIntent().getStringExtra("img_title");
        if (TextHelper.isNullOrEmpty(title)) {
            setTitle(R.string.imageViewerTitle);
        } else {
            setTitle(title);
        }

        // set the image
        String file = getIntent().getStringExtra("img_file");
        Log.d("ImageViewerActivity", "filePath:"+file);

        // In onCreate the view has usually not been measured yet, so calculateFitZoom normally
        // falls back to the display size.
        int fitToScreen = calculateFitZoom(imageView);

        // Passing fitToScreen minus 100 as a step leaves zoomPercent equal to fitToScreen, e.g. 50
        // - 100 = -50 gives 50.
        applyZoom( fitToScreen - zoomPercent);
    }

    private int calculateFitZoom(View view) {
        // Called only to fill imageWidth and imageHeight; the returned bitmap is discarded here
        // and decoded again by applyZoom.
        loadBitmap();

        int maxWidth = view.getMeasuredWidth();
        int maxHeight = view.getMeasuredHeight();

        if (maxWidth <= 0 || maxHeight <= 0) {
            Display display = getWindowManager().getDefaultDisplay();
            maxWidth = display.getWidth();
            maxHeight = display.getHeight();
        }

        // Integer percentages of the available space, e.g. a 2000x1000 image on a 1000x2000 screen
        // gives zw = 200 and zh = 50.
        int zw = imageWidth * 100 / maxWidth;
        int zh = imageHeight * 100 / maxHeight;
        // Inverts the larger ratio and clamps it to 10..100, so images are shrunk to fit but never
        // enlarged. From 200 the result is 10000/200 = 50. If both ratios are 0 for a tiny image,
        // the float division gives infinity and the result caps at 100.
        int percent = Math.max(Math.min(100, Math.round(10000.0F / Math.max(zh, zw))), 10);
        return percent;
    }

    private void applyZoom(int amount) {
        zoomPercent += amount;
        // Buttons are disabled at the limits, but zoomPercent itself is not clamped. A fit of 10
        // starts below 25 with zoom-out off, and zooming in from there gives 35.
        zoomControls.setIsZoomInEnabled(zoomPercent < 800);
        zoomControls.setIsZoomOutEnabled(zoomPercent > 25);

        Bitmap bmp = loadBitmap();

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)imageView.getLayoutParams();
        // Layout size is the bitmap size scaled by the percentage, e.g. 50% of 2000 pixels gives
        // 1000. The cast requires the view's parent to be a FrameLayout.
        layoutParams.width = zoomPercent * imageWidth / 100;
        layoutParams.height = zoomPercent * imageHeight / 100;

        imageView.setLayoutParams(layoutParams);
        imageView.setImageBitmap(bmp);
    }

    private Bitmap loadBitmap() {
        String file = getIntent().getStringExtra("img_file");
        Log.d("ImageViewerActivity", "filePath:"+file);

        Bitmap bitmap = BitmapUtils.decodeThumbnailPathScaled(file, 1024, 1024, 0);
        // A failed decode is replaced by a 600x140 placeholder, so callers and the size fields
        // always get a bitmap.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(600, 140, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setTextSize(14f);
            paint.setShadowLayer(5f, 0f, 0f, Color.BLACK);

            String md5 = FileUtils.md5Hex(file);
            File imgFile = new File(file);

            canvas.drawText("MD5: ", 5, 80, paint);
            canvas.drawText(md5, 5, 100, paint);
            // Shows the file length in bytes, or *NF* when the path does not exist.
            canvas.drawText("SIZE: "+(imgFile.exists() ? imgFile.length() : "*NF*"), 80, 120, paint);
        }

        imageHeight = bitmap.getHeight();
        imageWidth = bitmap.getWidth();
        return bitmap;
    }
}
