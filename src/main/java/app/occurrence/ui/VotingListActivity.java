/*
 * Lists all votings from the repository, highest number first, in a GroupedItemAdapter. reload
 * loads every vote on an AsyncTask background thread. Back on the main thread, it merges them into
 * the kept list without duplicates, stamps the last-update label and re-sorts. The repository
 * listener adds votings reported as changed in the same way, and subclasses supply the repository
 * and the load-complete and selection hooks.
 */
package app.occurrence.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.model.BaseEntity;
import app.model.CoreDataSource;
import app.model.DataSourceListener;
import app.model.Vote;

import br.com.briverio.condomino.R;

public abstract class VotingListActivity extends AppCompatActivity
  implements DataSourceListener
{
  private GroupedItemAdapter adapter = null;
  
  private ListView listView;
  
  private ProgressDialog progressDialog = null;
  
  /**
   * Kept across reloads; entries are only added and never removed, so a vote missing from a later
   * load stays listed.
   */
  private List votings = new ArrayList();
  
  private void reload()
  {
    // The dialog is indeterminate and cancelable; cancelling closes it but leaves the task
    // running.
    final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.loading_title), getString(R.string.loading_message), true, true);
    progress.setCancelable(true);
    
    final TextView label = findViewById(R.id.last_update);
    // The label stays invisible until the first successful load, so the rotate animation plays
    // only on later reloads.
    if (label.getVisibility() == View.VISIBLE) {
      label
        .startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate));
    }
    new AsyncTask()
    {
      private List<Vote> loaded;
      
      // Runs on the background thread, and any exception turns into false. onLoadComplete is
      // called here, on that thread, after loading but before the results reach the list.
      protected Boolean doWork(Void... params)
      {
        try
        {
          this.loaded = (List<Vote>) VotingListActivity.this.getRepository().loadAllVotes();
          VotingListActivity.this.onLoadComplete();
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          return Boolean.valueOf(false);
        }
        return Boolean.valueOf(true);
      }
      
      protected void onPreExecute() {}
      
      // Runs on the main thread with the background result. The dialog is dismissed whether or not
      // loading succeeded, and a failure leaves the list unchanged.
      protected void complete(Boolean result)
      {
        super.onPostExecute(result);
        if (result.booleanValue())
        {
          for (Vote v : this.loaded) {
            VotingListActivity.this.addVoting(v);
          }
          String text = VotingListActivity.this
            .getString(R.string.last_update_at, new Object[] { new Date() });
          label.setText(text);
          label.setVisibility(View.VISIBLE);
          VotingListActivity.this.refreshAdapter();
        }
        else
        {
          Toast.makeText(VotingListActivity.this, R.string.loading_failed, 
            Toast.LENGTH_LONG).show();
        }
        if (progress != null) {
          progress.dismiss();
        }
      }
      
      @Override
      protected Object doInBackground(Object[] params)
      {
        // The raw AsyncTask methods delegate to the typed ones above.
        return doWork((Void[]) params);
      }
      
      @Override
      protected void onPostExecute(Object result)
      {
        complete((Boolean) result);
      }
    }
      .execute(new Void[] {(Void) null });
  }
  
  private void sortVotings(List votings)
  {
    // Sorts ascending by number and then reverses, so numbers 3, 1, 2 list as 3, 2, 1.
    Collections.sort(this.votings, new Comparator()
    {
      public int compareVotes(Vote v1, Vote v2)
      {
        return v1.getNumber().compareTo(v2.getNumber());
      }
      
      @Override
      public int compare(Object o1, Object o2)
      {
        return compareVotes((Vote) o1, (Vote) o2);
      }
    });
    Collections.reverse(this.votings);
  }
  
  protected abstract CoreDataSource getRepository();
  
  private void refreshAdapter()
  {
    if (this.adapter == null)
    {
      this.adapter = new GroupedItemAdapter(this, this.votings);
      this.listView.setAdapter(this.adapter);
    }
    sortVotings(this.votings);
    this.adapter.notifyDataSetChanged();
  }
  
  /**
   * The duplicate check relies on Vote's equals.
   */
  protected void addVoting(Vote votacao)
  {
    if (!this.votings.contains(votacao)) {
      this.votings.add(votacao);
    }
  }
  
  protected abstract void onLoadComplete();
  
  protected abstract void onVotingSelected(Vote vote);
  
  @Override
  public void onItemChanged(BaseEntity entity)
  {
    if ((entity instanceof Vote))
    {
      addVoting((Vote) entity);
      // Re-sorts and redraws for each change, whether or not the vote was new.
      refreshAdapter();
    }
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_voting_list);
    
    this.listView = findViewById(R.id.list);
    View reload = findViewById(R.id.last_update);
    reload.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        VotingListActivity.this.reload();
      }
    });
    reload.setVisibility(View.INVISIBLE);
    
    // Registered before the first reload, so changes reported while loading also reach the list.
    getRepository().addListener(this);
    
    reload();
  }
}
