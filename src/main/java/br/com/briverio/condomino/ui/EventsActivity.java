/*
 * Lists all stored events. A tap opens the event's details screen and a long press opens the event
 * editor, both passing the row id as "event_id". The add button opens the editor with no id and
 * finishes this list.
 */
package br.com.briverio.condomino.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.briverio.activities.EventActivity;
import br.com.briverio.condomino.R;

import adapters.EventAdapter;

import app.util.ViewUtils;

import app.model.AccessDataSource;
import app.model.DataSourceHolder;

public class EventsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    private EventAdapter eventsAdapter;
    
    private ListView eventsListView;
    
    /**
     * Loads every event once per activity instance and binds the list, with this activity handling
     * clicks and long clicks. Later calls return the same adapter without reloading.
     */
    private EventAdapter getEventsAdapter()
    {
        if (eventsAdapter == null) {
            eventsAdapter = new EventAdapter(this, getDataStore().loadAllEvents());
            eventsAdapter.notifyDataSetChanged();
            eventsAdapter.notifyDataSetInvalidated();
            eventsListView = findViewById(R.id.events_lst);
            eventsListView.setAdapter(eventsAdapter);
            eventsListView.setOnItemClickListener(this);
            eventsListView.setOnItemLongClickListener(this);
        }
        return eventsAdapter;
    }
    
    private AccessDataSource getDataStore()
    {
        return DataSourceHolder.getInstance(this);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ViewUtils.hideTitleBar(this);
        setContentView(R.layout.activity_events);
        ImageButton addButton = findViewById(R.id.event_add_btn);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(EventsActivity.this, EventActivity.class);
                startActivity(intent);
                // The list is loaded only in onCreate, so this instance would not show a new
                // event; finishing it removes it from the back stack.
                EventsActivity.this.finish();
            }
        });
        
        getEventsAdapter();
    }
    
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        Intent intent = new Intent(this, EventDetailsActivity.class);
        intent.putExtra("event_id", id);
        startActivity(intent);
    }
    
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
    {
        // Rows with a negative id open nothing, and returning false leaves the long press
        // unconsumed.
        if (id < 0) {
            return false;
        }
        Intent intent = new Intent(this, EventActivity.class);
        intent.putExtra("event_id", id);
        startActivity(intent);
        
        return true;
    }
}
