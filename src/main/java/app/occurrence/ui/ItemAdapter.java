/*
 * Binds voting items to list rows. Each row shows the item's title, proponent, content and answer
 * status, plus a topic header on the first item of each run of items that share a topic. Taps on
 * the row body go to the listener's onItemClick. Taps on the status area open a dialog of the
 * item's answer options and pass the chosen one to submitVote.
 */
package app.occurrence.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Objects;

import app.model.VotingItem;
import app.util.TextHelper;

import br.com.briverio.condomino.R;

public class ItemAdapter extends ArrayAdapter
{
  private ItemActionListener listener;
  
  public ItemAdapter(Context context, List items, ItemActionListener listener)
  {
    // ArrayAdapter inflates item_voting for new rows and keeps the given list itself, so the
    // owner's in-place sorting shows up after notifyDataSetChanged.
    super(context, R.layout.item_voting, R.id.item_title, items);
    this.listener = listener;
  }
  
  /**
   * Sets every field and both click handlers on each call, so a recycled row never keeps values or
   * handlers from its previous item.
   */
  private void bindView(View view, final VotingItem item)
  {
    TextView titleView = view.findViewById(R.id.item_title);
    TextView summaryView = view.findViewById(R.id.item_description);
    TextView authorView = view.findViewById(R.id.item_proponent);
    
    View itemBody = view.findViewById(R.id.item_body);
    itemBody.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        ItemAdapter.this.listener.onItemClick(item);
      }
    });
    titleView.setText(item.getTitle());
    authorView.setText(item.getProponentName());
    summaryView.setText(item.getContent());
    
    View statusContainer = view.findViewById(R.id.response_container);
    TextView responseDateView = statusContainer.findViewById(R.id.response_date);
    TextView responseView = statusContainer.findViewById(R.id.response_text);
    
    // Unanswered items show the "not answered" text; answered ones format the response date into
    // the "answered at" string.
    responseDateView.setText(item.getResponseDate() == null ? getContext().getString(R.string.voting_not_answered) : getContext().getString(R.string.voting_answered_at, new Object[] { item.getResponseDate() }));
    
    statusContainer.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        final List<String> options = item.getResponseOptions();
        // The options are copied into an array because the dialog takes CharSequence items; the
        // index the user picks maps back to the same entry in options.
        CharSequence[] items = new CharSequence[options.size()];
        int count = 0;
        for (String option : options) {
          items[(count++)] = option;
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ItemAdapter.this.getContext());
        alertBuilder.setTitle(R.string.voting_choose_answer).setItems(items, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // Votes cast from this dialog carry no highlights and no comments.
            ItemAdapter.this.listener.submitVote(item, options.get(which), null, null);
          }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
      }
    });
    // A null or empty response shows the "no answer" placeholder.
    if (TextHelper.isNullOrEmpty(item.getResponse())) {
      responseView.setText(R.string.voting_no_answer);
    } else {
      responseView.setText(item.getResponse());
    }
    statusContainer.setVisibility(View.VISIBLE);
  }
  
  public long getItemId(int position)
  {
    // Row ids come from the item's database id rather than its position.
    return ((VotingItem) getItem(position)).getDbId();
  }
  
  public View getView(int position, View convertView, ViewGroup parent)
  {
    if (convertView == null) {
      // Only new rows go through ArrayAdapter's inflation; the text it binds is then overwritten
      // by bindView.
      convertView = super.getView(position, convertView, parent);
    }
    VotingItem item = (VotingItem) getItem(position);
    if (item != null)
    {
      // The topic header is shown only on the first item of each topic.
      boolean showGroup = true;
      if (position != 0)
      {
        VotingItem previousItem = (VotingItem) getItem(position - 1);
        // For example, topic ids A, A, B give headers on rows 0 and 2 only; Objects.equals treats
        // two null topic ids as equal.
        showGroup = !Objects.equals(item.getTopicId(), previousItem.getTopicId());
      }
      View groupContainer = convertView.findViewById(R.id.group_header);
      if (showGroup)
      {
        groupContainer.setVisibility(View.VISIBLE);
        TextView titleView = convertView.findViewById(R.id.group_title);
        titleView.setText(item.getTopicTitle());
      }
      else
      {
        groupContainer.setVisibility(View.GONE);
      }
      bindView(convertView, item);
    }
    return convertView;
  }
}
