/*
 * Returns the external files directory for dir when writable, otherwise an app-private internal
 * directory, created if missing.
 */
package app.util;

import android.content.Context;

import java.io.File;

public abstract class StorageDirs {
	public static File getStorageDir(Context ctx, String dir) {
		File f = ctx.getExternalFilesDir(dir);
		if (f != null && f.canWrite())
			return f;
		f = ctx.getDir(dir, Context.MODE_PRIVATE);
		if (!f.exists())
			f.mkdirs();
		return f;
	}
}
