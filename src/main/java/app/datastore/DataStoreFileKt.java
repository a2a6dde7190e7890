package app.datastore;

import android.content.Context;

import h6.l_2;

import java.io.File;

public abstract class DataStoreFileKt {
    public static final File getDataStoreFile(Context context, String fileName) {
        l_2.e(context, "<this>");
        l_2.e(fileName, "fileName");
        // The path is resolved against the application context's files directory, so any context
        // passed yields the same location.
        return new File(context.getApplicationContext().getFilesDir(), l_2.k("datastore/", fileName));
    }
}
