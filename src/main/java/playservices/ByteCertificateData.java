package playservices;

/**
 * A certificate from the bytes of a package signature.
 */
final class ByteCertificateData extends CertificateData {

    ByteCertificateData(byte[] bytes) {
        super(bytes);
    }
}
