/*
 * Android view helpers: scaled bitmap loading from a file, reading and setting text on views found
 * by id, and window title and fullscreen flags. loadBitmap chooses between a full decode and
 * decodeThumbnail, which reads the image size first, picks a power-of-two sample size, then crops
 * to the requested size. The text setters all go through setTextOrHide, which logs instead of
 * failing when the id is not found.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Métodos utilitários
 */
public abstract class ViewUtils {
	private static final String tag = "s";

	public static boolean isActivityAlive(Context context) {
		return context != null && context instanceof Activity && !((Activity) context).isFinishing();
	}

	/**
	 * Carrega e faz a medida dum bitmap
	 */
	public static Bitmap loadBitmap(String file, int newWidth, int newHeight) {
		File f = new File(file);
		if (!f.exists())
			return null;
		// Both sizes 0 means no scaling; a single 0 lets decodeThumbnail derive that side from the
		// aspect ratio.
		if (newWidth == 0 && newHeight == 0)
			return BitmapFactory.decodeFile(file);
		return decodeThumbnail(file, newWidth, newHeight);
	}

	/**
	 * Get um thumbnail de um ficheiro
	 */
	private static Bitmap decodeThumbnail(String file, int newWidth, int newHeight) {
		try {

			File in = new File(file);
			if (!in.exists())
				return null;

			// Le as medidas
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the image dimensions, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(in), null, options);
			// A file that is not a decodable image leaves both sizes at -1.
			if (options.outWidth <= 0 || options.outHeight <= 0)
				return null;

			// Desejo reduzir? (Se o tamanho desejado for maior q o tamanho
			// real, ignora o pedido).
			// Tb se for 0 (width ou height), nao permite reduzir.
			newWidth = Math.min(newWidth, options.outWidth);
			newHeight = Math.min(newHeight, options.outHeight);

			int desiredWidth = newWidth == 0 ? options.outWidth : newWidth;
			int desiredHeight = newHeight == 0 ? options.outHeight : newHeight;

			int samplePower = 1;

			// Processa
			while (true) {
				// Doubles the sample size while one more halving would still leave both sides at
				// or above the target; for 4000x3000 and a 500x500 target it stops at 8, decoding
				// about 500x375.
				if ((options.outWidth / samplePower) / 2 < desiredWidth
						&& (options.outHeight / samplePower) / 2 < desiredHeight)
					break;
				samplePower *= 2; // Todo: verificar overflow
			}

			// Integer arithmetic runs before the floor, so 4000x3000 with width 800 gets height
			// 3000 * 800 / 4000 = 600.
			if (newHeight == 0)
				newHeight = (int) Math.floor(options.outHeight * newWidth / options.outWidth);

			// If the width wasn't defined, use the aspect ratio to calculate
			// based on height
			if (newWidth == 0)
				newWidth = (int) Math.floor(options.outWidth * newHeight / options.outHeight);
			// Fresh options are needed because the old ones still request bounds only, which would
			// return no bitmap.
			options = new BitmapFactory.Options();
			options.inSampleSize = samplePower;
			// extractThumbnail then scales and center-crops this bitmap to exactly newWidth by
			// newHeight.
			Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(in), null, options);

			// Reformata
			return ThumbnailUtils.extractThumbnail(bitmap, newWidth, newHeight);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * Receve uma String de uma Edit Control
	 */
	public static String getTextValue(Activity a, int id) {
		return getTextValue(a.getWindow().getDecorView(), id);
	}

	/**
	 * Receve uma String de uma Edit Control
	 */
	public static String getTextValue(View v, int id) {
		v = v.findViewById(id);
		if (v == null)
			return null;
		// Other view types log a warning and give null.
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		if (v instanceof EditText)
			return ((EditText) v).getText().toString();
		Log.w(tag, "getTextValue - Não suportado: " + v.getClass().getCanonicalName());
		return null;
	}

	public static void hideTitleBar(Activity activity) {
		applyWindowFlags(activity, false);
	}

	public static void applyWindowFlags(Activity activity, boolean fullScreen) {
		try {

			// requestWindowFeature must run before the activity's content is set, or Android
			// throws; that failure is caught and printed here.
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

			if (fullScreen) {
				activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} catch (Exception s) {
			s.printStackTrace();
		}
	}

	public static void setTextInActivity(Activity activity, int viewId, String text) {
		// The lookup starts at the window's content root rather than the whole decor view.
		View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
		setTextOrHide(contentView, viewId, false, text);
	}

	public static void setFormattedText(View view, int viewId, int stringResId, Object... params) {
		String text = view.getResources().getString(stringResId, params);
		setText(view, viewId, text);
	}

	public static void setText(View view, int viewId, String txt) {
		setTextOrHide(view, viewId, false, txt);
	}

	public static void setTextOrHide(View view, int viewId, boolean hideEmpty, String txt) {
		view = view.findViewById(viewId);
		if (view == null) {
			Log.v(tag, "View não encontrada (" + viewId + ") > " + txt);
			return;
		}

		// Hiding happens only when hideEmpty is set; otherwise empty or null text is written to
		// the view as is.
		if (TextHelper.isNullOrEmpty(txt) && hideEmpty) {
			view.setVisibility(View.GONE);
			return;
		}

		if (view instanceof TextView || view instanceof EditText) {
			TextView text = (TextView) view;
			text.setText(txt);
		} else
			Log.w(tag, "setTextValue - Não suportado: " + view.getClass().getCanonicalName());
	}
}
