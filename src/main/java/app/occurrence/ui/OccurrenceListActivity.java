/*
 * Shows the repository's incidents with the latest end date first. A background load and the
 * repository's change callbacks both merge incidents into one list that the adapter reads
 * directly, skipping any already present. Every merge re-sorts that list in place and refreshes
 * the view. Subclasses supply the repository and react to clicks, new-incident requests and the
 * end of a load.
 */
package app.occurrence.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.model.BaseEntity;
import app.model.DataSourceListener;
import app.model.Incident;
import br.com.briverio.condomino.R;
import app.model.CoreDataSource;

public abstract class OccurrenceListActivity extends Activity implements
		DataSourceListener {

	private ListView listView;

	private List<Incident> occurrences = new ArrayList<Incident>();

	private OccurrenceAdapter adapter = null;

	private ProgressDialog progressDialog = null;

	protected abstract void onOccurrenceClick(Incident item);

	protected abstract CoreDataSource getRepository();

	protected abstract void onNewOccurrence();

	protected abstract void onOccurrencesLoaded();

	/**
	 * contains relies on the incident's equals, so an incident already listed is kept as it is and
	 * the newer instance is dropped.
	 */
	protected void addOccurrence(Incident occorrencia) {
		if (!occurrences.contains(occorrencia)) {
			occurrences.add(occorrencia);
		}
	}

	/**
	 * Shows a cancellable progress dialog, spins the update label if it is already visible, and
	 * loads on a worker thread. Views and the shown list are touched only in onPostExecute.
	 */
	private void loadOccurrences() {

		final ProgressDialog dlg = ProgressDialog.show(this,
				getString(R.string.loading_title),
				getString(R.string.loading_message), true, true);

		dlg.setCancelable(true);

		final TextView lastUpdate = findViewById(R.id.lastUpdateText);

		if (lastUpdate.getVisibility() == View.VISIBLE) {
			Animation rotation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.rotate);
			lastUpdate.startAnimation(rotation);
		}

		new AsyncTask<Void, Void, Boolean>() {

			private List<Incident> data;

			@Override
			protected Boolean doInBackground(Void... params) {

				try {
					// Both calls run on the worker thread, including the subclass hook
					// onOccurrencesLoaded. An exception from either turns the result into false
					// and shows the error toast.
					data = getRepository().loadAllIncidents();

					onOccurrencesLoaded();

				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				if (result) {
					for (Incident item : data) {
						addOccurrence(item);
					}
					// The format argument is the current Date. The label becomes visible here, so
					// later reloads also spin it.
					String now = getString(
							R.string.occurrencesUpdatedAt,
							new Date());
					lastUpdate.setText(now);
					lastUpdate.setVisibility(View.VISIBLE);
					showOccurrences();

				} else {
					Toast.makeText(
							OccurrenceListActivity.this,
							R.string.occurrencesLoadError,
							Toast.LENGTH_LONG).show();
				}

				if (dlg != null)
					dlg.dismiss();

			}

			@Override
			protected void onPreExecute() {
			}

		}.execute((Void) null);

	}

	/**
	 * Sorting ascending by end date and then reversing puts the most recent end date first. For
	 * example, end dates on days 1, 3 and 2 end up ordered 3, 2, 1.
	 */
	private void sortOccurrences(List<Incident> ignored) {
		Collections.sort(occurrences, new Comparator<Incident>() {

			@Override
			public int compare(Incident lhs, Incident rhs) {
				return lhs.getEndDate().compareTo(rhs.getEndDate());
			}
		});
		Collections.reverse(occurrences);
	}

	private void showOccurrences() {
		// The adapter is created once over the same list object, so later merges only need the
		// in-place sort and notifyDataSetChanged.
		if (adapter == null) {
			this.adapter = new OccurrenceAdapter(this, occurrences);
			this.listView.setAdapter(adapter);
		}
		sortOccurrences(occurrences);
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onItemChanged(BaseEntity item) {
		if (item instanceof Incident) {
			addOccurrence((Incident) item);
			showOccurrences();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.occurrence_list);

		listView = findViewById(R.id.itemList);

		View lastUpdate = findViewById(R.id.lastUpdateText);
		lastUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadOccurrences();
			}
		});
		// The label stays invisible until the first successful load, so the first load starts no
		// rotation.
		lastUpdate.setVisibility(View.INVISIBLE);

		findViewById(R.id.newOccurrenceButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onNewOccurrence();
					}
				});

		// Registers before the first load, so incidents reported through onItemChanged while it
		// runs are merged too.
		getRepository().addListener(this);

		loadOccurrences();

	}

}
