/*
 * Shows parking spaces fetched from the server. loadVagas shows a progress dialog, downloads a
 * JSON file, merges each entry into the vagas list by id and stamps the update time, then
 * sortAndRefresh orders the list and refreshes the adapter. The status label stays hidden until
 * the first successful load, and tapping it reloads the data.
 */
package br.com.briverio.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.briverio.condomino.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.model.CommonArea;
import app.remote.FileCallback;
import app.util.JsonWrapper;
import app.util.ViewUtils;
import adapters.ParkingAdapter;
import ekey.api.RemoteServices;

public class ParkingStatusActivity extends Activity {

	private ListView vagasList;
	/**
	 * Holds CommonArea entries across reloads. Entries are matched by uuid and updated in place,
	 * and none is removed.
	 */
	private List vagas = new ArrayList();
	/**
	 * Created on the first sortAndRefresh, so it wraps the same vagas list that later reloads
	 * change.
	 */
	private ParkingAdapter vagasAdapter = null;

    private void loadVagas() {
    	// The trailing arguments make the dialog indeterminate and cancelable.
    	final ProgressDialog loadDialog = ProgressDialog.show(this, getString(R.string.estacionamento_vagas_carregando_titulo),
    			getString(R.string.estacionamento_vagas_carregando_texto), true, true);
    	final TextView statusLabel = findViewById(R.id.lbl_status);
    	// The shake only plays once the label is visible, that is on reloads after a successful
    	// load.
    	if (statusLabel.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_short);
            statusLabel.startAnimation(animation);
    	}
 		RemoteServices remote = new RemoteServices(this);
   		remote.fetchParkingStatus(new FileCallback() {
			@Override
			public void onFileReady(String filePath, String tag) {
                try {
                	JsonWrapper json = new JsonWrapper(filePath);
                	JsonWrapper itensArray = json.getArray("itens");
                	for (int i=0; i<itensArray.length(); i++) {
                		JsonWrapper item = itensArray.getObject(i);
                		String vagaId = item.getString("id");
                		if (vagaId != null) {
                			 CommonArea vaga = findOrCreateVaga(vagaId);
                			 vaga.loadFromJson(item);
                			 // A space found by findOrCreateVaga is already in the list, so only
                			 // new ones are appended.
                			 if (!vagas.contains(vaga)) {
                				 vagas.add(vaga);
                			 }
                		}
                	}
                	// Stamps the label with the current time, formatted through the string
                	// resource.
                	String dhAtualizacao = getString(R.string.estacionamento_vagas_dh_atualizacao, new Date());
                	statusLabel.setText(dhAtualizacao);
                	statusLabel.setVisibility(View.VISIBLE);
                	sortAndRefresh();
                	loadDialog.dismiss();
                } catch (Exception e) {
                	e.printStackTrace();
                }
			}

			@Override
			public void onFileError(String filePath, String tag) {
				loadDialog.dismiss();
				Toast.makeText(ParkingStatusActivity.this, R.string.estacionamento_vaga_erro_atualizacao, Toast.LENGTH_LONG).show();
			}
   		});
	}

	/**
	 * Sorts ascending with the comparator below, then reverses the list, so the final order is the
	 * exact opposite of the comparator.
	 */
	private void sortAndRefresh() {
		if (vagasAdapter == null) {
	    	vagasAdapter = new ParkingAdapter(this, vagas);
	    	vagasList.setAdapter(vagasAdapter);
		}
		Collections.sort(vagas, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareVagas((CommonArea)lhs, (CommonArea)rhs);
			}
			
			protected int compareVagas(CommonArea lhs, CommonArea rhs) {
				// Orders by condominium name first. Within a name, a space with none available
				// comes before one with some available, then smaller totals come first, then fewer
				// available. For example, A (total 10, available 0) sorts before B (total 5,
				// available 2) because of the availability rule, and after the reverse B is listed
				// above A.
				int result = lhs.getCondominiumName().compareTo(rhs.getCondominiumName());
				if (result == 0) {
					if (lhs.getAvailableQuantity() == 0 && rhs.getAvailableQuantity() > 0) {
						return -1;
					}
					if (lhs.getAvailableQuantity() > 0 && rhs.getAvailableQuantity() == 0) {
						return 1;
					}
					if (lhs.getTotalQuantity() > rhs.getTotalQuantity()) {
						return 1;
					}
					if (lhs.getTotalQuantity() < rhs.getTotalQuantity()) {
						return -1;
					}
					if (lhs.getAvailableQuantity() > rhs.getAvailableQuantity()) {
						return 1;
					}
					if (lhs.getAvailableQuantity() < rhs.getAvailableQuantity()) {
						return -1;
					}
					return 0;
				}
				return result;
			}
		});
		Collections.reverse(vagas);
		vagasAdapter.notifyDataSetChanged();
	}

	/**
	 * Linear search by uuid. A new CommonArea is returned but not added to the list; loadVagas
	 * adds it.
	 */
	protected CommonArea findOrCreateVaga(String vagaId) {
		for (Object o : vagas) {
			CommonArea v = (CommonArea)o;
			if (vagaId.equals(v.getUuid())) {
				return v;
			}
		}
		return new CommonArea(vagaId);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ViewUtils.hideTitleBar(this);
		setContentView(R.layout.parking_status);
    	vagasList = findViewById(R.id.lstVagas);
    	View statusLabel = findViewById(R.id.lbl_status);
    	statusLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadVagas();
			}
    	});
    	// Hidden until a load succeeds; onFileReady makes it visible with the update time.
    	statusLabel.setVisibility(View.INVISIBLE);
		loadVagas();
	}

}
