/*
 * Binds facilities to resource_list_item rows with condominium section headers, an availability
 * image and schedulable and payment icons, and opens a detail dialog when a row is tapped. The
 * dialog lists the facility's components through a nested instance of this adapter with headers
 * off. Its pay button calls back the owning ResourceListActivity.
 */
package app.occurrence.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import app.model.Facility;
import br.com.briverio.condomino.R;
import app.util.TextHelper;

public class ResourceListAdapter extends ArrayAdapter<Facility> {

	/**
	 * False for the nested component lists inside the detail dialog, where condominium headers are
	 * suppressed.
	 */
	private boolean showHeaders;

	public ResourceListAdapter(Context context, List<Facility> items,
			boolean showHeaders) {
		super(context, R.layout.resource_list_item, R.id.resourceNameText,
				items);
		this.showHeaders = showHeaders;
	}

	/**
	 * Only this constructor sets owner, which the pay button calls back. Nested component adapters
	 * are handed the owner of the adapter that opened them.
	 */
	public ResourceListAdapter(ResourceListActivity context, List<Facility> items) {
		super(context, R.layout.resource_list_item, R.id.resourceNameText,
				items);
		this.owner = context;
		this.showHeaders = true;
	}

	@Override
	public long getItemId(int position) {
		Facility item = getItem(position);
		return item.getDbId();
	}

	/**
	 * Package-private so the dialog can hand it to a nested adapter. It is null for adapters made
	 * with the Context constructor until it is assigned.
	 */
	ResourceListActivity owner;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = super.getView(position, convertView, parent);
		}

		TextView nameTxt = (TextView) convertView
				.findViewById(R.id.resourceNameText);

		TextView statusTxt = (TextView) convertView
				.findViewById(R.id.resourceStatusText);
		TextView timestampTxt = (TextView) convertView
				.findViewById(R.id.resourceTimestampText);

		// segments
		View header = convertView.findViewById(R.id.sectionHeader);

		final Facility item = getItem(position);

		if (item != null) {

			boolean display = false;

			// A header goes on the first row and wherever the condominium name changes from the
			// previous row. Rows of one condominium share a single header only when they are
			// adjacent.
			if (position != 0) {
				Facility prev = getItem(position - 1);
				if (!item.getCondominioName().equals(prev.getCondominioName())) {
					display = true;
				}
			} else {
				display = true;
			}

			if (display && showHeaders) {
				header.setVisibility(View.VISIBLE);
				TextView txt = (TextView) convertView
						.findViewById(R.id.sectionHeaderText);
				txt.setText(item.getCondominioName());
			} else {
				header.setVisibility(View.GONE);
			}

			nameTxt.setText(item.getName());
			statusTxt.setText(item.getStatus());

			ImageView availability = convertView.findViewById(R.id.availabilityImage);
			// The availability level is used directly as a drawable resource id.
			availability.setImageResource(item.getAvailabilityLevel());
			
			convertView.findViewById(R.id.schedulableIcon).setVisibility(item.isSchedulable() ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.paymentRequiredIcon).setVisibility(item.isPaymentRequired() ? View.VISIBLE : View.GONE);

			timestampTxt.setText(getContext().getString(
					R.string.resourceUpdatedAt,
					item.getUpdatedDate()));
			
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Dialog dlg = new Dialog(getContext());

					View view = dlg.getLayoutInflater().inflate(R.layout.resource_detail, null);

					ImageView photo = view.findViewById(R.id.resourcePhoto);
					// The photo is loaded when the row is tapped, not when it is bound, and its
					// view is hidden when loadPhoto returns null.
					Bitmap bmp = item.loadPhoto(getContext());
					photo.setImageBitmap(bmp);
					photo.setVisibility(bmp == null ? View.GONE : View.VISIBLE);

					((TextView) view.findViewById(R.id.resourceDescriptionText))
							.setText(item.getDescription());

					View reserva = view.findViewById(R.id.reservationPanel);

					// The whole reservation panel, pay button included, is hidden when the
					// instructions are null or empty. Otherwise a positive yearly limit is
					// appended: a limit of 4 gives the instructions, a new line and "(Limite de 4
					// por ano)", while 0 shows the instructions alone. The pay button shows only
					// for schedulable facilities.
					if (TextHelper.isNullOrEmpty(item.getReservationInstructions())) {
						reserva.setVisibility(View.GONE);
					} else {
						((TextView) view
								.findViewById(R.id.reservationInstructionsText))
								.setText(item.getAnnualReservationLimit() > 0 ? item.getReservationInstructions()
										+ "\n(Limite de "
										+ item.getAnnualReservationLimit()
										+ " por ano)"
										: item.getReservationInstructions());

						reserva.setVisibility(View.VISIBLE);

						View btnPagar = view.findViewById(R.id.payButton);

						btnPagar.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								owner.onItemSelected(item);
								
							}
						});
						btnPagar.setVisibility(item.isSchedulable() ? View.VISIBLE : View.GONE);
					}

					((TextView) view
							.findViewById(R.id.usageInstructionsText))
							.setText(item.getUsageInstructions());

					ListView list = view.findViewById(R.id.componentsList);

					ResourceListAdapter comps = new ResourceListAdapter(getContext(), item.getComponents(), false);
					// The nested adapter is built with the Context constructor, which leaves owner
					// unset, so owner is copied here for the components' own pay buttons.
					comps.owner = owner;
					list.setAdapter(comps);

					list.setVisibility(item.getComponents().size() > 0 ? View.VISIBLE
							: View.GONE);

					dlg.setContentView(view);
					dlg.setTitle(item.getName());

					dlg.show();

				}

			});

		}
		return convertView;
	}

}
