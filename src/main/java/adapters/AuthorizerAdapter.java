/*
 * Binds Condomino records to list rows showing full name, short name, tower and unit, RG and an
 * optional protocol code. getView reuses a recycled row when one is passed, so every field it
 * shows is set again, or hidden, on each call. The protocol color comes from a color read once at
 * construction. getItemId returns the record's database id.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Condomino;

import br.com.briverio.condomino.R;

import java.util.List;

public class AuthorizerAdapter extends ArrayAdapter {

    private LayoutInflater inflater;
    private List items;
    /**
     * Resolved once in the constructor so each row bind skips the resource lookup; used for the
     * protocol text of active records.
     */
    private final int pressedTextColor;

    public AuthorizerAdapter(Context context, List authorizers) {
        super(context, R.layout.list_notification_item, authorizers);
        inflater = LayoutInflater.from(context);
        items = authorizers;
        //noinspection deprecation
        pressedTextColor = getContext().getResources().getColor(R.color.text_pressed_color);
    }

    @Override
    public long getItemId(int position) {
        return ((Condomino)getItem(position)).getDbId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        TextView text;
        Condomino authorizer;

        if (convertView == null) {  // if it's not recycled, initialize some attributes
            view = inflater.inflate(R.layout.list_item_autorizadores, null);
        } else {
            view = convertView;
        }
        // Reads from the same list handed to the superclass, so position indexes both alike.
        authorizer = (Condomino) items.get(position);

        text = view.findViewById(R.id.nome_autorizador);
        text.setText(authorizer.getNome());
        text = view.findViewById(R.id.social_autorizador);
        text.setText(authorizer.getNomeReduzido());

        String info = "Sem unidade";
        // With tower "A" and unit "101" the row shows "A/101"; a null tower shows "Sem unidade"
        // whatever the unit holds.
        if (authorizer.getTorreNome()!=null) {
            info = authorizer.getTorreNome() + "/" + authorizer.getUnidadeIdentificacao();
        }
        text = view.findViewById(R.id.unidade_autorizador);
        text.setText(info);

        info = (authorizer.getRg() == null) ? "Sem RG" : authorizer.getRg() ;
        text = view.findViewById(R.id.identidade_autorizador);
        text.setText(info);

        text = view.findViewById(R.id.protocolo_txt);
        TextView label = view.findViewById(R.id.protocolo_lbl);
        // Shows "condominioCodigo-codigo", e.g. "12-345", in the pressed color when active and red
        // otherwise. When codigo is null both views are hidden, so a recycled row never keeps the
        // previous record's protocol.
        if (authorizer.getCodigo() != null) {
            text.setText(authorizer.getCondominioCodigo() + "-" + authorizer.getCodigo());
            text.setVisibility(View.VISIBLE);
            label.setVisibility(View.VISIBLE);
            text.setTextColor(authorizer.isActive() ? pressedTextColor : Color.RED);
        } else {
            text.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
        }

        return view;
    }
}
