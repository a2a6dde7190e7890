package app.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens an address outside the app, in whatever app the system picks for it.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    public static boolean open(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Nenhum aplicativo disponível para abrir " + url, Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
