package datastore;

import java.util.List;

import g6.a_2;
import h6.l_2;

import datastore.transform.ExceptionRethrowingTransform;
import datastore.transform.ProduceNewDataTransform;

import q6.k0_2;

/**
 * Stateless factory used through its single instance.
 */
public final class DataStoreFactory {
    public static final DataStoreFactory instance = new DataStoreFactory();

    private DataStoreFactory() {
    }

    public final DataStore create(
            Serializer serializer,
            ProduceNewDataTransform produceNewData,
            List migrations,
            k0_2 scope, a_2 produceFile) {
        l_2.e(serializer, "serializer");
        l_2.e(migrations, "migrations");
        l_2.e(scope, "scope");
        l_2.e(produceFile, "produceFile");

        CorruptionHandler corruptionHandler;
        // With no replacement-data handler, corruption is rethrown instead of being recovered
        // from.
        if (produceNewData == null) {
            corruptionHandler = new ExceptionRethrowingTransform();
        } else {
            corruptionHandler = produceNewData;
        }

        // The file is produced lazily by produceFile, and all work runs in the given scope.
        return new BitSource(
                produceFile,
                serializer,
                w5.l_2.b(MigrationInitializer.Companion.forMigrations(migrations)),
                corruptionHandler,
                scope);
    }
}
