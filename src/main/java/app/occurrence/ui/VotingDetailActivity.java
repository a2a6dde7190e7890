/*
 * Shows the items of one voting, found by the "votacaoId" extra, in an ItemAdapter list sorted by
 * priority with the highest first, and casts the user's answers. submitVote works on a new thread:
 * it loads the access record and, when a key exists for the representative's CPF, builds and signs
 * an XML ballot. It then sends the vote through the subclass's submitToServer and, on success,
 * records the answer on the item and saves it. Progress is shown in one shared dialog that
 * showProgressOnUi and hideProgress only touch on the main thread.
 */
package app.occurrence.ui;

import android.app.ProgressDialog;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.util.DateTimeUtils;
import app.util.TextHelper;
import app.util.XmlEscaper;

import app.model.BaseEntity;
import app.model.CoreDataSource;
import app.model.Condomino;
import app.model.DataSourceListener;
import app.model.Vote;
import app.model.VotingItem;

import app.remote.RemoteResponse;
import xml.signer.KeyStoreSigner;

import br.com.briverio.condomino.R;

public abstract class VotingDetailActivity extends AppCompatActivity
  implements ItemActionListener, DataSourceListener
{
  /**
   * Created on the first refreshList. onItemChanged relies on it being set, which holds because
   * the repository listener is registered at the same moment.
   */
  private ItemAdapter adapter = null;
  
  private List items = new ArrayList();
  
  private ListView listView;
  
  private ProgressDialog progressDialog = null;
  
  private Vote voting;
  
  private void refreshList()
  {
    // Adapter creation and listener registration happen together, and only once.
    if (this.adapter == null)
    {
      this.adapter = new ItemAdapter(this, this.items, this);
      this.listView.setAdapter(this.adapter);
      getRepository().addListener(this);
    }
    sortItems(this.items);
    this.adapter.notifyDataSetChanged();
  }
  
  private String cleanText(String value)
  {
    // Null becomes empty text; other values are trimmed and then escaped so they can sit inside
    // XML elements.
    if (value == null) {
      return "";
    }
    return XmlEscaper.escape(value.trim());
  }
  
  /**
   * Must run on the main thread. The first call creates a dialog that cannot be cancelled; later
   * calls only swap its message until hideProgress clears it.
   */
  private void showProgress(int message)
  {
    if (this.progressDialog == null)
    {
      this.progressDialog = new ProgressDialog(this);
      this.progressDialog.setCancelable(false);
      this.progressDialog.setTitle(getString(R.string.voting_progress_title));
      this.progressDialog.setMessage(getString(message));
      this.progressDialog.show();
    }
    else
    {
      this.progressDialog.setMessage(getString(message));
    }
  }
  
  /**
   * True only when the access record has a non-empty CPF and the signer's key store check for that
   * CPF passes.
   */
  private boolean canSign(KeyStoreSigner signer, Condomino access)
  {
    String cpf = access.getCpf();
    if (!TextHelper.isNullOrEmpty(cpf)) {
      return signer.loadKeyStoreCheck(cpf);
    }
    return false;
  }
  
  private Vote getVoting()
  {
    // A found voting is cached; a null lookup is retried on the next call.
    if (this.voting == null)
    {
      String votacaoId = getIntent().getStringExtra("votacaoId");
      this.voting = getRepository().findVoteByUuid(votacaoId);
    }
    return this.voting;
  }
  
  protected abstract CoreDataSource getRepository();
  
  protected abstract void onVotingSelected(Vote vote);
  
  protected abstract RemoteResponse submitToServer(VotingItem item, String chosenOption, String signedXml);
  
  /**
   * Returns the signed ballot, or null when the CPF is empty or when building or signing throws;
   * the caller then sends the vote with no signature. The resource id joins the two uuids, so "a1"
   * and "b2" give "a1.b2". That id serves both as the ballot's Id attribute and as the reference
   * passed to the signer.
   */
  private String signItem(KeyStoreSigner signer, Condomino access, VotingItem item, String chosenOption, String[] highlights, String comments)
  {
    String cpf = access.getCpf();
    if (!TextHelper.isNullOrEmpty(cpf)) {
      try
      {
        String resourceId = access.getUuid() + "." + item.getUuid();
        
        String xml = buildVoteXml(access, resourceId, item, chosenOption, highlights, comments);
        return signer.signXml(cpf, xml, resourceId, "cedula");
      }
      catch (Throwable ex)
      {
        ex.printStackTrace();
      }
    }
    return null;
  }
  
  // Builds the vote document that is signed with the representative's key before sending.
  private String buildVoteXml(Condomino access, String resourceId, VotingItem item, String chosenOption, String[] highlights, String comments)
  {
    // Looked up from the item's vote id, not taken from the cached getVoting result.
    Vote voting = getRepository().findVoteByUuid(item.getVoteId());
    StringBuilder xml = new StringBuilder();
    xml.append("<voto xmlns=\"http://votes.example/\" Id=\"" + resourceId + "\">");
    // The sequence number is always 1.
    xml.append("<sequencial>");xml.append("1");xml.append("</sequencial>");
    xml.append("<votacao Id=\"" + voting.getUuid() + "\">");
    xml.append("<titulo>");xml.append(cleanText(voting.getTitle()));xml.append("</titulo>");
    xml.append("<dh-abertura>");
    xml.append(DateTimeUtils.formatDateTime(voting.getOpenedAt()));
    xml.append("</dh-abertura>");
    xml.append("<dh-fechamento>");
    xml.append(DateTimeUtils.formatDateTime(voting.getClosedAt()));
    xml.append("</dh-fechamento>");
    xml.append("</votacao>");
    xml.append("<item Id=\"" + item.getUuid() + "\">");
    xml.append("<titulo>");xml.append(cleanText(item.getTitle()));xml.append("</titulo>");
    xml.append("<descricao>");xml.append(cleanText(item.getContent()));xml.append("</descricao>");
    xml.append("</item>");
    xml.append("<unidade Id=\"" + access.getUnidadeId() + "\">");
    xml.append("<subcondominio>");xml.append(cleanText(access.getSubcondominioNome()));xml.append("</subcondominio>");
    xml.append("<torre>");xml.append(cleanText(access.getTorreNome()));xml.append("</torre>");
    xml.append("<identificacao>");xml.append(cleanText(access.getUnidadeIdentificacao()));xml.append("</identificacao>");
    xml.append("<representante>");
    xml.append("<nome>");xml.append(cleanText(access.getNome()));xml.append("</nome>");
    xml.append("<documento>");xml.append(access.getCpf());xml.append("</documento>");
    xml.append("</representante>");
    xml.append("</unidade>");
    xml.append("<data-hora>");
    // The timestamp is the moment the ballot is built, not the response date saved later.
    xml.append(DateTimeUtils.formatDateTime(new Date()));
    xml.append("</data-hora>");
    xml.append("<resposta>");
    xml.append(cleanText(chosenOption));
    xml.append("</resposta>");
    // The destaques block appears only when at least one highlight is given, and each highlight is
    // cleaned like other text.
    if ((highlights != null) && (highlights.length > 0))
    {
      xml.append("<destaques>");
      for (String highlight : highlights)
      {
        xml.append("<destaque>");xml.append(cleanText(highlight));xml.append("</destaque>");
      }
      xml.append("</destaques>");
    }
    // The observacoes element is left out for null or empty comments.
    if (!TextHelper.isNullOrEmpty(comments))
    {
      xml.append("<observacoes>");xml.append(cleanText(comments));xml.append("</observacoes>");
    }
    xml.append("</voto>");
    return xml.toString();
  }
  
  private void loadVoting()
  {
    TextView titleView = findViewById(R.id.voting_title);
    
    List itensVoting = null;
    // With no voting, the list is empty and the title shows a placeholder.
    if (getVoting() == null)
    {
      itensVoting = new ArrayList();
      titleView.setText("***");
    }
    else
    {
      titleView.setText(getVoting().getTitle());
      itensVoting = getVoting().getItems();
    }
    // Must be replaced before refreshList, which on its first call builds the adapter over this
    // list.
    this.items = itensVoting;
    refreshList();
  }
  
  /**
   * Lets the worker thread in submitVote update the dialog; off the main thread, the update is
   * posted and runs later.
   */
  private void showProgressOnUi(final int message)
  {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      showProgress(message);
    } else {
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          VotingDetailActivity.this.showProgress(message);
        }
      });
    }
  }
  
  private void sortItems(List itens)
  {
    // Sorts ascending by priority and then reverses, so the highest priority comes first and equal
    // priorities end up in reverse order: priorities 2, 5a, 5b, 1 sort to 1, 2, 5a, 5b and reverse
    // to 5b, 5a, 2, 1.
    Collections.sort(this.items, new Comparator()
    {
      public int compareItems(VotingItem m1, VotingItem m2)
      {
        if (m1.getPriority() > m2.getPriority()) {
          return 1;
        }
        if (m1.getPriority() < m2.getPriority()) {
          return -1;
        }
        return 0;
      }
      
      @Override
      public int compare(Object o1, Object o2)
      {
        return compareItems((VotingItem) o1, (VotingItem) o2);
      }
    });
    Collections.reverse(this.items);
  }
  
  @Override
  public void onItemChanged(BaseEntity entity)
  {
    // Other entity types are ignored; a changed item only redraws the rows, without re-sorting.
    if ((entity instanceof VotingItem)) {
      this.adapter.notifyDataSetChanged();
    }
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_voting_detail);
    this.listView = findViewById(R.id.list);
    View back = findViewById(R.id.voting_header);
    back.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Passes the cached voting, which may be null.
        VotingDetailActivity.this.onVotingSelected(VotingDetailActivity.this.getVoting());
      }
    });
    loadVoting();
  }
  
  @Override
  public void submitVote(final VotingItem item, final String chosenOption, final String[] highlights, final String comments)
  {
    // Repository, key store and network calls run off the main thread, and all UI work from here
    // is posted back.
    new Thread()
    {
      public void run()
      {
        // Tags this thread's socket traffic with its thread id for network statistics.
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        VotingDetailActivity.this.showProgressOnUi(R.string.voting_step_start);
        try
        {
          Condomino access = VotingDetailActivity.this.getRepository().findAccessByUuid(item.getUnitName());
          VotingDetailActivity.this.showProgressOnUi(R.string.voting_step_access_loaded);
          KeyStoreSigner signer = new KeyStoreSigner(VotingDetailActivity.this);
          String signedXml = null;
          if (VotingDetailActivity.this.canSign(signer, access))
          {
            VotingDetailActivity.this.showProgressOnUi(R.string.voting_step_signing);
            signedXml = VotingDetailActivity.this.signItem(signer, access, item, chosenOption, highlights, comments);
            VotingDetailActivity.this.showProgressOnUi(R.string.voting_step_sending);
          }
          else
          {
            // Without a key, the ballot is sent unsigned with signedXml null.
            VotingDetailActivity.this.showProgressOnUi(R.string.voting_progress_title);
          }
          RemoteResponse serverResponse = VotingDetailActivity.this.submitToServer(item, chosenOption, signedXml);
          // The dialog is dismissed before the result is examined, whatever the outcome.
          VotingDetailActivity.this.hideProgress();
          if ((serverResponse == null) || (!serverResponse.isSuccess()))
          {
            String errorMessage;
            if (serverResponse != null)
            {
              // The error text prefers the response's error cause, then its raw body; a null
              // response uses the generic send-failure string.
              errorMessage = serverResponse.getErrorCause();
              if (errorMessage == null) {
                errorMessage = serverResponse.body;
              }
            }
            else
            {
              errorMessage = VotingDetailActivity.this.getString(R.string.voting_send_failed);
            }
            final String message = errorMessage;
            VotingDetailActivity.this.runOnUiThread(new Runnable()
            {
              public void run()
              {
                Toast.makeText(VotingDetailActivity.this, message, Toast.LENGTH_LONG).show();
              }
            });
          }
          else
          {
            // Only after success is the answer stored locally, with the current time as its date.
            item.setResponse(chosenOption);
            item.setResponseDate(new Date());
            VotingDetailActivity.this.getRepository().save(item);
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          // An exception only logs and hides the dialog; no message reaches the user.
          VotingDetailActivity.this.hideProgress();
        }
      }
    }.start();
  }
  
  protected void hideProgress()
  {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      if (this.progressDialog != null) {
        this.progressDialog.dismiss();
        // Cleared so the next showProgress builds a new dialog instead of reusing a dismissed one.
        this.progressDialog = null;
      }
    } else {
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          if (VotingDetailActivity.this.progressDialog != null) {
            VotingDetailActivity.this.progressDialog.dismiss();
            VotingDetailActivity.this.progressDialog = null;
          }
        }
      });
    }
  }
}
