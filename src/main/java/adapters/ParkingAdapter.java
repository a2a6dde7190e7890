/*
 * Binds CommonArea parking entries to rows showing description and type, free spots in a state
 * color, the last update time and location. A condominium header with summed totals is shown on
 * the first row of each run of entries sharing a condominium name, so the list is expected to be
 * grouped by name. New rows are inflated through ArrayAdapter, which also fills the header name
 * text.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.CommonArea;

import app.util.DateTimeUtils;

import br.com.briverio.condomino.R;

import java.util.List;

public class ParkingAdapter extends ArrayAdapter {

    public ParkingAdapter(Context context, List vagas) {
        // Passing the text view id lets the superclass inflate parking_status_item and put the
        // item's toString there; the header text is set again when a header is shown.
        super(context, R.layout.parking_status_item, R.id.lbl_condominio_nome, vagas);
    }

    @Override
    public long getItemId(int position) {
        return ((CommonArea)getItem(position)).getDbId();
    }

    @Override
    public View getView(int position, View contView, ViewGroup parent) {
        View view;
        TextView textTipo;
        TextView textLivres;
        TextView textDh;
        TextView textLocal;
        CommonArea parking;

        // if it's not recycled, initialize some attributes
        view = (contView == null) ? super.getView(position, contView, parent) : contView;

        textTipo = view.findViewById(R.id.edt_tipo_vaga);
        textLivres = view.findViewById(R.id.edt_vagas_livres);
        textDh = view.findViewById(R.id.edt_vagas_dh_atualizacao);
        textLocal = view.findViewById(R.id.edt_vagas_localizacao);
        View lyCondominio = view.findViewById(R.id.lbl_condominio);
        parking = (CommonArea) getItem(position);
        if (parking != null) {
            String desc = parking.getDescription() + " (" + parking.getType() + ")";
            textTipo.setText(desc);
            // Only a default; each branch below assigns its own color.
            int livreColor = getContext().getResources().getColor(R.color.text_pressed_color);
            String wVagas;
            // Unavailable comes first with grey; then a positive count, e.g. 3 of 10, shows the
            // available format in blue, or the special color when special access is needed; zero
            // or fewer uses the full format and color.
            if (parking.isUnavailable()) {
                wVagas = getContext().getString(R.string.estacionamento_vaga_livre_sem_informacao_fmt);
                livreColor = Color.DKGRAY;
            } else if (parking.getAvailableQuantity() > 0) {
                wVagas = getContext().getString(R.string.estacionamento_vaga_livre_disponivel_fmt,parking.getAvailableQuantity(),
                                                    parking.getTotalQuantity());
                if (!parking.requiresSpecialAccess()) {
                    livreColor = Color.BLUE;
                } else {
                    livreColor = getContext().getResources().getColor(R.color.parking_especial);
                }
            } else {
                wVagas = getContext().getString(R.string.estacionamento_vaga_livre_lotado_fmt,parking.getAvailableQuantity(),parking.getTotalQuantity());
                livreColor = getContext().getResources().getColor(R.color.parking_full);
            }
            textLivres.setTextColor(livreColor);
            textLivres.setText(wVagas);

            // Without an update time the text is "--:--"; otherwise the format gets both the time
            // and its time-ago text.
            wVagas = parking.getUpdatedAt() == null ? "--:--" :
                    getContext().getString(R.string.estacionamento_vagas_dh_atualizacao_fmt,
                            parking.getUpdatedAt(),  // horario da atualizacao
                            DateTimeUtils.formatTimeAgo(parking.getUpdatedAt()));  // "ha x horas/minutos"
            textDh.setText(wVagas);
            textLocal.setText(parking.getLocation());

            // A header shows on the first row or when the name differs from the previous row's;
            // getCondominiumName must be non-null for equals.
            boolean hasHeader = (position==0) ||
                    !(parking.getCondominiumName().equals(((CommonArea) getItem(position-1)).getCondominiumName()));
            if (hasHeader) {
                TextView textCondominio = view.findViewById(R.id.lbl_condominio_nome);
                TextView textVagasCondominio = view.findViewById(R.id.lbl_condominio_vagas);
                String wTotais = formatTotals(parking.getCondominiumName());
                textCondominio.setText(parking.getCondominiumName());
                textVagasCondominio.setText(wTotais);
                lyCondominio.setVisibility(View.VISIBLE);
            } else {
                lyCondominio.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Scans every entry of the named condominium, summing regular and special-access spots apart;
     * regular 3/10 and 2/5 with special 1/2 give 5/15 and 1/2. Each header row repeats the full
     * scan.
     */
    private String formatTotals(String condominioNome){
        int carLivre;
        int carTotal;
        int espLivre;
        int espTotal;

        carLivre = carTotal = espLivre = espTotal = 0;
        for (int i=0; i < getCount(); i++) {
            CommonArea area = (CommonArea) getItem(i);
            if (area.getCondominiumName().equals(condominioNome)) {
                if (area.requiresSpecialAccess()) {
                    espTotal += area.getTotalQuantity();
                    espLivre += area.getAvailableQuantity();
                } else {
                    carTotal += area.getTotalQuantity();
                    carLivre += area.getAvailableQuantity();
                }
            }
        }
        return getContext().getString(R.string.estacionamento_vaga_total_disponivel_fmt,
                carLivre, carTotal, espLivre, espTotal);
    }
}
