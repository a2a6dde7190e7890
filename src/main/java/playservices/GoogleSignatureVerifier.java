package playservices;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Checks package signatures against a set of known certificates.
 */
public class GoogleSignatureVerifier {

    private static GoogleSignatureVerifier instance;


    /** The application context. */
    private final Context context;

    /**
     * Keeps the application context, so the verifier does not hold on to the passed Activity.
     */
    public GoogleSignatureVerifier(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call runs CertificateStore.init and picks the context. Later calls return
     * that same instance and ignore their argument, apart from the null check.
     */
    public static GoogleSignatureVerifier getInstance(Context context) {
        Preconditions.checkNotNull(context);
        synchronized (GoogleSignatureVerifier.class) {
            if (instance == null) {
                CertificateStore.init(context);
                instance = new GoogleSignatureVerifier(context);
            }
        }
        return instance;
    }

    /**
     * Returns the entry of the given list that equals the package's only signature, or null if
     * the package has no signatures, more than one signature, or no matching entry.
     */
    static final CertificateData matchSignature(PackageInfo packageInfo, CertificateData... allowList) {
        if (packageInfo.signatures == null) {
            return null;
        }

        // This path is also taken for an empty array, not only for more than one signature.
        if (packageInfo.signatures.length != 1) {
            Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
            return null;
        }

        // Matching is by equality of the full certificate bytes.
        ByteCertificateData signature = new ByteCertificateData(packageInfo.signatures[0].toByteArray());

        for (int i = 0; i < allowList.length; i++) {
            if (allowList[i].equals(signature)) {
                return allowList[i];
            }
        }

        return null;
    }

    /**
     * Returns whether the package is signed with a known certificate. With allowTestKeys all known
     * certificates are accepted, except for the Play Store and Play services packages when they are
     * not system apps; otherwise only the first known certificate is accepted.
     */
    public static final boolean isGooglePackage(PackageInfo pkgInfo, boolean allowTestKeys) {
        // With allowTestKeys, Play Store and Play services count only when they are system or
        // updated system apps. They fall back to the first certificate otherwise, and other
        // packages keep allowTestKeys unchanged.
        if (allowTestKeys && pkgInfo != null) {
            if ("com.android.vending".equals(pkgInfo.packageName) || "com.google.android.gms".equals(pkgInfo.packageName)) {
                ApplicationInfo appInfo = pkgInfo.applicationInfo;
                if (appInfo != null && (appInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                    allowTestKeys = true;
                } else {
                    allowTestKeys = false;
                }
            }
        }
        // A null package or a null signatures array gives false.
        return pkgInfo != null && pkgInfo.signatures != null && (allowTestKeys ? matchSignature(pkgInfo, KnownCertificates.CERTIFICATES) : matchSignature(pkgInfo, KnownCertificates.CERTIFICATES[0])) != null;
    }

}
