/*
 * Adapts this package's Serializer and CorruptionHandler to androidx's SingleProcessDataStore,
 * which does the file reading, writing and updating. A DataStoreException thrown while reading
 * becomes androidx's CorruptionException, and the handler adapter unwraps it again, so the package
 * handler gets the serializer's own exception.
 */
package datastore;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.SingleProcessDataStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.Flow;

/**
 * Single-process store over one file: androidx's SingleProcessDataStore, fed with this package's
 * serializer and corruption handler. A DataStoreException from the serializer marks the file as
 * corrupt and goes to the handler.
 */
final class FileDataStore implements DataStore {

    /**
     * All data and updates are delegated to this store; the class keeps no state of its own.
     */
    private final androidx.datastore.core.DataStore store;

    FileDataStore(Function0 produceFile, Serializer serializer, List initTasks,
              CorruptionHandler corruptionHandler, CoroutineScope scope) {
        androidx.datastore.core.Serializer fileSerializer = new androidx.datastore.core.Serializer() {
            @Override
            public Object getDefaultValue() {
                return serializer.getDefaultValue();
            }

            @Override
            public Object readFrom(InputStream input, Continuation continuation) {
                try {
                    return serializer.readFrom(input, continuation);
                } catch (DataStoreException e) {
                    // Kotlin declares no exceptions, so the checked CorruptionException is thrown
                    // unchecked, as the store expects it.
                    throw sneakyThrow(new CorruptionException(String.valueOf(e.getMessage()), e));
                }
            }

            @Override
            public Object writeTo(Object value, OutputStream output, Continuation continuation) {
                // Write errors are not converted, so they reach updateData's caller instead of the
                // corruption handler.
                return serializer.writeTo(value, output, continuation);
            }
        };
        // When the cause is the serializer's DataStoreException it is passed on unwrapped; any
        // other corruption is wrapped in a new DataStoreException whose message is the original's,
        // or "null" when it has none.
        androidx.datastore.core.CorruptionHandler fileCorruptionHandler = (ex, continuation) ->
                corruptionHandler.handleCorruption(ex.getCause() instanceof DataStoreException
                        ? (DataStoreException) ex.getCause()
                        : new DataStoreException(String.valueOf(ex.getMessage()), ex), continuation);
        // The produceFile, initTasks and scope arguments go to the androidx store unchanged.
        this.store = new SingleProcessDataStore(produceFile, fileSerializer, initTasks, fileCorruptionHandler, scope);
    }

    @Override
    public Flow data() {
        return store.getData();
    }

    @Override
    public Object updateData(Function2 transform, Continuation continuation) {
        return store.updateData(transform, continuation);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
