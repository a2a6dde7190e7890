/*
 * Binds Incident records to rows with a title built from type and protocol number and a colored
 * date cell. The color and shown date follow the incident's progress through reception and
 * response. Rows are reused when recycled, and getItemId returns the database id or -1 past the
 * end.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Incident;

import app.util.DateTimeUtils;

import app.util.TextHelper;

import br.com.briverio.condomino.R;

import java.util.Date;
import java.util.List;

public class OccurrenceAdapter extends ArrayAdapter {

    private LayoutInflater inflater;

    public OccurrenceAdapter(Context context, List ocorencias) {
        super(context, R.layout.list_ocorrencia_item, ocorencias);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public long getItemId(int position) {
        // Guards positions at or past the end so getItem is never called with an index outside the
        // list.
        if (position>=getCount())
            return -1;
        return ((Incident)getItem(position)).getDbId();
    }

    @Override
    public View getView(int position, View contView, ViewGroup parent) {
        View view;
        TextView textTitulo;
        TextView textDateTime;
        Incident ocorrencia;

        if (contView == null) {  // if it's not recycled, initialize some attributes
            view = inflater.inflate(R.layout.list_ocorrencia_item, null);
        } else {
            view = contView;
        }
        textTitulo = view.findViewById(R.id.ocorrencia_titulo_txt);
        textDateTime = view.findViewById(R.id.ocorrencia_dh_txt);
        ocorrencia = (Incident) getItem(position);
        if (ocorrencia != null) {
            // Type "Ruído" with protocol "123" gives "Ruído 123"; a null or empty protocol leaves
            // a trailing space.
            String title = ocorrencia.getTypeDescription() + " " +
                             (TextHelper.isNullOrEmpty(ocorrencia.getProtocolNumber()) ? "" :
                                     ocorrencia.getProtocolNumber());
            textTitulo.setText(title);
            textDateTime.setText(DateTimeUtils.formatDateOrTime(ocorrencia.getOccurrenceDate(), true));
            Date dateResp;
            int colorCode;
            // No reception date is pending, received but unanswered is sent, and both dates set is
            // answered; only the answered state shows the response date, the others keep the
            // occurrence date.
            if (ocorrencia.getReceptionDate() == null) {
                dateResp = ocorrencia.getOccurrenceDate();
                colorCode = R.color.ocorrencia_pendente;
            } else if (ocorrencia.getResponseDate() == null) {
                dateResp = ocorrencia.getOccurrenceDate();
                colorCode = R.color.ocorrencia_enviada;
            } else {
                dateResp = ocorrencia.getResponseDate();
                colorCode = R.color.ocorrencia_respondida;
            }
            textDateTime.setBackgroundResource(colorCode);
            textDateTime.setText(DateTimeUtils.formatDateOrTime(dateResp, true));
        }
        return view;
    }

}
