/*
 * Lists all stored incidents and opens an incident screen for a tapped row. initOccurrenceAdapter
 * either builds and binds a new adapter or refills the cached one in place. refreshOccurrences
 * runs it whenever the data source reports an Incident change. When a new view starts with no
 * incidents, it shows a panel whose camera button opens the screen for creating one. refresh hands
 * the cached store to OccurrenceSync.sync instead of reloading the list itself.
 */
package ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import adapters.OccurrenceAdapter;

import app.dialog.BaseFragment;

import app.model.AccessDataSource;
import app.model.BaseEntity;
import app.model.DataSourceHolder;
import app.model.DataSourceListener;
import app.model.Incident;

import app.util.ViewUtils;

import br.com.briverio.activities.OcorrenciaActivity;
import br.com.briverio.activities.OcorrenciaEditarActivity;
import br.com.briverio.condomino.R;
import br.com.briverio.ekeyclient.EKeyClientService;

import lifecycle.FragmentHooks;

import app.sync.OccurrenceSync;

public class OccurrenceListFragment extends BaseFragment implements FragmentHooks, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, DataSourceListener
{
    /**
     * Fetched from DataSourceHolder on first use and reused afterwards, so the listener registered
     * in onAttach and every later load use the same object.
     */
    private AccessDataSource occurrenceStore;

    /**
     * Null means the next initOccurrenceAdapter call binds a new adapter to the list; non-null
     * means one is already bound and is refilled in place.
     */
    private OccurrenceAdapter occurrenceAdapter;

    /**
     * Refilling with clear, addAll and notifyDataSetChanged keeps the bound adapter and the list's
     * listeners. A new adapter is built only after onCreateView or onPauseFragment has cleared the
     * field.
     */
    private OccurrenceAdapter initOccurrenceAdapter(View view)
    {
        if (occurrenceAdapter == null) {
            occurrenceAdapter = new OccurrenceAdapter(getHostActivity(), getOccurrenceStore().loadAllIncidents());
            // Listeners are set only on this branch, which runs for every new view because
            // onCreateView clears the adapter first.
            ListView occurrenceList = view.findViewById(R.id.itens_lst);
            occurrenceList.setOnItemClickListener(this);
            occurrenceList.setOnItemLongClickListener(this);
            occurrenceList.setAdapter(occurrenceAdapter);
        } else {
            occurrenceAdapter.clear();
            occurrenceAdapter.addAll(getOccurrenceStore().loadAllIncidents());
            occurrenceAdapter.notifyDataSetChanged();
        }
        return occurrenceAdapter;
    }

    private AccessDataSource getOccurrenceStore()
    {
        if (occurrenceStore == null) {
            occurrenceStore = DataSourceHolder.getInstance(getHostActivity());
        }
        return occurrenceStore;
    }

    private void refreshOccurrences()
    {
        // The refresh is skipped when the host activity is no longer alive or the fragment has no
        // view, since it would touch views.
        if (ViewUtils.isActivityAlive(getHostActivity()) && getView() != null) {
            initOccurrenceAdapter(getView());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_ocorrencias, container, false);
        // A new view's list must be bound, so a cached adapter is dropped and built again.
        occurrenceAdapter = null;
        // Emptiness is judged once, right after the first load for this view. Later refreshes
        // neither show nor hide the panel.
        boolean empty = initOccurrenceAdapter(view).getCount() == 0;
        if (empty) {
            view.findViewById(R.id.camera_btn).setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(getHostActivity(),
                            OcorrenciaEditarActivity.class);
                    // The result returns to the host activity under request code 201, distinct
                    // from the 10 and 11 used by the row handlers.
                    getHostActivity().startActivityForResult(intent, 201);
                }
            });
            view.findViewById(R.id.novo_item_layout).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.novo_item_layout).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void refresh() {
        // Starts a sync of the cached store; the list itself is not reloaded here.
        OccurrenceSync.sync(getOccurrenceStore());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onServiceChanged(EKeyClientService service)
    {
        // Empty
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResumeFragment(Activity activity)
    {
        // Empty
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPauseFragment(Activity activity)
    {
        // After a pause, the next refresh builds and binds a new adapter instead of refilling the
        // old one.
        occurrenceAdapter = null;
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public void onItemChanged(BaseEntity item)
    {
        // Only Incident changes trigger a reload. It is posted to the main looper because it
        // rewrites the adapter and the list.
        if (item instanceof Incident) {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshOccurrences();
                }
            });
        }
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Click and long click both pass the item's uuid under the key "ocorrenciaId".
        Incident item = (Incident) parent.getItemAtPosition(position);
        Intent intent = new Intent(getHostActivity(), OcorrenciaActivity.class);
        intent.putExtra("ocorrenciaId", item.getUuid());
        getHostActivity().startActivityForResult(intent, 10);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {

        // A negative row id leaves the long press unhandled. Otherwise the same screen opens as
        // for a click, but under request code 11.
        if (id < 0) {
            return false;
        }

        Intent intent = new Intent(getHostActivity(), OcorrenciaActivity.class);
        intent.putExtra("ocorrenciaId", ((Incident) parent.getItemAtPosition(position)).getUuid());
        getHostActivity().startActivityForResult(intent, 11);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Registering before the view exists is why refreshOccurrences checks for both a view and
        // a live activity.
        getOccurrenceStore().addListener(this);
    }
}
