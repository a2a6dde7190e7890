/*
 * Lists up to 50 guest passes from the data source, with a toggle in the host activity choosing
 * which filter argument the load gets. The adapter is cached in historyAdapter and is rebuilt
 * whenever that field is cleared and initHistoryList runs again: on a new view, a toggle click or
 * a GuestPass change. Pausing only clears the cache, so the list keeps showing its old adapter
 * until one of those events. The row handlers fetch the pass behind a row by the adapter's item id
 * and show it in a dialog.
 */
package ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import adapters.InviteAdapter;

import app.dialog.BaseFragment;
import app.dialog.GuestPasswordDialog;

import app.model.AccessDataSource;
import app.model.BaseEntity;
import app.model.DataSourceHolder;
import app.model.DataSourceListener;
import app.model.GuestPass;

import br.com.briverio.condomino.R;
import br.com.briverio.ekeyclient.EKeyClientService;

import lifecycle.FragmentHooks;

@SuppressLint("InflateParams")
public class HistoryListFragment extends BaseFragment implements FragmentHooks, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, DataSourceListener
{
    /**
     * Null means the next initHistoryAdapter call must load and bind again; every reload path
     * clears it first.
     */
    private InviteAdapter historyAdapter = null;

    /**
     * Found in the activity's layout during onAttach, so it may be null, and a null toggle counts
     * as unchecked.
     */
    private ToggleButton allToggle;

    /**
     * Returns null and binds nothing when the fragment has no view or the layout lacks
     * listHistory, such as when a posted change runs after the view is gone.
     */
    private InviteAdapter initHistoryList(View view)
    {
        if (view == null) {
            return null;
        }

        ListView historyList = view.findViewById(R.id.listHistory);
        if (historyList == null) {
            return null;
        }

        return initHistoryAdapter(historyList);
    }

    private InviteAdapter initHistoryAdapter(ListView historyList)
    {
        if (historyAdapter == null) {
            // Loads a page of 50 passes. A checked toggle passes null as the second argument,
            // while an unchecked or missing toggle passes "N".
            historyAdapter = new InviteAdapter(getHostActivity(), getHistoryStore().loadPageOfKeys(50, allToggle != null && allToggle.isChecked() ? null : "N"));
            historyAdapter.notifyDataSetChanged();
            historyAdapter.notifyDataSetInvalidated();
            // Binding happens only when a new adapter is built, so a cached adapter is returned
            // without touching the list.
            historyList.setAdapter(historyAdapter);
        }
        return historyAdapter;
    }

    private AccessDataSource getHistoryStore()
    {
        return DataSourceHolder.getInstance(getHostActivity());
    }

    /**
     * The cache is cleared first to force a new load, since initHistoryAdapter reuses any existing
     * adapter.
     */
    private void reloadHistory(View view)
    {
        Log.v("TAG_REFRESH_LIST", "Historico Fragment: onResumeFragment");

        historyAdapter = null;
        initHistoryList(view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_history, container, false);
        // A new view's list must be bound, so a cached adapter is dropped and built again.
        historyAdapter = null;
        initHistoryList(view);

        return view;
    }

    @Override
    public void refresh() {
        // Empty
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onServiceChanged(EKeyClientService service)
    {
        // noop
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResumeFragment(Activity activity)
    {
        Log.v("TAG_LIFE_CYCLE", "Historico Fragment: onResumeFragment");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPauseFragment(Activity activity)
    {
        Log.v("TAG_LIFE_CYCLE", "Historico Fragment: onPauseFragment");
        // This does not unbind the shown adapter; it only makes the next reload build a new one,
        // and onResumeFragment does not start one.
        historyAdapter = null;
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public void onItemChanged(BaseEntity item)
    {
        // Only GuestPass changes reload this list.
        if (item instanceof GuestPass) {
            // Posted to the main looper because the reload sets an adapter on the ListView.
            // getView() is read when the runnable runs, so it may be null, and then nothing is
            // bound.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    reloadHistory(getView());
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
        // The adapter is read from the clicked list rather than from the field, which pause and
        // reload clear to null.
        InviteAdapter historyAdapter = (InviteAdapter) parent.getAdapter();
        // The row's item id is taken from the list's adapter and then used to fetch the pass from
        // the store.
        long pass_id = historyAdapter.getItemId(position);
        GuestPass pass = getHistoryStore().findIssuedKeyById(pass_id);
        GuestPasswordDialog.showInviteDetails(getHostActivity(), pass);
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Uses the same lookup as a click but shows the options dialog. Returning true consumes
        // the long press.
        InviteAdapter historyAdapter = (InviteAdapter) parent.getAdapter();
        long pass_id = historyAdapter.getItemId(position);
        GuestPass pass = getHistoryStore().findIssuedKeyById(pass_id);
        GuestPasswordDialog.showOptionsDialog(getHostActivity(), pass);
		return true;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Registration happens before any view exists, which is why reloadHistory has to cope with
        // a null view.
        getHistoryStore().addListener(this);

        // Looked up in the activity rather than in this fragment's own layout, so it is null if
        // the activity has no such view at this point.
        allToggle = activity.findViewById(R.id.senhas_todas_chk);
        if (allToggle != null) {
            allToggle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Dropping the cached adapter makes the new toggle state take effect through a
                    // fresh load.
                    historyAdapter = null;
                    initHistoryList(getView());
                }
            });
        }
    }
}
