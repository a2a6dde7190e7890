/*
 * Closes the invite filter dialog and leaves the fragment's filters and the staged dates in
 * FilterButtonListener untouched.
 */
package app.fragments;

import android.content.DialogInterface;

import app.ui.DialogUtils;

class CancelFilterListener implements DialogInterface.OnClickListener {
    final FilterButtonListener filterListener;

    CancelFilterListener(FilterButtonListener filterListener) {
        this.filterListener = filterListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogUtils.dismiss(dialog);
    }
}
