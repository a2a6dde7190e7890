/*
 * A suspend-style read that takes a two-argument block and resumes through a Continuation.
 */
package datastore;

import kotlin.jvm.functions.Function2;
import kotlin.coroutines.Continuation;

public interface DataReader {

    Object read(Function2 block, Continuation continuation);
}
