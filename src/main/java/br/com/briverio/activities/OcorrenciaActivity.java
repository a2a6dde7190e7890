/*
 * Occurrence detail screen that uses the shared data source and opens the answer page for an
 * occurrence in WebActivity.
 */
package br.com.briverio.activities;

import android.content.Intent;

import app.model.AccessDataSource;
import app.model.CoreDataSource;
import app.model.DataSourceHolder;
import app.model.Incident;
import app.occurrence.ui.OccurrenceActivity;

public class OcorrenciaActivity extends OccurrenceActivity {

    @Override
    protected CoreDataSource getRepository() {
        return DataSourceHolder.getInstance(this);
    }

    @Override
    protected void openForAnswer(Incident occurrence) {
        Intent intent = new Intent(this, WebActivity.class);
        String servidorUrl = getRepository().findServerUrl(occurrence.getCondominioId());
        // The URL joins the condominium's server base, the client path, the condominium id and the
        // occurrence uuid; for ids C and O the result is base +
        // "/api/v1/client/condomino/C/ocorrencia/O".
        String url = servidorUrl + "/api/v1/client/condomino/" + occurrence.getCondominioId() +
                "/ocorrencia/" + occurrence.getUuid();
        intent.putExtra("url", url);
        intent.putExtra("title", occurrence.getTypeDescription());
        // The cast assumes the shared data source is also an AccessDataSource; the uuid of the
        // first stored access identifies the resident to the web page.
        intent.putExtra("autorizador_id", ((AccessDataSource) getRepository()).findFirstAccess().getUuid());
        startActivity(intent);
    }
}
