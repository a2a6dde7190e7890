/*
 * Lists the locally stored accesses and lets the user pick one to return to the caller. Tapping
 * the header icon shakes it and asks RemoteServices to refresh all authorizers; when the file is
 * ready, the list is rebuilt on the UI thread from the data store. Selecting an item gives that
 * access the first stored access's card number plus one, saves it, and finishes with RESULT_OK.
 */
package br.com.briverio.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import br.com.briverio.condomino.R;

import adapters.AuthorizerAdapter;

import app.remote.FileCallback;
import ekey.api.RemoteServices;

import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.DataSourceHolder;

public class AutorizadoresListActivity extends Activity {

	private ListView listView;
	private AuthorizerAdapter adapter;

	private void syncAuthorizers() {
		final Animation animShake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_short);
		final ImageView img = findViewById(R.id.autorizadores_ico); 
		img.startAnimation(animShake);
		RemoteServices rs = new RemoteServices(this);
		rs.refreshAllAuthorizers(new FileCallback() {
			@Override
			public void onFileReady(String fileName, String originalName) {
				// The callback may arrive off the main thread, so the adapter swap is posted with
				// runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadAuthorizers();
					}
				});
			}

			@Override
			public void onFileError(String errorMessage, String originalName) {
			}
		});
	}

	private AccessDataSource getDataStore() {
		return DataSourceHolder.getInstance(this);
	}
	
	/**
	 * Builds a new adapter from a fresh query each time rather than updating the old one.
	 */
	private void loadAuthorizers() {
		adapter = new AuthorizerAdapter(this, getDataStore().loadAllAccesses());
		listView.setAdapter(adapter);
	}

	protected void selectAuthorizer(long authorizerId) {
		Condomino selected = getDataStore().findAccessById(authorizerId);
		Condomino conta = getDataStore().findFirstAccess();
		// For example, if the first access has card number 7, the selected one is saved with 8;
		// choosing the first access itself increments its own number.
		selected.setCardNumber(conta.getCardNumber() + 1);
		getDataStore().save(selected);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_autorizadores_list);

		listView = findViewById(R.id.listAutorizadores);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("rawtypes")
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// The id is taken from the adapter by position rather than from the listener's id
				// argument.
				long selected = adapter.getItemId(position);
				AutorizadoresListActivity.this.selectAuthorizer(selected);
			}
		});
		
		View.OnClickListener syncAuthorizerListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AutorizadoresListActivity.this.syncAuthorizers();				
			}
		};
		
		findViewById(R.id.autorizadores_ico).setOnClickListener(syncAuthorizerListener);
		loadAuthorizers();
	}
}
