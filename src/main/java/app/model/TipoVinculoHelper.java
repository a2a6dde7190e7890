package app.model;

import android.content.Context;

import java.io.File;

import app.util.StorageDirs;

/**
 * Local files of the link types (tipo_vinculo) of an account.
 */
public abstract class TipoVinculoHelper {

	/** Path of the picture of a link type: <storage>/tipo_vinculo/<id>.png. */
	public static String getPath(Context context, int tipoVinculoId) {
		return StorageDirs.getStorageDir(context, "tipo_vinculo") + File.separator + tipoVinculoId + ".png";
	}
}
