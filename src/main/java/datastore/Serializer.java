/*
 * Converts values to and from byte streams and supplies a default value. readFrom and writeTo are
 * suspend-style calls that take a Continuation.
 */
package datastore;

import java.io.InputStream;
import java.io.OutputStream;

import kotlin.coroutines.Continuation;

public interface Serializer {
    Object getDefaultValue();

    Object readFrom(
            InputStream input,
            Continuation continuation) throws DataStoreException;

    Object writeTo(
            Object value,
            OutputStream output,
            Continuation continuation);
}
