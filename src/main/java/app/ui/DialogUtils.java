package app.ui;

import android.content.DialogInterface;

/**
 * Dialog helpers shared by screens and dialogs.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * Dismisses the dialog when there is one. Dialog.dismiss may be called from any thread; it
     * hands the work to the dialog's own thread.
     */
    public static void dismiss(DialogInterface dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
