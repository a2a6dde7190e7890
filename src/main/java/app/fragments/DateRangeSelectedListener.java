package app.fragments;

import com.google.android.material.datepicker.s_2;

import java.util.Date;

import app.util.DateConversions;

/**
 * Takes the chosen range and writes it into the filter dialog's pending dates and text fields.
 */
class DateRangeSelectedListener implements s_2 {
    final DateFieldClickListener owner;

    DateRangeSelectedListener(DateFieldClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void a(Object selection) {
        // A null selection leaves the pending dates and fields as they are.
        if (selection == null) {
            return;
        }
        if (selection instanceof androidx.core.util.d_2) {
            androidx.core.util.d_2 range = (androidx.core.util.d_2) selection;

            // The range's first value goes into endDate, which this dialog shows in the start
            // field and ApplyFilterListener copies to filterStartDate.
            owner.filterListener.endDate = new Date(
                    Long.parseLong(range.a.toString()));
            owner.startField.setText(DateConversions.formatOrEmpty(owner.filterListener.endDate, "dd/MM/yyyy"));

            owner.filterListener.startDate = new Date(
                    Long.parseLong(range.b.toString()));
            owner.endField.setText(DateConversions.formatOrEmpty(owner.filterListener.startDate, "dd/MM/yyyy"));
        }
    }
}
