/*
 * Occurrence editor that saves only once the resident's pessoaId is known. Without it, both
 * opening the editor and saving start a refresh of all authorizers from the server and show a
 * toast, and the save returns false without storing anything.
 */
package br.com.briverio.activities;

import android.os.Bundle;
import android.widget.Toast;

import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.CoreDataSource;
import app.model.DataSourceHolder;
import app.model.Incident;
import app.occurrence.ui.OccurrenceEditActivity;
import app.util.TextHelper;
import ekey.api.RemoteServices;

public class OcorrenciaEditarActivity extends OccurrenceEditActivity {

    private void syncCadastro() {
        RemoteServices remote = new RemoteServices(this);
        remote.refreshAllAuthorizers();
    }

    @Override
    protected CoreDataSource getRepository() {
        return DataSourceHolder.getInstance(this);
    }

    @Override
    protected boolean saveOccurrence(Incident occurrence) {
        AccessDataSource repository = (AccessDataSource) getRepository();
        Condomino condomino = repository.findFirstAccess();
        String pessoaId = condomino.getPessoaId();
        // A null or empty pessoaId blocks the save, returns false, and starts the same refresh
        // onCreate does.
        if (TextHelper.isNullOrEmpty(pessoaId)) {
            syncCadastro();
            Toast.makeText(this, "Dados do cadastro no condominio incompletos, tentando atualizar da Internet...", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The pessoaId is written both as the occurrence type and as the complainant id, and the
        // condominium id comes from the first stored access.
        occurrence.setType(pessoaId);
        occurrence.setComplainantId(pessoaId);
        occurrence.setCondominioId(repository.findFirstAccess().getCondominioId());
        // Returns the data source's save result to the base editor.
        return getRepository().save(occurrence);
    }

    @Override
    protected void onCreate(Bundle arg) {
        super.onCreate(arg);
        Condomino condomino = ((AccessDataSource) getRepository()).findFirstAccess();
        String pessoaId = condomino.getPessoaId();
        if (TextHelper.isNullOrEmpty(pessoaId)) {
            syncCadastro();
            Toast.makeText(this, "Atualizando os dados do cadastro no condominio (requer Internet)...", Toast.LENGTH_SHORT).show();
        }
    }
}
