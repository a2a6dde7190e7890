/*
 * A suspend-style callback that receives the corruption exception and returns its result through a
 * Continuation.
 */
package datastore;

import kotlin.coroutines.Continuation;

public interface CorruptionHandler {
    Object handleCorruption(DataStoreException corruptionException, Continuation continuation);
}
