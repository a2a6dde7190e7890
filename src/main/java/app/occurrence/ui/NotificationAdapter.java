/*
 * Binds Message objects to list rows with group headers and shows a message's details in a dialog,
 * where messages that have options can be answered. The list it wraps is the caller's own list,
 * which is sorted elsewhere, and tapping a row opens showDetails. showDetails remembers the shown
 * message and its two response text views. onItemChanged, called by the repository the adapter is
 * registered with, rewrites those views when that message changes, such as after an answer is
 * saved. Answer choices and read marking go to the NotificationListener passed in.
 */
package app.occurrence.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.BaseEntity;
import app.model.DataSourceListener;
import app.model.Message;
import br.com.briverio.condomino.R;
import app.util.DateTimeUtils;
import app.util.TextHelper;

import br.com.briverio.aicore.activity.ImageViewerActivity;

import java.util.List;

public class NotificationAdapter extends ArrayAdapter implements DataSourceListener {
    /**
     * This is the same instance handed to super, so countInGroup sees exactly the rows being
     * displayed.
     */
    private List notifications;
    private Message shownNotification = null;
    private TextView deadlineView = null;
    private TextView answerView = null;
    private NotificationListener listener;

    public NotificationAdapter(Context context, List notifications, NotificationListener listener) {
        // super fills the notificationTitle view of each new row from toString, and getView
        // overwrites it afterwards.
        super(context, R.layout.notification_item, R.id.notificationTitle, notifications);
        this.listener = listener;
        this.notifications = notifications;
    }

    /**
     * Counts every message in the whole list with this display code, not only the adjacent run.
     * For codes 5,5,7,5 the first row's header shows 3, and the fourth row gets its own header
     * that also shows 3.
     */
    private int countInGroup(int groupDisplayCode) {
        int count = 0;
        for (Message ticket : (List<Message>) notifications)
            if (ticket.getDisplayCode() == groupDisplayCode)
                ++count;
        return count;
    }

    public void showDetails(final Message notification) {
        final Dialog dialog = new Dialog(getContext());
        View dialogContent = dialog.getLayoutInflater().inflate(R.layout.notification_dialog, null);

        TextView notificationTitle = dialogContent.findViewById(R.id.notificationTitle);
        ImageView notificationIcon = dialogContent.findViewById(R.id.notificationIcon);
        TextView groupDescription = dialogContent.findViewById(R.id.groupDescription);
        TextView dateView = dialogContent.findViewById(R.id.dateView);

        ImageView pictureView = dialogContent.findViewById(R.id.pictureView);
        TextView contentView = dialogContent.findViewById(R.id.contentView);

        notificationTitle.setText(notification.getTitle());
        groupDescription.setText(notification.getGroupDescription());
        notificationIcon.setImageResource(notification.getAudienceLabelResId());
        dateView.setText(DateTimeUtils.formatDateTime(notification.getPublicationDate()));

        // altura mínima de 768 para carregar a imagem
        int desiredHeight = Math.max(dialog.getWindow().getDecorView().getHeight(), 768);
        Bitmap image = notification.loadScaledPicture(getContext(), 0, desiredHeight);
        if (image == null)
            pictureView.setVisibility(View.GONE);
        else {
            pictureView.setImageBitmap(image);
            pictureView.setVisibility(View.VISIBLE);
            pictureView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent imageIntent = new Intent(getContext(), ImageViewerActivity.class);
                    imageIntent.putExtra("img_file", notification.getPicturePath(getContext(), 1));
                    imageIntent.putExtra("img_title", notification.getTitle());
                    getContext().startActivity(imageIntent);
                }
            });
        }
        contentView.setText(notification.getContent());

        View responseContainer = dialogContent.findViewById(R.id.responseContainer);
        // This local shadows the field. It holds the deadline or answer-date line and is kept in
        // deadlineView, while selectedOption is kept in the field answerView.
        final TextView deadlineView = dialogContent.findViewById(R.id.responseText);

        final TextView selectedOption = dialogContent.findViewById(R.id.responseButton);
        if (notification.hasOptions()) {
            // se já foi respondido, mostrar a data da resposta, senão, mostrar o prazo de resposta
            deadlineView.setText(notification.getResponseDate() == null ?
                            getContext().getString(R.string.responseDeadlineFormat, notification.getResponseDeadline()) :
                            getContext().getString(R.string.respondedOnFormat, notification.getResponseDate())
            );

            selectedOption.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // setItems needs a CharSequence array. The tapped index which maps back into
                    // the same options list, so the listener gets the original string.
                    final List<String> options = notification.getOptions();
                    CharSequence[] opcoes = new CharSequence[options.size()];
                    int i = 0;
                    for (String o : options)
                        opcoes[i++] = o;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.chooseOptionTitle)
                            .setItems(opcoes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The activity sends the choice in the background. The texts
                                    // in this dialog change only through onItemChanged after the
                                    // save.
                                    listener.onOptionSelected(notification, options.get(which));
                                }
                            });
                    builder.create().show();
                }
            });

            // A null or empty response shows the awaiting-response text instead of the chosen
            // option.
            if (TextHelper.isNullOrEmpty(notification.getResponse()))
                selectedOption.setText(R.string.awaitingResponse);
            else
                selectedOption.setText(notification.getResponse());
            responseContainer.setVisibility(View.VISIBLE);
        } else {
            responseContainer.setVisibility(View.GONE);
        }

        dialog.setContentView(dialogContent);
        dialog.setTitle(notification.getGroupDescription());
        dialog.show();

        // Only the most recently opened dialog is tracked, so opening another message's details
        // redirects later updates to the new dialog's views.
        this.shownNotification = notification;
        this.deadlineView = deadlineView;
        this.answerView = selectedOption;

        // marcar a notificação como lida
        listener.markAsRead(notification);
    }

    public long getItemId(int position) {
        // The database id serves as the row id.
        return ((Message) getItem(position)).getDbId();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; super inflates a new row only when there is none.
        if (convertView == null)
            convertView = super.getView(position, convertView, parent);

        TextView notificationTitle = convertView.findViewById(R.id.notificationTitle);
        ImageView notificationIcon = convertView.findViewById(R.id.notificationIcon);
        TextView groupDescription = convertView.findViewById(R.id.groupDescription);
        TextView dateView = convertView.findViewById(R.id.dateView);

        View headerLayout = convertView.findViewById(R.id.headerLayout);
        final Message ticket = (Message) getItem(position);
        if (ticket != null) {
            // se for o primeiro OU o código de exibição do tópico atual for diferente do displayCode do item anterior
            // ou seja, se for o start de um grupo novo
            boolean isFirstOfGroup = position == 0 || ticket.getDisplayCode() != ((Message) getItem(position - 1)).getDisplayCode();
            if (isFirstOfGroup) {
                headerLayout.setVisibility(View.VISIBLE);
                TextView headerText = convertView.findViewById(R.id.headerText);
                TextView headerCount = convertView.findViewById(R.id.headerCount);
                // The display code is an int, so setText(int) treats it as a string resource id.
                headerText.setText(ticket.getDisplayCode());
                headerCount.setText(getContext().getString(R.string.groupCount, countInGroup(ticket.getDisplayCode())));
            } else
                headerLayout.setVisibility(View.GONE);
            notificationTitle.setText(ticket.getTitle());
            groupDescription.setText(ticket.getGroupDescription());
            notificationIcon.setImageResource(ticket.getAudienceLabelResId());
            dateView.setText(DateTimeUtils.formatDateTime(ticket.getPublicationDate()));

            // The click listener is set again on every bind because a recycled row may still hold
            // a listener for a different message.
            convertView.findViewById(R.id.row).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDetails(ticket);
                }
            });
        }

        return convertView;
    }

    @Override
    public void onItemChanged(BaseEntity object) {
        if (object instanceof Message) {
            final Message notification = (Message)object;
            // Only the message currently shown in a dialog is updated, using the views saved by
            // showDetails.
            if (notification.equals(shownNotification)) {
                String text = notification.getResponseDate() == null ?
                                getContext().getString(R.string.responseDeadlineFormat, notification.getResponseDeadline()) :
                                getContext().getString(R.string.respondedOnFormat, notification.getResponseDate());
                deadlineView.setText(text);
                if (TextHelper.isNullOrEmpty(notification.getResponse()))
                    answerView.setText(R.string.awaitingResponse);
                else
                    answerView.setText(notification.getResponse());
            }
        }
    }
}
