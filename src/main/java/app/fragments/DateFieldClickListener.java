/*
 * Opens a date range picker when either date field of the filter dialog is tapped. It attaches a
 * DateRangeSelectedListener, which writes the confirmed range into the shared FilterButtonListener
 * and into both fields.
 */
package app.fragments;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputEditText;

class DateFieldClickListener implements android.view.View.OnClickListener {
    final FilterButtonListener filterListener;
    final TextInputEditText startField;
    final TextInputEditText endField;

    DateFieldClickListener(
            FilterButtonListener filterListener,
            TextInputEditText startField,
            TextInputEditText endField) {
        this.filterListener = filterListener;
        this.startField = startField;
        this.endField = endField;
    }

    @Override
    public void onClick(android.view.View v) {
        MaterialDatePicker<Pair<Long, Long>> picker = MaterialDatePicker.Builder.dateRangePicker().build();
        picker.show(filterListener.invitesFragment.getParentFragmentManager(), "MATERIAL_DATE_PICKER");
        // One listener serves both fields, so tapping either field picks and sets the whole range.
        picker.addOnPositiveButtonClickListener(new DateRangeSelectedListener(this));
    }
}
