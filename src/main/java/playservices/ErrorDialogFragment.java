/*
 * Framework DialogFragment that shows a dialog built elsewhere, handed in through newInstance, and
 * forwards cancel events to an optional listener.
 */
package playservices;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

public class ErrorDialogFragment extends DialogFragment {

    private Dialog dialog;
    private DialogInterface.OnCancelListener cancelListener;
    private Dialog fallbackDialog;

    public static ErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        final ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Dialog checkedDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // The dialog's own cancel and dismiss listeners are cleared so that the fragment receives
        // these events once it shows the dialog.
        checkedDialog.setOnCancelListener(null);
        checkedDialog.setOnDismissListener(null);
        dialogFragment.dialog = checkedDialog;
        if (cancelListener != null) {
            dialogFragment.cancelListener = cancelListener;
        }

        return dialogFragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = this.dialog;
        // The dialog is held only in a field, so a fragment recreated by the system has none. It
        // then stops showing as a dialog and returns one empty AlertDialog, created once and
        // reused.
        if (dialog == null) {
            this.setShowsDialog(false);
            if (this.fallbackDialog == null) {
                this.fallbackDialog = (new AlertDialog.Builder(Preconditions.checkNotNull(this.getActivity()))).create();
            }

            dialog = this.fallbackDialog;
        }

        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

}
