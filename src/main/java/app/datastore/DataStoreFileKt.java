/*
 * Builds the path of a named store file inside a datastore folder under the app's private files
 * directory, using the application context.
 */
package app.datastore;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public abstract class DataStoreFileKt {
    public static final File getDataStoreFile(Context context, String fileName) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        return new File(context.getApplicationContext().getFilesDir(), Intrinsics.stringPlus("datastore/", fileName));
    }
}
