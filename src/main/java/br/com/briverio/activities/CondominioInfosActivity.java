/*
 * Main menu for the resident: each tile opens another screen, and the configuration tile opens a
 * list of options. The finances tile and the extras option both open WebActivity with a URL built
 * from the first stored access's server address plus a fixed API path, a title, and that access's
 * uuid as autorizador_id. Both therefore require at least one stored access. The version label is
 * filled from ConnectionChecker when the screen is created.
 */
package br.com.briverio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import br.com.briverio.aicore.activity.SobreActivity;
import br.com.briverio.condomino.R;

import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.DataSourceHolder;
import app.util.ConnectionChecker;
import app.util.ViewUtils;

public class CondominioInfosActivity extends Activity {

	private void setupClickListeners() {
		// Five tiles start a fixed activity directly; finances and configuration go through helper
		// methods.
		findViewById(R.id.notificacoes_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CondominioInfosActivity.this, NotificacoesCondominoActivity.class);
				startActivity(intent);	}
		});
		findViewById(R.id.estacionamento_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CondominioInfosActivity.this, ParkingStatusActivity.class);
				startActivity(intent);	
			}});
		findViewById(R.id.equipamentos_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CondominioInfosActivity.this, EquipamentosCondominoActivity.class);
				startActivity(intent);}
		});
		findViewById(R.id.votacoes_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CondominioInfosActivity.this, VotacoesCondominoActivity.class);
                startActivity(intent);}
        });
		findViewById(R.id.ocorrencias_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(CondominioInfosActivity.this, OcorrenciasActivity.class);
                startActivity(intent);}
		});
		findViewById(R.id.finances_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFinances();
			}
		});
		findViewById(R.id.configuracoes_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOptionsMenu();
			}
		});
	}

	private AccessDataSource getDataStore() {
		return DataSourceHolder.getInstance(this);
	}

	private void setupEmpty() {
	}

	/**
	 * The array order is the index received in onClick, so it must match the switch: 0 lists
	 * registered units, 1 opens activation, 2 opens app settings, 3 opens the extras web page, and
	 * 4 or any other index opens the about screen.
	 */
	private void showOptionsMenu() {
		CharSequence[] options = new CharSequence[] { 
				getString(R.string.opcoes_unidade_cadastradas),
				getString(R.string.opcoes_ativar_unidade), 
				getString(R.string.opcoes_app),
				getString(R.string.opcoes_extras),
				getString(R.string.opcoes_sobre) };
		 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.opcoes_titulo)
			   .setItems(options, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int selected) {
					   Intent intent = null;
					   switch (selected) {
					   case 0: 
						   intent = new Intent(CondominioInfosActivity.this, AutorizadoresListActivity.class);
						   break;
					   case 1: 
						   intent = new Intent(CondominioInfosActivity.this, AtivarContaActivity.class);
						   break;
					   case 2:
						   intent = new Intent(CondominioInfosActivity.this, SettingsActivity.class);
						   break;
					   case 3:						   
							intent = new Intent(CondominioInfosActivity.this, WebActivity.class);
							// The first stored access supplies both the server address and the
							// uuid sent to the page.
							Condomino condomino = getDataStore().findFirstAccess();
							// For a server address S the page opened is S followed by
							// /api/v1/settings.
							intent.putExtra("url", condomino.getServidorUrl(CondominioInfosActivity.this) + "/api/v1/settings");
							intent.putExtra("title", getString(R.string.opcoes_extras));
							intent.putExtra("autorizador_id", condomino.getUuid());
					   break;
					   default:
						   intent = new Intent(CondominioInfosActivity.this, SobreActivity.class);
					   }
					   // Every branch assigns an intent, so each selection starts exactly one
					   // activity.
					   startActivity(intent);
				   }
			   });
		builder.create().show();
	}

    /**
     * Same pattern as the extras option with another path: a server address S gives S +
     * /api/v1/prestacao-contas/resumo.
     */
    protected void openFinances() {
        Intent intent = new Intent(this, WebActivity.class);
        Condomino condomino = getDataStore().findFirstAccess();
        intent.putExtra("url", condomino.getServidorUrl(this) + "/api/v1/prestacao-contas/resumo");
        intent.putExtra("title", getString(R.string.financas_condominio));
        intent.putExtra("autorizador_id", condomino.getUuid());
        startActivity(intent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.informacoes_activity);
		// Listeners are attached only after setContentView, since findViewById needs the inflated
		// layout.
		setupClickListeners();
		setupEmpty();
		ViewUtils.setTextInActivity(this, R.id.versao_lbl, "v"
				+ ConnectionChecker.getVersionName(this));
	}
}
