/*
 * Builds an SMS form holding a phone field and a message field. fillFields fills them from a guest
 * pass, and show puts them in a confirm dialog whose send button hands their current text to
 * SmsSender.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.model.AccessMessage;
import app.model.GuestPass;
import app.util.SmsSender;

/**
 * Sends an invite by SMS: a form with the guest's phone and the invite text, both editable, sent
 * through SmsSender when confirmed.
 */
public class SmsDialog {
    private final Activity activity;
    private final EditText phoneEdit;
    private final EditText messageEdit;

    public SmsDialog(Activity activity) {
        this.activity = activity;
        // Both fields are built once here, so text set by fillFields before show appears in the
        // dialog.
        phoneEdit = new EditText(activity);
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneEdit.setHint("Telefone");
        messageEdit = new EditText(activity);
        messageEdit.setHint("Mensagem");
    }

    /**
     * Overwrites anything already typed. The message is the invite text from AccessMessage, built
     * with a limit of 160.
     */
    public void fillFields(GuestPass key, Activity activity) {
        phoneEdit.setText(key.getGuestPhone());
        messageEdit.setText(new AccessMessage(key).buildMessage(160));
    }

    public void show() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(phoneEdit);
        layout.addView(messageEdit);
        new AlertDialog.Builder(activity)
                .setTitle("Enviar convite por SMS")
                .setView(layout)
                .setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fields are read at click time, so edits made in the dialog are what
                        // gets sent. Cancel only dismisses.
                        SmsSender.sendSms(activity, phoneEdit.getText().toString(), messageEdit.getText().toString());
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }
}
