/*
 * Lazily obtains one shared AccessDataSource from SqliteDataStore; contexts passed after the first
 * call are ignored.
 */
package app.model;

import android.content.Context;

import app.database.tables.SqliteDataStore;

public abstract class DataSourceHolder {
    private static AccessDataSource instance;

    public static synchronized AccessDataSource getInstance(Context context) {
        if (instance == null) {
            instance = SqliteDataStore.getInstance(context);
        }
        return instance;
    }
}
