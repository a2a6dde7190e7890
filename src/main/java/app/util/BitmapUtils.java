package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Thumbnails of image files, decoded through ViewUtils.loadBitmap.
 */
public abstract class BitmapUtils {

	/** Thumbnail whose longer side is size, keeping the aspect ratio; null if not decodable. */
	public static Bitmap decodeThumbnailPath(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		if (options.outWidth >= options.outHeight)
			return ViewUtils.loadBitmap(path, size, 0);
		return ViewUtils.loadBitmap(path, 0, size);
	}

	/** Thumbnail of width x height, turned by rotation degrees when not 0. */
	public static Bitmap decodeThumbnailPathScaled(String path, int width, int height, int rotation) {
		Bitmap bitmap = ViewUtils.loadBitmap(path, width, height);
		if (bitmap == null || rotation == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
