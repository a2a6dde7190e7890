package datastore;

import java.io.InputStream;
import java.io.OutputStream;

import y5.d_2;

/**
 * Converts the stored value to and from a byte stream; getDefaultValue is used when there is
 * nothing to read.
 */
public interface Serializer {
    Object getDefaultValue();

    /**
     * Throws DataStoreException when the input cannot be decoded.
     */
    Object readFrom(
            InputStream input,
            d_2 continuation) throws DataStoreException;

    Object writeTo(
            Object value,
            OutputStream output,
            d_2 continuation);
}
