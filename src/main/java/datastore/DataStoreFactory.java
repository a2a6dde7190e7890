/*
 * Assembles a FileDataStore from a serializer, a list of migrations, a coroutine scope and a file
 * supplier. A missing corruption handler is replaced by a NoOpCorruptionHandler, and all
 * migrations are wrapped into one initializer. As a result, the store always gets a non-null
 * handler and a one-element initializer list.
 */
package datastore;

import java.util.List;

import androidx.datastore.core.DataMigrationInitializer;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import datastore.transform.NoOpCorruptionHandler;
import datastore.transform.ReplaceFileCorruptionHandler;

import kotlinx.coroutines.CoroutineScope;

public final class DataStoreFactory {
    /**
     * A shared, stateless instance; the private constructor stops other code from making more.
     */
    public static final DataStoreFactory instance = new DataStoreFactory();

    private DataStoreFactory() {
    }

    public final DataStore create(
            Serializer serializer,
            ReplaceFileCorruptionHandler produceNewData,
            List migrations,
            CoroutineScope scope, Function0 produceFile) {
        Intrinsics.checkNotNullParameter(serializer, "serializer");
        Intrinsics.checkNotNullParameter(migrations, "migrations");
        Intrinsics.checkNotNullParameter(scope, "scope");
        Intrinsics.checkNotNullParameter(produceFile, "produceFile");

        CorruptionHandler corruptionHandler;
        // The corruption handler is the only argument allowed to be null; the other four are
        // checked before use.
        if (produceNewData == null) {
            corruptionHandler = new NoOpCorruptionHandler();
        } else {
            corruptionHandler = produceNewData;
        }

        return new FileDataStore(
                produceFile,
                serializer,
                CollectionsKt.listOf(DataMigrationInitializer.Companion.getInitializer(migrations)),
                corruptionHandler,
                scope);
    }
}
