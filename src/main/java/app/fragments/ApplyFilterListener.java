/*
 * Handles the apply button of the invite filter dialog. It copies the dates staged in the shared
 * FilterButtonListener, the events switch state and the typed name into the InvitesFragment filter
 * fields, then rebuilds the list and closes the dialog.
 */
package app.fragments;

import android.content.DialogInterface;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import app.ui.DialogUtils;

class ApplyFilterListener implements DialogInterface.OnClickListener {
    final FilterButtonListener filterListener;
    final SwitchMaterial includeEventsSwitch;
    final TextInputEditText nameField;

    ApplyFilterListener(
            FilterButtonListener filterListener,
            SwitchMaterial includeEventsSwitch,
            TextInputEditText nameField) {
        this.filterListener = filterListener;
        this.includeEventsSwitch = includeEventsSwitch;
        this.nameField = nameField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Keeps the mapping: pendingStartDate holds the chosen start date.
        filterListener.invitesFragment.filterStartDate = filterListener.pendingStartDate;
        filterListener.invitesFragment.filterEndDate = filterListener.pendingEndDate;
        filterListener.invitesFragment.includeEvents = includeEventsSwitch.isChecked();
        filterListener.invitesFragment.filterName = nameField.getText().toString();
        // This must run after all four fields are set, because refreshAdapter drops the cached
        // adapter and re-queries with whatever values the fragment holds at that moment.
        filterListener.invitesFragment.refreshAdapter();
        DialogUtils.dismiss(dialog);
    }
}
