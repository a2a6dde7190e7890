/*
 * Gives the voting detail screen this app's data source and server calls. Votes are sent through
 * RemoteServices, and both a single item and a whole voting open in WebActivity at a page built
 * from the condominium's server URL. The unit name or summary that the list screen stored on each
 * entity serves as the condomino path segment and as the "autorizador_id" extra.
 */
package br.com.briverio.activities;

import android.content.Intent;

import app.occurrence.ui.VotingDetailActivity;

import app.model.CoreDataSource;
import app.model.DataSourceHolder;
import app.model.Vote;
import app.model.VotingItem;

import app.remote.RemoteResponse;

import ekey.api.RemoteServices;

public class VotacaoItemActivity extends VotingDetailActivity {
    @Override
    public void onItemClick(final VotingItem item) {
        Intent intent = new Intent(VotacaoItemActivity.this, WebActivity.class);
        intent.putExtra("url", getRepository().findServerUrl(item.getCondominioId()) + "/api/v1/client/condomino/" + item.getUnitName() +
                "/votacao/" + item.getVoteId() + "/item/" + item.getUuid() + "/chat");
        intent.putExtra("title", item.getTitle());
        intent.putExtra("autorizador_id", item.getUnitName());
        startActivity(intent);
    }

    @Override
    protected RemoteResponse submitToServer(final VotingItem item, final String destKey, final String message) {
        // destKey and message pass through unchanged, and the response goes back to the parent
        // screen.
        return new RemoteServices(VotacaoItemActivity.this).sendVote(item, destKey, message);
    }

    @Override
    protected CoreDataSource getRepository() {
        return DataSourceHolder.getInstance(this);
    }

    @Override
    protected void onVotingSelected(final Vote vote) {
        Intent intent = new Intent(VotacaoItemActivity.this, WebActivity.class);
        // The vote's summary holds the key the list screen set with setSummary, so it fills the
        // condomino segment. For summary U and vote V the URL ends in /condomino/U/votacao/V.
        intent.putExtra("url", getRepository().findServerUrl(vote.getCondominioId()) + "/api/v1/client/condomino/" + vote.getSummary() +
                "/votacao/" + vote.getUuid());
        intent.putExtra("title", vote.getTitle());
        intent.putExtra("autorizador_id", vote.getSummary());
        startActivity(intent);
    }
}
