/*
 * Reads the unit account for the intent's identifier from DataSourceHolder and writes its name,
 * condominium and formatted unit into the layout. It then draws a 400 by 400 QR image from an
 * AccessMessage built with the code for the current date.
 */
package br.com.briverio.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import java.util.Date;

import app.model.AccessMessage;
import app.model.Condomino;
import app.model.DataSourceHolder;
import app.util.ViewUtils;
import br.com.briverio.condomino.R;

/**
 * The resident's virtual card for the account given by "unidadePessoaIdentificacao": name,
 * condominium, unit and today's access QR code. Closes when the account is not stored.
 */
public class CartaoCondominoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cartao_condomino);
        Condomino condomino = DataSourceHolder.getInstance(this).findAccessByUuid(getIntent().getStringExtra("unidadePessoaIdentificacao"));
        // An unknown identifier closes the screen before any view is filled.
        if (condomino == null) {
            finish();
            return;
        }
        ViewUtils.setTextInActivity(this, R.id.cartao_nome_txt, condomino.getNome());
        ViewUtils.setTextInActivity(this, R.id.cartao_condominio_txt, condomino.getCondominioNome());
        ViewUtils.setTextInActivity(this, R.id.cartao_unidade_txt,
                getString(R.string.identificacao_unidade_ftm, condomino.getUnidadeIdentificacao(), condomino.getTorreNome()));
        // The code and image are built once here, so a screen left open past midnight keeps the
        // previous day's code until it is recreated.
        AccessMessage message = new AccessMessage(condomino, "Q", condomino.buildCodeForDate(new Date()), new Date());
        ((ImageView) findViewById(R.id.cartao_qrcode_img)).setImageBitmap(message.buildQrImage(false, 400, 400));
    }
}
