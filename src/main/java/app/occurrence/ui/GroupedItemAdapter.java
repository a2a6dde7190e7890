/*
 * Binds a list of Vote items to voting_list_item rows, groups them under section headers by status
 * code, and passes a row tap to the owning VotingListActivity. Headers are decided by comparing
 * each item with its neighbour, so the list is expected to arrive already ordered by status.
 */
package app.occurrence.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.model.Vote;
import br.com.briverio.condomino.R;
import app.util.DateTimeUtils;

public class GroupedItemAdapter extends ArrayAdapter<Vote> {

	public GroupedItemAdapter(VotingListActivity context, List<Vote> items) {
		super(context, R.layout.voting_list_item, R.id.votingTitleText,
				items);
		owner = context;
	}

	private VotingListActivity owner;

	@Override
	public long getItemId(int position) {
		Vote item = getItem(position);
		return item.getDbId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The superclass inflates the layout only when no recycled row is supplied. Every field
		// below is then overwritten, so a reused row shows no text left from its previous item.
		if (convertView == null) {
			convertView = super.getView(position, convertView, parent);
		}

		TextView titleTxt = (TextView) convertView
				.findViewById(R.id.votingTitleText);

		TextView noticeTxt = (TextView) convertView
				.findViewById(R.id.votingNoticeText);

		TextView openDateTxt = (TextView) convertView
				.findViewById(R.id.votingOpenDateText);
		TextView closeDateTxt = (TextView) convertView
				.findViewById(R.id.votingCloseDateText);

		// segments
		View header = convertView.findViewById(R.id.sectionHeader);

		final Vote item = getItem(position);

		if (item != null) {
			boolean display = false;

			// A header appears on the first row and wherever the status code changes from the
			// previous row. For example, statuses 1, 1, 2 give headers at positions 0 and 2 only.
			if (position != 0) {
				Vote prev = getItem(position - 1);
				if (item.getStatusCode() != prev.getStatusCode()) {
					display = true;
				}
			} else {
				display = true;
			}

			if (display) {
				header.setVisibility(View.VISIBLE);
				TextView txt = (TextView) convertView
						.findViewById(R.id.sectionHeaderText);
				txt.setText(item.getStatusLabel());
			} else {
				header.setVisibility(View.GONE);
			}

			titleTxt.setText(item.getTitle());
			openDateTxt.setText(DateTimeUtils.formatDateOrTime(item.getOpenedAt(), true));
			closeDateTxt.setText(DateTimeUtils.formatDateOrTime(item.getClosedAt(), true));
			noticeTxt.setText(item.getNotice());
		}
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				owner.onVotingSelected(item);
			}
		});

		return convertView;
	}

}
