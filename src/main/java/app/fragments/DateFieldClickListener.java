package app.fragments;

import com.google.android.material.datepicker.r_2;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Shared by both date fields: either one opens the same range picker and fills both fields.
 */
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
        // A new picker is built on every click, so nothing is kept between openings.
        r_2 picker = r_2.e_2.c().a();
        picker.l2(filterListener.invitesFragment.O(), "MATERIAL_DATE_PICKER");
        // The listener is attached after the picker is shown; the selection is delivered only once
        // the user confirms.
        picker.r2(new DateRangeSelectedListener(this));
    }
}
