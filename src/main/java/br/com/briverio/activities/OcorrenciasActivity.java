/*
 * Occurrence list backed by the shared data source. After the local load, fetchOccurrences
 * downloads a JSON file, and each entry under "itens" is merged into an existing or new Incident,
 * saved and added to the list. A download error shows a toast. Tapping an entry opens
 * OcorrenciaActivity by uuid, and the new button opens OcorrenciaEditarActivity.
 */
package br.com.briverio.activities;

import android.content.Intent;
import android.widget.Toast;

import br.com.briverio.condomino.R;

import app.model.CoreDataSource;
import app.model.DataSourceHolder;
import app.model.Incident;
import app.occurrence.ui.OccurrenceListActivity;
import app.remote.FileCallback;
import app.util.JsonWrapper;
import ekey.api.RemoteServices;

public class OcorrenciasActivity extends OccurrenceListActivity {

    @Override
    protected void onOccurrenceClick(Incident occurrence) {
        Intent i = new Intent(this, OcorrenciaActivity.class);
        i.putExtra("ocorrenciaId", occurrence.getUuid());
        startActivity(i);
    }

    @Override
    protected CoreDataSource getRepository() {
        return DataSourceHolder.getInstance(this);
    }

    @Override
    protected void onNewOccurrence() {
        Intent intent = new Intent(this, OcorrenciaEditarActivity.class);
        startActivity(intent);
    }
    
    @Override
    protected void onOccurrencesLoaded() {
   		RemoteServices remote = new RemoteServices(this);
   		remote.fetchOccurrences(new FileCallback() {
			@Override
			public void onFileReady(String filePath, String tag) {
                try {
                	JsonWrapper json = new JsonWrapper(filePath);
                	JsonWrapper itensArray = json.getArray("itens");
                	// Entries without "ocorrencia_id" are skipped. An exception stops the
                	// remaining entries, but entries already saved and added stay.
                	for (int i=0; i<itensArray.length(); i++) {
                		JsonWrapper item = itensArray.getObject(i);
                		String ocorrenciaId = item.getString("ocorrencia_id");
                		String condominioId = item.getString("condominio_id");
                		if (ocorrenciaId != null) {
                			 Incident ocorrencia = findOrCreateOcorrencia(condominioId, ocorrenciaId);
                			 // Server data overwrites the stored fields before the save, so a
                			 // repeated fetch updates records instead of duplicating them.
                			 ocorrencia.loadFromRecord(item);
                			 getRepository().save(ocorrencia);
                			 addOccurrence(ocorrencia);
                		}
                	}
                } catch (Exception e) {
                	e.printStackTrace();
                }
			}

			@Override
			public void onFileError(String filePath, String tag) {
				Toast.makeText(OcorrenciasActivity.this, R.string.ocorrencias_erro_atualizacao, Toast.LENGTH_LONG).show();
			}
   		});
    }
    
    
    
	/**
	 * Looks the incident up through findIncidentByUuid. A newly created Incident is not saved here; the
	 * caller saves it.
	 */
	protected Incident findOrCreateOcorrencia(String condominioId, String ocorrenciaId) {
		Incident ocorrencia = getRepository().findIncidentByUuid(ocorrenciaId);
		if (ocorrencia == null) {
			// The new incident is bound to the data source and takes the condominium and
			// occurrence ids from the JSON entry.
			ocorrencia = new Incident(getRepository(), condominioId, ocorrenciaId);
		}
		return ocorrencia;
	}    
    	
}
