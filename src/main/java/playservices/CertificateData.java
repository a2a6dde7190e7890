package playservices;

import java.util.Arrays;

/**
 * A signing certificate, equal to any other with the same bytes.
 */
abstract class CertificateData {

    private final byte[] bytes;

    CertificateData(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CertificateData && Arrays.equals(bytes, ((CertificateData) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
