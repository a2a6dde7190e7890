/*
 * Lists facilities grouped by condominium and refreshes them on a worker thread through the
 * subclass's fetchItems. The time of the last refresh is shown in a label, and tapping it starts
 * another refresh. Across recreation, the items are serialized to a private file and the refresh
 * time goes into the saved state. On restore the cached list is shown, then refreshed again if it
 * is empty or stale. The adapter reads the items list directly, so the list is sorted in place
 * before each redraw.
 */
package app.occurrence.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.model.Facility;
import br.com.briverio.condomino.R;

public abstract class ResourceListActivity extends Activity {

	private ListView listView;
	private List<Facility> items = new ArrayList<Facility>();
	private ResourceListAdapter adapter = null;
	private ProgressDialog progressDialog = null;
	private Date lastUpdate = null;

	protected abstract boolean fetchItems();

	public abstract void onItemSelected(Facility item);

	/**
	 * Duplicates are detected with Facility's equals, so an equal item already listed is kept and
	 * the new one dropped.
	 */
	protected void addItem(Facility facility) {
		if (!items.contains(facility)) {
			items.add(facility);
		}
	}

	/**
	 * Matches the itemId argument against each item's UUID. A newly created Facility is not
	 * added to the list. itemId must be non-null.
	 */
	protected Facility findOrCreateItem(String condominioId,
			String itemId) {
		for (Facility item : items) {
			if (itemId.equals(item.getUuid())) {
				return item;
			}
		}

		return new Facility(condominioId, itemId);
	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void showProgress(int title) {
		progressDialog = new ProgressDialog(ResourceListActivity.this);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(title);
		progressDialog.setMessage(getString(R.string.loadingResources));
		progressDialog.show();
	}

	/**
	 * Skips the dismissal while the activity is finishing; onDestroy dismisses any dialog still
	 * showing.
	 */
	protected void hideProgress() {
		if (progressDialog != null && !isFinishing()) {
			dismissProgress();
		}
	}

	@Override
	protected void onDestroy() {
		dismissProgress();
		super.onDestroy();
	}

	/**
	 * Uses now when no refresh time is known, then re-sorts and redraws the list.
	 */
	protected void showLastUpdate() {
		TextView txt = findViewById(R.id.lastUpdateText);
		String now = getString(R.string.resourcesUpdatedAt,
				lastUpdate != null ? lastUpdate : new Date());
		txt.setText(now);
		txt.setVisibility(View.VISIBLE);
		showItems();
	}

	/**
	 * The comparator orders descending by condominium name, then by name, and the reverse turns
	 * that into ascending order. For example, (B, y) and (A, x) sort to (B, y), (A, x) and are
	 * reversed to (A, x), (B, y). This keeps each condominium's rows adjacent for the adapter's
	 * headers.
	 */
	private void sortItems(List<Facility> collection) {
		Collections.sort(items, new Comparator<Facility>() {

			@Override
			public int compare(Facility lhs, Facility rhs) {
				int result = rhs.getCondominioName().compareTo(
						lhs.getCondominioName());
				if (result == 0) {
					result = rhs.getName().compareTo(lhs.getName());
				}
				return result;
			}
		});
		Collections.reverse(items);
	}

	private void showItems() {
		if (adapter == null) {
			this.adapter = new ResourceListAdapter(this, items);
			this.listView.setAdapter(adapter);
		}
		sortItems(items);
		adapter.notifyDataSetChanged();
	}

	private void refreshItems() {

		final TextView lastUpdate = findViewById(R.id.lastUpdateText);

		if (lastUpdate.getVisibility() == View.VISIBLE) {
			Animation rotation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.rotate);
			lastUpdate.startAnimation(rotation);
		}

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				try {
					// The refresh time is the moment the fetch starts, taken on the worker thread.
					ResourceListActivity.this.lastUpdate = new Date();
					return fetchItems();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				hideProgress();

				if (result) {
					showLastUpdate();
				} else {
					Toast.makeText(ResourceListActivity.this,
							R.string.resourcesLoadError,
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the fetch and shows a non-cancellable dialog that
				// onPostExecute hides.
				showProgress(R.string.loadingResources);
			}
		}.execute((Void) null);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.resource_list);

		listView = findViewById(R.id.resourceList);

		View lastUpdate = findViewById(R.id.lastUpdateText);
		lastUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshItems();
			}
		});
		lastUpdate.setVisibility(View.INVISIBLE);

		// After recreation, the decision is left to onRestoreInstanceState, which refreshes only
		// when the cache is empty or stale.
		if (savedInstanceState == null) {
			refreshItems();
		}

	}

	/**
	 * ObjectOutputStream needs the list and every element to be Serializable. Otherwise
	 * writeObject throws, and onSaveInstanceState catches and logs the exception.
	 */
	private static void writeCache(Context context, String key, Object data)
			throws IOException {
		FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(data);
		oos.close();
		fos.close();
	}

	private static Object readCache(Context context, String key)
			throws IOException, ClassNotFoundException {
		FileInputStream fis = context.openFileInput(key);
		ObjectInputStream ois = new ObjectInputStream(fis);
		return ois.readObject();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		try {
			lastUpdate = new Date(
					savedInstanceState.getLong("recursos_cache_dh_atualizacao"));
			// A missing or unreadable cache file throws here; the exception is logged and the
			// current list is kept.
			List<Facility> itens = (List<Facility>) readCache(this,
					"recursos_cache_itens");
			if (itens != null) {
				this.items = itens;
				showLastUpdate();
			}
		} catch (ClassNotFoundException | IOException e) {
			e.printStackTrace();
		}

		// cached data older than five minutes is reloaded
		Date ref = new Date(new Date().getTime() - 5 * 60 * 1000);

		// The cutoff is 5 * 60 * 1000 = 300000 ms before now. A refresh time six minutes old falls
		// before it and triggers a reload, and a time restored from 0 always does.
		if (items == null || items.size() == 0 || lastUpdate == null
				|| lastUpdate.before(ref)) {
			refreshItems();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Stays 0 when there has been no refresh. That value restores as a Date at the epoch and
		// so counts as stale.
		long dh = 0;
		if (lastUpdate != null) {
			dh = lastUpdate.getTime();
		}

		outState.putLong("recursos_cache_dh_atualizacao", dh);
		try {
			writeCache(this, "recursos_cache_itens", this.items);
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}
}
