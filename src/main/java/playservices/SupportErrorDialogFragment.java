/*
 * AndroidX DialogFragment that shows a dialog supplied through newInstance and relays cancellation
 * to an optional listener. The dialog passed in must not be null, since newInstance checks it
 * before storing it.
 */
package playservices;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.Preconditions;

public class SupportErrorDialogFragment extends DialogFragment {

    private Dialog dialog;
    private DialogInterface.OnCancelListener cancelListener;
    private Dialog fallbackDialog;

    public static SupportErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        final SupportErrorDialogFragment dialogFragment = new SupportErrorDialogFragment();
        final Dialog checkedDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Clearing the dialog's listeners leaves cancel and dismiss handling to the fragment while
        // it shows the dialog.
        checkedDialog.setOnCancelListener(null);
        checkedDialog.setOnDismissListener(null);
        dialogFragment.dialog = checkedDialog;
        if (cancelListener != null) {
            dialogFragment.cancelListener = cancelListener;
        }

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = this.dialog;
        // After recreation the dialog is null. In that case setShowsDialog(false) is called and an empty
        // dialog, built once from getActivity(), is kept and reused.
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

    @Override
    public void onCancel(DialogInterface dialog) {
        // Forwards the cancel event only when a listener was given at creation; otherwise nothing
        // beyond the framework's own handling happens.
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialog);
        }
    }
}
