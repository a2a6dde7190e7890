/*
 * Builds and shows the invite filter dialog when the filter button is tapped. Each opening copies
 * the fragment's current dates into pendingStartDate and pendingEndDate, and the picker listeners
 * overwrite those values while the dialog is open. Only ApplyFilterListener copies them back, so
 * cancelling or dismissing leaves the fragment's dates unchanged. The name field and the events
 * switch are read directly by ApplyFilterListener when apply is pressed.
 */
package app.fragments;

import br.com.briverio.condomino.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Date;

import app.util.DateConversions;

class FilterButtonListener implements android.view.View.OnClickListener {
    /**
     * These fields are staging state shared with the dialog's listeners. Each click reloads them
     * from the fragment, so an earlier cancelled selection does not carry over.
     */
    Date pendingEndDate;
    Date pendingStartDate;
    final InvitesFragment invitesFragment;

    FilterButtonListener(InvitesFragment invitesFragment) {
        this.invitesFragment = invitesFragment;
    }

    @Override
    public void onClick(android.view.View v) {
        android.view.View view;

        // The layout is inflated with a null parent because the dialog hosts it, not a view group.
        view = invitesFragment.getLayoutInflater().inflate(R.layout.invite_filters_dialog, null);
        // Here pendingStartDate holds the fragment's start date and pendingEndDate its end date, and
        // the other listeners use the same mapping.
        pendingStartDate = invitesFragment.filterStartDate;
        pendingEndDate = invitesFragment.filterEndDate;

        final TextInputEditText nameField = view.findViewById(R.id.person_name_edt);
        nameField.setText(invitesFragment.filterName);

        final TextInputEditText startField = view.findViewById(R.id.date_start_edt);
        final TextInputEditText endField = view.findViewById(R.id.date_end_edt);

        // The start field shows pendingStartDate, following that mapping; null dates are shown as
        // empty text.
        startField.setText(DateConversions.formatOrEmpty(pendingStartDate, "dd/MM/yyyy"));
        endField.setText(DateConversions.formatOrEmpty(pendingEndDate, "dd/MM/yyyy"));
        final SwitchMaterial includeEventsSwitch = view.findViewById(R.id.events_swt);
        includeEventsSwitch.setChecked(invitesFragment.includeEvents);
        DateFieldClickListener dateClickListener = new DateFieldClickListener(this, startField, endField);
        startField.setOnClickListener(dateClickListener);
        endField.setOnClickListener(dateClickListener);

        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(invitesFragment.getActivity());
        dialog.setTitle("Filtrar convites.");
        dialog.setView(view);
        // The neutral, negative and positive buttons map to cancel, clear and apply. Each listener
        // gets this instance so it can reach the staged dates and the fragment.
        dialog.setNeutralButton(R.string.cancelar, new CancelFilterListener(this));
        dialog.setNegativeButton(R.string.remover_filtro, new ClearFilterListener(this));
        dialog.setPositiveButton(R.string.filtrar, new ApplyFilterListener(this, includeEventsSwitch, nameField));
        dialog.show();
    }
}
