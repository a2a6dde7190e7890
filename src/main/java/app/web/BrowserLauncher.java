package app.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens a URL outside the app, in whatever browser or viewer the device offers for it.
 */
public final class BrowserLauncher {
    private BrowserLauncher() {
    }

    public static void open(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Nenhum aplicativo para abrir o endereço.", Toast.LENGTH_LONG).show();
        }
    }
}
