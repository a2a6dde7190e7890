/*
 * Binds AccessRequest notifications to rows showing guest name, generation time, a status icon and
 * label, and the access password or a placeholder. The icon and label both come from
 * NotificationStatus using the request's sync status, and rows are reused when recycled. getItemId
 * returns the request's database id.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.AccessRequest;

import app.util.DateTimeUtils;

import app.util.TextHelper;

import br.com.briverio.condomino.R;

import java.util.List;

import status.NotificationStatus;

public class NotificationAdapter extends ArrayAdapter {

    private LayoutInflater inflater;

    public NotificationAdapter(Context context, List requests) {
        super(context, R.layout.list_notification_item, requests);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public long getItemId(int position) {
        return ((AccessRequest)getItem(position)).getDbId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        TextView textDe;
        TextView textSendDate;
        TextView textPassword;
        TextView textSendMethod;
        ImageView imgSender;
        ImageView imgStage;
        AccessRequest notification;

        if (convertView == null) {  // if it's not recycled, initialize some attributes
            view = inflater.inflate(R.layout.list_notification_item, null);
        } else {
            view = convertView;
        }
        textDe = view.findViewById(R.id.txt_de);
        textSendMethod = view.findViewById(R.id.txt_modo_envio);
        textSendDate = view.findViewById(R.id.txt_horario_envio);
        textPassword = view.findViewById(R.id.history_senha);
        imgSender = view.findViewById(R.id.img_history_sender);
        imgStage = view.findViewById(R.id.status_sended_image);

        // Forced visible on each bind, so the sender image shows whatever state a recycled row was
        // in.
        imgSender.setVisibility(View.VISIBLE);
        notification = (AccessRequest) getItem(position);
        // A null item leaves the recycled row's previous texts and icons in place.
        if (notification != null) {
            // Icon and label come from the same sync status, so they always describe the same
            // state.
            imgStage.setImageResource(NotificationStatus.getStatusIcon(notification.getSyncStatus()));

            textSendMethod.setText(NotificationStatus.getStatusLabel(notification.getSyncStatus()));

            // Visual guest
            if (notification.getGuestName() != null) {
                textDe.setText(notification.getGuestName());
            } else {
                textDe.setText(R.string.label_guest_not_specified);
            }

            String dateText = DateTimeUtils.formatDateTime(notification.getGeneratedAt());
            textSendDate.setText(dateText);
            // The password counts as present only when getPassword(false) is non-null and
            // non-empty; the displayed text then comes from getPassword(true), and otherwise
            // "------" is shown.
            final boolean hasAccessPass = !TextHelper.isNullOrEmpty(notification.getPassword(false));
            textPassword.setText(hasAccessPass ? notification.getPassword(true) : "------");
        }
        return view;
    }
}
