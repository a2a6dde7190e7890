/*
 * Resets the invite filters to no dates, no name and events included, then rebuilds the list and
 * closes the dialog.
 */
package app.fragments;

import android.content.DialogInterface;

import app.ui.DialogUtils;

class ClearFilterListener implements DialogInterface.OnClickListener {
    final FilterButtonListener filterListener;

    ClearFilterListener(FilterButtonListener filterListener) {
        this.filterListener = filterListener;
    }

    @Override
    public void onClick(
            DialogInterface dialog,
            int which) {
        filterListener.invitesFragment.filterStartDate = null;
        filterListener.invitesFragment.filterEndDate = null;
        // true matches the field's initial value and the default that onCreate uses when it
        // restores state.
        filterListener.invitesFragment.includeEvents = true;
        filterListener.invitesFragment.filterName = null;
        filterListener.invitesFragment.refreshAdapter();
        DialogUtils.dismiss(dialog);
    }
}
