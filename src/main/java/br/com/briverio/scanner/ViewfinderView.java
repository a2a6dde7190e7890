/*
 * Draws the scanning overlay on top of the camera preview. It darkens the area outside the framing
 * rectangle and shows inside it either a captured result bitmap or a pulsing laser line with dots
 * for candidate points. addPossibleResultPoint collects points while onDraw consumes them, and
 * both lock the list they work on. Nothing is drawn until setCameraManager supplies a manager that
 * returns both framing rectangles. While no result bitmap is shown, each draw schedules the next
 * one 80 ms later, which drives the animation.
 */
package br.com.briverio.scanner;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import camera.CameraManager;

import br.com.briverio.condomino.R;

import com.google.zxing.ResultPoint;

public final class ViewfinderView extends View {
   /**
    * Laser opacities stepped through one per frame, rising to full and falling back, so the line
    * pulses once every eight frames.
    */
   private static final int[] LASER_ALPHAS = new int[]{0, 64, 128, 192, 255, 192, 128, 64};
   private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
   private final int maskColor;
   private final int resultColor;
   private final int laserColor;
   private final int resultPointColor;
   private int laserPosition;
   private CameraManager cameraManager;
   private Bitmap resultBitmap;
   private List possibleResultPoints;
   private List lastPossibleResultPoints;

   public void addPossibleResultPoint(ResultPoint point) {
      List points = this.possibleResultPoints;
      // Locks the same list object that onDraw locks while drawing it.
      synchronized (points) {
         points.add(point);
         int size = points.size();
         if (size > 20) {
            // keep only the most recent points
            size -= 10;
            // For example, adding the 21st point makes size 11 here, so the 11 oldest points are
            // cleared and the 10 newest remain.
            points.subList(0, size).clear();
         }
      }
   }

   public void clearResultBitmap() {
      Bitmap bitmap = this.resultBitmap;
      this.resultBitmap = null;
      // The field is cleared before the bitmap is recycled, so onDraw never draws a recycled
      // bitmap. invalidate then redraws with the mask color and the laser.
      if (bitmap != null)
         bitmap.recycle();
      invalidate();
   }

   public void setCameraManager(CameraManager cameraManager) {
      this.cameraManager = cameraManager;
   }

   public ViewfinderView(Context context, AttributeSet attrs) {
      super(context, attrs);
      Resources resources = this.getResources();
      this.maskColor = resources.getColor(R.color.mask);
      this.resultColor = resources.getColor(R.color.result);
      this.laserColor = resources.getColor(R.color.laser);
      this.resultPointColor = resources.getColor(R.color.resultPoints);
      this.laserPosition = 0;
      this.possibleResultPoints = new ArrayList(5);
      this.lastPossibleResultPoints = null;
   }

   @Override
   public void onDraw(Canvas canvas) {
      CameraManager cameraManager = this.cameraManager;
      if (cameraManager == null)
         return;
      Rect framingRect = cameraManager.getFramingRect(), previewFramingRect = cameraManager.getPreviewFramingRect();
      // Without both rectangles there is nothing to place, so the view draws nothing and schedules
      // no redraw.
      if (framingRect == null || previewFramingRect == null)
         return;
      int width = canvas.getWidth(), height = canvas.getHeight();
      this.paint.setColor(this.resultBitmap != null ? this.resultColor : this.maskColor);
      // Four rectangles cover the areas above, left of, right of and below the frame, leaving the
      // frame itself unpainted.
      canvas.drawRect(0.0f, 0.0f, (float)width, (float)framingRect.top, this.paint);
      canvas.drawRect(0.0f, (float)framingRect.top, (float)framingRect.left, (float)(framingRect.bottom + 1), this.paint);
      canvas.drawRect((float)(framingRect.right + 1), (float)framingRect.top, (float)width, (float)(framingRect.bottom + 1), this.paint);
      canvas.drawRect(0.0f, (float)(framingRect.bottom + 1), (float)width, (float)height, this.paint);
      if (this.resultBitmap != null) {
         this.paint.setAlpha(160);
         canvas.drawBitmap(this.resultBitmap, null, framingRect, this.paint);
      } else {
         this.paint.setColor(this.laserColor);
         this.paint.setAlpha(LASER_ALPHAS[this.laserPosition]);
         // Advances the step for the next frame, wrapping from 7 back to 0.
         this.laserPosition = (this.laserPosition + 1) % LASER_ALPHAS.length;
         // The laser is a 3-pixel bar centered vertically in the frame.
         int middle = framingRect.height() / 2 + framingRect.top;
         canvas.drawRect((float)(framingRect.left + 2), (float)(middle - 1), (float)(framingRect.right - 1), (float)(middle + 2), this.paint);
         // Scales points from the size of previewFramingRect to the size of framingRect. For
         // example, a 600-wide frame over a 300-wide preview gives scaleX 2, so a point at x 50
         // lands 100 pixels right of the frame's left edge.
         float scaleX = (float)framingRect.width() / (float)previewFramingRect.width();
         float scaleY = (float)framingRect.height() / (float)previewFramingRect.height();
         List possibleResultPoints = this.possibleResultPoints, lastPossibleResultPoints = this.lastPossibleResultPoints;
         int frameLeft = framingRect.left, frameTop = framingRect.top;
         if (possibleResultPoints.isEmpty()) {
            this.lastPossibleResultPoints = null;
         } else {
            // Swaps in a fresh list for new points, and this frame's points become the previous
            // set. That set is drawn again next frame as smaller, fainter dots, at radius 3 and
            // alpha 80 instead of 6 and 160.
            this.possibleResultPoints = new ArrayList(5);
            this.lastPossibleResultPoints = possibleResultPoints;
            this.paint.setAlpha(160);
            this.paint.setColor(this.resultPointColor);
            synchronized (possibleResultPoints) {
               Iterator points = possibleResultPoints.iterator();
               while (points.hasNext()) {
                  ResultPoint point = (ResultPoint)points.next();
                  canvas.drawCircle((float)((int)(point.getX() * scaleX)) + frameLeft, (float)((int)(point.getY() * scaleY)) + frameTop, 6.0f, this.paint);
               }
            }
         }
         if (lastPossibleResultPoints != null) {
            this.paint.setAlpha(80);
            this.paint.setColor(this.resultPointColor);
            synchronized (lastPossibleResultPoints) {
               Iterator points = lastPossibleResultPoints.iterator();
               while (points.hasNext()) {
                  ResultPoint point = (ResultPoint)points.next();
                  canvas.drawCircle((float)((int)(point.getX() * scaleX)) + frameLeft, (float)((int)(point.getY() * scaleY)) + frameTop, 3.0f, this.paint);
               }
            }
         }
         // Redraws only the frame plus a 6-pixel margin, which covers the 6-pixel dot radius at
         // the edges.
         this.postInvalidateDelayed(80L, framingRect.left - 6, framingRect.top - 6, framingRect.right + 6, framingRect.bottom + 6);
      }
   }
}
