/*
 * Binds GuestPass invites to rows with guest name, a status dot, a date or time and a background
 * chosen by whether the invite has an event. Each bind sets new click handlers that capture the
 * invite, so a recycled row acts on the invite it now shows. Taps open the invite details and a
 * long press opens the options dialog, both through the Activity kept at construction.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.dialog.GuestPasswordDialog;

import app.model.GuestPass;

import app.util.DateTimeUtils;

import br.com.briverio.condomino.R;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Date;
import java.util.List;

public class InviteAdapter extends ArrayAdapter{

    private LayoutInflater inflater;
    /**
     * Held for the dialogs opened from row clicks, which need an Activity rather than any Context.
     */
    private Activity activity;

    public InviteAdapter(Activity activity, List invites) {
        super(activity, R.layout.list_invite_item, invites);
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
    }

    @Override
    public long getItemId(int position) {
        return ((GuestPass)getItem(position)).getDbId();
    }

    @Override
    public View getView(int position, View contView, ViewGroup parent) {
        View view;
        if (contView == null) {  // if it's not recycled, initialize some attributes
            view = inflater.inflate(R.layout.list_invite_item, null);
        } else {
            view = contView;
        }
        GuestPass invite = (GuestPass) getItem(position);
        bindInvite(invite, view);
        return view;
    }

    /**
     * Returns the same view it receives; getView ignores the result.
     */
    private View bindInvite(final GuestPass invite, View view) {
        RelativeLayout layout = view.findViewById(R.id.background_layout_item);
        // A null invite hides the row and clears both listeners, so a recycled row cannot open the
        // previous invite's dialogs.
        if (invite == null) {
            view.setOnLongClickListener(null);
            view.setOnClickListener(null);
            view.setVisibility(View.INVISIBLE);
            return view;
        }
        view.setVisibility(View.VISIBLE);
        TextInputEditText txtPersonName = view.findViewById(R.id.person_name_txt);
        TextInputEditText txtDateTime = view.findViewById(R.id.invite_datetime_txt);
        ImageView statusImg = view.findViewById(R.id.invite_status_img);
        layout.setBackgroundResource(invite.hasEvent() ? R.drawable.bordered_list_item_event : R.drawable.bordered_list_item_password);
        // Status checks run in order: verification mode "T" is green; then, with an access time
        // and send method "E-KEY.IO", "Revogada" or "Erro" is red and anything else green;
        // otherwise "Revogada" is red, and the rest is blue when a send method is set, yellow when
        // not.
        int statusId;
        Date dateInvite;
        // Visual status
        if ("T".equals(invite.getVerificationMode())) {
            statusId = R.drawable.circle_green;;
        } else if (invite.getAccessAt()!= null && "E-KEY.IO".equals(invite.getSendMethod())) {
            if ("Revogada".equals(invite.getStatus()) || "Erro".equals(invite.getStatus())) {
                statusId = R.drawable.circle_red;
            } else {
                statusId = R.drawable.circle_green;
            }
        } else if ("Revogada".equals(invite.getStatus())) {
            statusId = R.drawable.circle_red;
        } else {
            statusId = (invite.getSendMethod() != null) ? R.drawable.circle_blue : R.drawable.circle_yellow;
        }
        // Visual de data e horario
        boolean hasAccessTime;
        // The access time wins over the validity end, and the flag passed to formatDateOrTime
        // records which of the two is shown.
        if (invite.getAccessAt() != null) {
            hasAccessTime = true;
            dateInvite = invite.getAccessAt();
        } else {
            hasAccessTime = false;
            dateInvite = invite.getValidUntil();
        }
        // set values
        if (invite.getGuestName() != null) {
            txtPersonName.setText(invite.getGuestName());
        } else {
            txtPersonName.setText(R.string.label_guest_not_specified);
        }
        statusImg.setImageResource(statusId);
        String dateText = DateTimeUtils.formatDateOrTime(dateInvite, hasAccessTime);
        txtDateTime.setText(dateText);

        // Returning true consumes the long press, so the details click does not also fire.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                GuestPasswordDialog.showOptionsDialog(activity, invite);
                return true;
            }
        });
        
        // One listener is set on the row and on both text fields, so a tap on a field also opens
        // the details.
        View.OnClickListener detailsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GuestPasswordDialog.showInviteDetails(activity, invite);
            }
        };
        view.setOnClickListener(detailsListener);
        txtDateTime.setOnClickListener(detailsListener);
        txtPersonName.setOnClickListener(detailsListener);

        return view;
    }

}
