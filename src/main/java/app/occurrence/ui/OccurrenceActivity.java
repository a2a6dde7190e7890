/*
 * Shows one incident with its type, content, involved names, status and response, plus a list of
 * its sync items in a PhotoListAdapter. The incident is read from the repository by the uuid in
 * the Intent. onCreate builds the view, wires the answer button to the subclass's openForAnswer
 * and calls showOccurrence, which fills the texts and then calls refreshList. On its first call
 * refreshList creates the adapter and registers the activity with the repository, then sorts the
 * items. Later SyncItem changes only redraw the list.
 */
package app.occurrence.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.model.BaseEntity;
import app.model.CoreDataSource;
import app.model.DataSourceListener;
import app.model.Incident;
import app.model.SyncItem;
import br.com.briverio.condomino.R;
import app.util.DateTimeUtils;
import app.util.TextHelper;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class OccurrenceActivity extends Activity implements DataSourceListener {
    private Incident occurrence;
    private ListView listView;
    private List items = new ArrayList();
    private PhotoListAdapter adapter = null;
    private ProgressDialog progressDialog = null;

    abstract protected CoreDataSource getRepository();
    abstract protected void openForAnswer(Incident occurrence);

    /**
     * The incident is looked up once by the "ocorrenciaId" extra and cached in the field, so every
     * later call returns the same object.
     */
    private Incident getOccurrence() {
        String occurrenceId;
        if (occurrence == null) {
            occurrenceId = getIntent().getStringExtra("ocorrenciaId");
            occurrence = getRepository().findIncidentByUuid(occurrenceId);
        }
        return occurrence;
    }

    private void showOccurrence() {
        ViewUtils.setTextInActivity(this, R.id.typeView, getOccurrence().getTypeDescription());
        ViewUtils.setTextInActivity(this, R.id.occurrenceContent, getOccurrence().getContent());

        if (TextHelper.isNullOrEmpty(getOccurrence().getInvolvedNames())) {
            findViewById(R.id.involvedLabel).setVisibility(View.GONE);
            findViewById(R.id.involvedNamesView).setVisibility(View.GONE);
        } else {
            findViewById(R.id.involvedLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.involvedNamesView).setVisibility(View.VISIBLE);
            ViewUtils.setTextInActivity(this, R.id.involvedNamesView, getOccurrence().getInvolvedNames());
        }

        // When the incident has an end date, it is appended on its own line in day/month/year
        // form.
        String status = getOccurrence().getStatusLabel(this);
        if (getOccurrence().getEndDate() != null)
            status += "\nEnviada em: " + DateTimeUtils.formatWithPattern(getOccurrence().getEndDate(), "dd/MM/yyyy");
        ViewUtils.setTextInActivity(this, R.id.occurrenceStatus, status);

        // The field is used directly here; the getOccurrence calls above have already filled it.
        String response = occurrence.getResponse();

        if (TextHelper.isNullOrEmpty(response))
            ViewUtils.setTextInActivity(this, R.id.responseView, "SEM RESPOSTA");
        else {
            if (getOccurrence().getResponseDate() != null)
                response += ".\nRespondido em: " + DateTimeUtils.formatWithPattern(getOccurrence().getResponseDate(), "dd/MM/yyyy HH:mm");
            ViewUtils.setTextInActivity(this, R.id.responseView, response);
        }

        // A fresh list receives the incident's items, and refreshList below builds the adapter
        // around this list.
        items = new ArrayList();
        items.addAll(getOccurrence().getItems());
        refreshList();
    }

    private void sortItems(List items) {
        // Worked example: items created on day 1, on day 3 and with no date first sort as day 3,
        // day 1, none, because this comparison is newest first with nulls last. The reverse below
        // then makes them none, day 1, day 3.
        Collections.sort(this.items, new Comparator<SyncItem>() {
            @Override
            public int compare(SyncItem o1, SyncItem o2) {
                if (o2.getCreatedDate() == null && o1.getCreatedDate() == null)
                    return 0;
                else if (o2.getCreatedDate() == null)
                    return -1;
                else if (o1.getCreatedDate() == null)
                    return 1;
                return o2.getCreatedDate().compareTo(o1.getCreatedDate());
            }
        });
        // After reversing, items without a creation date come first, followed by the rest from
        // oldest to newest.
        Collections.reverse(this.items);
    }

    private void refreshList() {
        if (adapter == null) {
            adapter = new PhotoListAdapter(this, items);
            listView.setAdapter(adapter);
            // The listener is registered only once the adapter exists, so onItemChanged can use
            // adapter without checking for null.
            getRepository().addListener(this);
        }

        sortItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemChanged(BaseEntity object) {
        if (object instanceof SyncItem) {
            // This redraws the list without sorting it again.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.occurrence_layout);

        listView = findViewById(R.id.listView);

        View answerLayout = findViewById(R.id.answerButton);
        answerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForAnswer(getOccurrence());
            }
        });

        showOccurrence();
    }
}
