package app.fragments;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.util.Date;
import java.util.TimeZone;

import app.util.DateConversions;

/**
 * Takes the chosen range and writes it into the filter dialog's pending dates and text fields.
 */
class DateRangeSelectedListener implements MaterialPickerOnPositiveButtonClickListener<Object> {
    final DateFieldClickListener owner;

    DateRangeSelectedListener(DateFieldClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onPositiveButtonClick(Object selection) {
        // A null selection leaves the pending dates and fields as they are.
        if (selection == null) {
            return;
        }
        if (selection instanceof Pair) {
            Pair range = (Pair) selection;

            // The range's first value goes into pendingStartDate, which this dialog shows in the
            // start field and ApplyFilterListener copies to filterStartDate. The picker gives UTC
            // midnight; the zone offset turns it into local midnight of the same day.
            long first = Long.parseLong(range.first.toString());
            owner.filterListener.pendingStartDate = new Date(first - TimeZone.getDefault().getOffset(first));
            owner.startField.setText(DateConversions.formatOrEmpty(owner.filterListener.pendingStartDate, "dd/MM/yyyy"));

            // The last day counts up to its final millisecond, so passes valid that day stay in.
            long second = Long.parseLong(range.second.toString());
            owner.filterListener.pendingEndDate = new Date(second - TimeZone.getDefault().getOffset(second) + 86399999L);
            owner.endField.setText(DateConversions.formatOrEmpty(owner.filterListener.pendingEndDate, "dd/MM/yyyy"));
        }
    }
}
