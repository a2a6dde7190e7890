package auth;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Intents that let the user install, update or enable a package.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /** Update screen of the wearable companion app, for devices without the Play Store. */
    public static Intent createDefaultIntent() {
        Intent intent = new Intent("com.google.android.clockwork.home.UPDATE_ANDROID_WEAR_ACTION");
        intent.setPackage("com.google.android.wearable.app");
        return intent;
    }

    /** Play Store page of the package; the referrer, when given, goes in as the campaign id. */
    public static Intent createInstallIntent(String packageName, String referrer) {
        Uri.Builder uri = Uri.parse("market://details").buildUpon().appendQueryParameter("id", packageName);
        if (!TextUtils.isEmpty(referrer)) {
            uri.appendQueryParameter("pcampaignid", referrer);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        intent.setPackage("com.android.vending");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intent;
    }

    /** System settings page of the package, where it can be enabled. */
    public static Intent createPackageIntent(String packageName) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", packageName, null));
        return intent;
    }
}
