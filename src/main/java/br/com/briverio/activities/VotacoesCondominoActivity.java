/*
 * Lists votings and, after the parent finishes its load, refreshes them from the server and stores
 * the result. Each entry in the server JSON's "itens" array is a voting. It is found or created by
 * id, tagged with the callback key, loaded, added to the list and saved. Only when the save
 * succeeds are its nested "itens" stored as voting items with the same key. Choosing a voting
 * opens VotacaoItemActivity with its uuid as "votacaoId".
 */
package br.com.briverio.activities;

import android.content.Intent;
import android.widget.Toast;

import br.com.briverio.condomino.R;

import app.remote.FileCallback;

import app.util.JsonWrapper;

import app.occurrence.ui.VotingListActivity;

import app.model.CoreDataSource;
import app.model.DataSourceHolder;
import app.model.Vote;
import app.model.VotingItem;

import ekey.api.RemoteServices;

public class VotacoesCondominoActivity extends VotingListActivity {
    @Override
    protected CoreDataSource getRepository() {
        return DataSourceHolder.getInstance(this);
    }

    @Override
    protected void onLoadComplete() {
        RemoteServices remote = new RemoteServices(this);
        remote.fetchVotings(new FileCallback() {
            @Override
            public void onFileReady(String jsonContent, String key) {
                try {
                    JsonWrapper wrapper = new JsonWrapper(jsonContent);
                    JsonWrapper listItens = wrapper.getArray("itens");
                    for (int i = 0; i < listItens.length(); i++) {
                        String id;

                        // Buscar item da lista
                        JsonWrapper itemLista = listItens.getObject(i);
                        id = itemLista.getString("votacao_id");
                        String condominioId = itemLista.getString("condominio_id");
                        // Entries without "votacao_id" are skipped.
                        if (id != null) {
                            Vote vote = findOrCreateVoting(condominioId, id);
                            // VotacaoItemActivity later reads this stored key as the condomino
                            // segment of its URLs.
                            vote.setSummary(key);
                            vote.loadFromJson(itemLista);
                            // Added to the list before the save, so a voting that fails to save
                            // still shows, but its items are not stored.
                            addVoting(vote);
                            if (getRepository().save(vote)) {
                                JsonWrapper itens = itemLista.getArray("itens");
                                if (itens != null) {
                                    for (int j = 0; j < itens.length(); j++) {
                                        JsonWrapper itemRemoto = itens.getObject(j);
                                        String itemId = itemRemoto.getString("id");
                                        if (itemId != null) {
                                            VotingItem votingItem = getRepository().findVotingItem(itemId);
                                            // New items are created with the repository; existing
                                            // ones are updated in place from the JSON.
                                            if (votingItem == null) {
                                                votingItem = new VotingItem(getRepository(), itemId);
                                            }

                                            votingItem.fillFrom(itemRemoto);
                                            votingItem.setUnitName(key);
                                            getRepository().save(votingItem);
                                        }
                                    }
                                }
                            }
                        }

                    }

                } catch (Exception ex) {
                    // Any parse or storage error ends the whole loop; entries already handled stay
                    // saved.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFileError(String message, String key) {
                // The toast ignores the message and key and shows fixed error text.
                Toast.makeText(VotacoesCondominoActivity.this, R.string.votacoes_erro_atualizacao, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onVotingSelected(final Vote vote) {
        Intent intent = new Intent(VotacoesCondominoActivity.this, VotacaoItemActivity.class);
        intent.putExtra("votacaoId", vote.getUuid());
        startActivity(intent);
    }

    /**
     * A newly created Vote is not saved here; the caller saves it after filling it.
     */
    protected Vote findOrCreateVoting(final String condominioId, final String voteId) {
        Vote vote = getRepository().findVoteByUuid(voteId);
        return vote == null ? new Vote(condominioId, voteId) : vote;
    }
}
