package playservices;

import android.content.Context;

/**
 * Holds the application context for certificate checks; the first context given is kept.
 */
final class CertificateStore {

    private static Context context;

    private CertificateStore() {
    }

    static synchronized void init(Context context) {
        if (CertificateStore.context == null && context != null) {
            CertificateStore.context = context.getApplicationContext();
        }
    }
}
