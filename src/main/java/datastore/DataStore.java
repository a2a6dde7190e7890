/*
 * Exposes stored data as a Flow and changes it through a transform passed to the suspend-style
 * updateData.
 */
package datastore;

import kotlin.jvm.functions.Function2;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface DataStore {
    Flow data();

    Object updateData(Function2 transform, Continuation continuation);
}
