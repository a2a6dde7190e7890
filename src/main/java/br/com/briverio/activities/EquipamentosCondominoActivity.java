/*
 * Lists the condominium's bookable facilities and opens a schedule web page for the one the user
 * picks. fetchItems asks RemoteServices for resource status, and each JSON reply arrives through a
 * FileCallback. Every entry with an id is merged into the inherited list through findOrCreateItem
 * and addItem. The reply's authorizer id is stored as an image on the facility, and onItemSelected
 * later reads it back with getFirstImage to build the schedule URL.
 */
package br.com.briverio.activities;

import android.content.Intent;
import android.widget.Toast;

import br.com.briverio.condomino.R;

import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.DataSourceHolder;
import app.model.Facility;
import app.occurrence.ui.ResourceListActivity;
import app.remote.FileCallback;
import app.util.JsonWrapper;
import ekey.api.RemoteServices;

public class EquipamentosCondominoActivity extends ResourceListActivity {

    private AccessDataSource getDatabase() {
        return DataSourceHolder.getInstance(this);
    }

    /**
     * Builds a URL of the form server + "/api/v1/client/condomino/" + authorizer id + "/resource/"
     * + uuid + "/schedule" and opens it in WebActivity, titled with the facility's name. The
     * server base comes from the first stored access.
     */
    @Override
    public void onItemSelected(final Facility facility) {
        final Condomino condomino = getDatabase().findFirstAccess();
        Intent schedule = new Intent(this, WebActivity.class);
        final String serverUrl = condomino.getServidorUrl(this);
        final String url = serverUrl + "/api/v1/client/condomino/"
                + facility.getFirstImage() + "/resource/" + facility.getUuid()
                + "/schedule";
        schedule.putExtra("url", url);
        schedule.putExtra("title", facility.getName());
        schedule.putExtra("autorizador_id", facility.getFirstImage());
        startActivity(schedule);
    }

    /**
     * Returns whatever fetchResourcesStatus returns. Items arrive in the callback, and each callback
     * adds its own autorizadorId as an image.
     */
    @Override
    protected boolean fetchItems() {
        final RemoteServices remoteServer = new RemoteServices(this);
        return remoteServer.fetchResourcesStatus(new FileCallback() {
            @Override
            public void onFileReady(final String json, final String autorizadorId) {
                try {
                    final JsonWrapper obj = new JsonWrapper(json);
                    final JsonWrapper itens = obj.getArray("itens");

                    // Entries without an "id" are skipped. findOrCreateItem reuses a facility that
                    // is already known for the same condominium and id, so a repeated reply
                    // updates it in place.
                    for (int i = 0; i < itens.length(); i++) {
                        final JsonWrapper item = itens.getObject(i);
                        final String itemId = item.getString("id");
                        final String autId = item.getString("condominio_id");

                        if (itemId != null) {
                            final Facility resource = findOrCreateItem(autId, itemId);
                            resource.loadFromRecord(item);
                            resource.addImage(autorizadorId);
                            addItem(resource);
                        }
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFileError(final String url, final String message) {
                // The error toast is posted to the UI thread, so it works whichever thread
                // delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EquipamentosCondominoActivity.this, R.string.resources_erro_atualizacao, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
