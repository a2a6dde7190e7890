package datastore;

import y5.d_2;

/**
 * Chooses what happens when stored data fails to deserialize, for example by rethrowing or
 * replacing it.
 */
public interface CorruptionHandler {
    Object handleCorruption(DataStoreException corruptionException, d_2 continuation);
}
