/*
 * Binds TimeSlot events to rows showing the title and the event date, reusing recycled rows and
 * using each event's database id as the item id.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.TimeSlot;

import app.util.DateTimeUtils;

import br.com.briverio.condomino.R;

import java.util.List;

public class EventAdapter extends ArrayAdapter {

    private LayoutInflater inflater;

    public EventAdapter(Context context, List events) {
        super(context, R.layout.list_event_item, events);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public long getItemId(int position) {
        // Positions at or past the end return -1 instead of calling getItem, which would fail for
        // an index outside the list.
        if (position>=getCount())
            return -1;
        return ((TimeSlot)getItem(position)).getDbId();
    }

    @Override
    public View getView(int position, View contView, ViewGroup parent) {
        View view;
        TextView textTitulo;
        TextView textData;
        TimeSlot event;

        if (contView == null) {  // if it's not recycled, initialize some attributes
            view = inflater.inflate(R.layout.list_event_item, null);
        } else {
            view = contView;
        }
        textTitulo = view.findViewById(R.id.nome_evento_list);
        textData = view.findViewById(R.id.data_evento_list);
        event = (TimeSlot) getItem(position);
        // A null item leaves the row's texts as they were, which on a recycled row means the
        // previous event's values.
        if (event != null) {
            textTitulo.setText(event.getTitle());
            textData.setText(DateTimeUtils.formatDateOrTime(event.getEventDate(), false));
        }
        return view;
    }
}
