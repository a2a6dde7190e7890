package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

/**
 * Closes dialogs without failing on a null dialog, one already closed, or one whose window has
 * gone with its activity. Dialog.dismiss may be called from any thread.
 */
public final class DialogUtils {
    private DialogUtils() {
    }

    public static void dismiss(DialogInterface dialog) {
        if (dialog == null) {
            return;
        }
        if (dialog instanceof Dialog && !((Dialog) dialog).isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // The window was already detached from the window manager.
            Log.w("DialogUtils", "Dialog already detached: " + e.getMessage());
        }
    }
}
