/*
 * Shows all stored events in a ListView and opens an activity for the row the user taps or
 * long-presses. initEventList builds the adapter and binds it to the view once per created view.
 * refreshEvents reloads from the DataSourceHolder store on each resume and whenever a TimeSlot
 * change is reported. The fragment registers with that store in onAttach, so change callbacks can
 * arrive before onCreateView has found the list.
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

import adapters.EventAdapter;

import app.dialog.BaseFragment;

import app.model.AccessDataSource;
import app.model.BaseEntity;
import app.model.DataSourceHolder;
import app.model.DataSourceListener;
import app.model.TimeSlot;

import br.com.briverio.activities.EventActivity;
import br.com.briverio.condomino.R;
import br.com.briverio.condomino.ui.EventDetailsActivity;
import br.com.briverio.ekeyclient.EKeyClientService;

import lifecycle.FragmentHooks;

public class EventListFragment extends BaseFragment implements FragmentHooks, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, DataSourceListener
{
    /**
     * Stays null until a view with listEvents has been created, and refreshEvents does nothing
     * while it is null.
     */
    private ListView eventList;

    private EventAdapter eventAdapter;

    /**
     * Loads every event and binds the list only when no adapter is cached, so a call with a cached
     * adapter touches no views and just returns it.
     */
    private EventAdapter initEventList(View view)
    {
        if (eventAdapter == null) {
            eventAdapter = new EventAdapter(getHostActivity(), getEventStore().loadAllEvents());
            eventAdapter.notifyDataSetChanged();
            eventAdapter.notifyDataSetInvalidated();

            eventList = view.findViewById(R.id.listEvents);
            // A layout without the list still gets an adapter, which is then never shown.
            if (eventList != null) {
                eventList.setOnItemClickListener(this);
                eventList.setOnItemLongClickListener(this);
                eventList.setAdapter(eventAdapter);
            }
        }
        return eventAdapter;
    }

    private AccessDataSource getEventStore()
    {
        return DataSourceHolder.getInstance(getHostActivity());
    }

    /**
     * Builds a fresh adapter from a new load instead of reusing eventAdapter. The click listeners
     * set in initEventList stay on the same ListView.
     */
    private void refreshEvents()
    {
        if (eventList != null) {
            EventAdapter adapter = new EventAdapter(getHostActivity(), getEventStore().loadAllEvents());
            eventList.setAdapter(adapter);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_events, container, false);
        // A new view's list must be bound, so a cached adapter is dropped and built again.
        eventAdapter = null;
        initEventList(view);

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
        // Each return to the page reloads every event from the store.
        refreshEvents();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPauseFragment(Activity activity)
    {
        // Dropping the adapter makes the next initEventList build a new one. The list is kept, so
        // refreshEvents still reloads it when the page comes back.
        eventAdapter = null;
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public void onItemChanged(BaseEntity item)
    {
        // Only TimeSlot changes affect this list; other entity changes are ignored.
        if (item instanceof TimeSlot) {
            // The reload is posted to the main looper because it sets an adapter on the ListView,
            // which must happen on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshEvents();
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
        // The row id from the adapter is sent as a long under event_id. The result goes to the
        // host activity with request code 10.
        Intent intent = new Intent(getHostActivity(), EventDetailsActivity.class);
        intent.putExtra("event_id", id);
        getHostActivity().startActivityForResult(intent, 10);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {

        // A negative row id leaves the long press unhandled, and nothing opens.
        if (id < 0) {
            return false;
        }

        // Opens EventActivity for the same id under request code 11, which keeps its result apart
        // from the plain click's 10.
        Intent intent = new Intent(getHostActivity(), EventActivity.class);
        intent.putExtra("event_id", id);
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
        // Registering before any view exists means onItemChanged can fire while eventList is still
        // null, and refreshEvents then does nothing.
        getEventStore().addListener(this);
    }
}
