package playservices;

import com.google.android.gms.common.internal.zzz;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.lang.reflect.Field;

/**
 * The certificates that the Play services library trusts, release key first, read from the
 * library's own table (com.google.android.gms.common.zzm, not public), so no key is written here.
 */
final class KnownCertificates {

    static final CertificateData[] CERTIFICATES = load();

    private KnownCertificates() {
    }

    private static CertificateData[] load() {
        try {
            Field field = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
            field.setAccessible(true);
            Object[] table = (Object[]) field.get(null);
            CertificateData[] certificates = new CertificateData[table.length];
            for (int i = 0; i < table.length; i++) {
                certificates[i] = new ByteCertificateData((byte[]) ObjectWrapper.unwrap(((zzz) table[i]).zzd()));
            }
            return certificates;
        } catch (Exception e) {
            throw new IllegalStateException("Play services certificate table not found", e);
        }
    }
}
