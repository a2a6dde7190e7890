/*
 * Corruption handler that recovers nothing: it rethrows the given exception unchanged, so the
 * failure reaches the caller.
 */
package datastore.transform;

import kotlin.coroutines.Continuation;

import datastore.DataStoreException;
import datastore.CorruptionHandler;

public final class NoOpCorruptionHandler implements CorruptionHandler {
	@Override
	public Object handleCorruption(DataStoreException ex, Continuation continuation) {
		try {
			throw ex;
		} catch (Throwable thrown) {
			// sneakyThrow never returns; the throw keyword only satisfies the compiler's need for
			// a return or throw.
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
