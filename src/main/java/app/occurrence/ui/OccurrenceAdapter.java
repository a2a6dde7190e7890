/*
 * Binds Incident objects to list rows and puts a header with the status label above the first row
 * of each run of equal statuses. Row taps are passed on to
 * OccurrenceListActivity.onOccurrenceClick.
 */
package app.occurrence.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Incident;
import br.com.briverio.condomino.R;
import app.util.DateTimeUtils;

import java.util.List;

public class OccurrenceAdapter extends ArrayAdapter {
    private OccurrenceListActivity activity;

    public OccurrenceAdapter(OccurrenceListActivity activity, List items) {
        super(activity, R.layout.occurrence_item, R.id.occurrenceTitle, items);
        this.activity = activity;
    }

    public long getItemId(int position) {
        return ((Incident) getItem(position)).getDbId();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = super.getView(position, convertView, parent);
        }

        TextView occurrenceTitle = convertView.findViewById(R.id.occurrenceTitle);
        TextView contentView = convertView.findViewById(R.id.occurrenceContent);
        TextView dateView = convertView.findViewById(R.id.occurrenceDate);
        TextView protocolView = convertView.findViewById(R.id.protocolView);

        View headerLayout = convertView.findViewById(R.id.headerLayout);
        final Incident occurrence = (Incident) getItem(position);
        if (occurrence != null) {
            // Each row's status is compared only with the row before it, so a status that appears
            // in two separate runs gets two headers. getStatus must be non-null for equals to be
            // called.
            boolean isFirstOfGroup = position == 0 || !occurrence.getStatus().equals(((Incident) getItem(position - 1)).getStatus());

            // configurar o display do cabeçalho, preenchendo a descrição dele
            if (isFirstOfGroup) {
                headerLayout.setVisibility(View.VISIBLE);
                TextView headerText = convertView.findViewById(R.id.headerText);
                headerText.setText(occurrence.getStatusLabel(activity));
            } else
                headerLayout.setVisibility(View.GONE);

            occurrenceTitle.setText(occurrence.getTypeDescription());
            dateView.setText(DateTimeUtils.formatDateOrTime(occurrence.getEndDate(), true));
            protocolView.setText(occurrence.getProtocolNumber());
            contentView.setText(occurrence.getContent());
        }

        // The listener is set on every bind so that a recycled row reports the incident at its
        // current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onOccurrenceClick(occurrence);
            }
        });

        return convertView;
    }
}
