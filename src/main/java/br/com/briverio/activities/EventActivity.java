/*
 * Creates or edits a calendar event (TimeSlot) in one full-screen form. A non-zero "event_id"
 * extra loads the existing event and fills the form, with the date locked. On save, the fields are
 * copied back, the event is stored locally and uploaded when the save succeeds, and the screen is
 * replaced by EventDetailsActivity for that event. A shared TextWatcher keeps both time fields in
 * an HH:MM shape while the user types.
 */
package br.com.briverio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.briverio.condomino.R;
import br.com.briverio.condomino.ui.EventDetailsActivity;

import java.util.Date;

import app.model.AccessDataSource;
import app.model.DataSourceHolder;
import app.model.TimeSlot;
import app.util.TextHelper;
import ekey.api.RemoteServices;

public class EventActivity extends AppCompatActivity {

    /**
     * Stays null while a new event is being created. The save handler builds it on the first save,
     * and after that an edited event keeps its date.
     */
    private TimeSlot event = null;

    private AccessDataSource getDatabase() {
        return DataSourceHolder.getInstance(this);
    }

    /**
     * Shows or hides the optional details panel and sets the toggle label to match.
     */
    private void setDetailsVisible(boolean visible) {
        final TextView toggleButton = findViewById(R.id.evento_detalhes_btn);
        final View panel = findViewById(R.id.evento_details_layout);
        if (visible) {
            panel.setVisibility(View.VISIBLE);
            toggleButton.setText(R.string.event_details_hide);
        } else {
            panel.setVisibility(View.GONE);
            toggleButton.setText(R.string.event_details_show);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = getWindow();
        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.content_dialog_event);

        // An id of 0, or a missing extra, means a new event.
        final long eventId = getIntent().getLongExtra("event_id", 0);

        if (eventId != 0) {
            event = getDatabase().findEventById(eventId);
        }

        final EditText nameEdit = findViewById(R.id.edEventName);
        final CheckBox visibleCheck = findViewById(R.id.notificar);
        final DatePicker dtEvento = findViewById(R.id.dtEvento);
        final Button createEvent = findViewById(R.id.create_event);

        if (event != null) {
            nameEdit.setText(event.getTitle());
            visibleCheck.setChecked(event.isAvailable());
            final Date d = event.getEventDate();
            // java.util.Date counts years from 1900, while its months and DatePicker months both
            // start at 0. For example, year value 124 and month 2 become 2024 and March.
            dtEvento.updateDate(d.getYear() + 1900, d.getMonth(), d.getDate());
            // The date of an existing event cannot be changed, because the save handler only sets
            // a date when it creates a new event.
            dtEvento.setClickable(false);
            dtEvento.setEnabled(false);
            dtEvento.setFocusable(false);
            dtEvento.setFocusableInTouchMode(false);

            createEvent.setText(getResources().getString(R.string.save_changes));

            final EditText observacoesEdit = findViewById(R.id.evento_local_edt);
            observacoesEdit.setText(event.getNote());

            final EditText horaInicio = findViewById(R.id.evento_hr_inicio_edt);
            horaInicio.setText(event.getStartTime());

            final EditText horaFim = findViewById(R.id.evento_hr_fim_edt);
            horaFim.setText(event.getEndTime());

            final EditText pessoasEdit = findViewById(R.id.evento_pessoas_edt);
            // A count of zero or below shows an empty field instead of "0".
            pessoasEdit.setText((event.getCount() > 0) ? String.valueOf(event.getCount()) : "");

            setDetailsVisible(event.hasDetails());
        }

        ((EditText) findViewById(R.id.evento_hr_inicio_edt)).addTextChangedListener(timeTextWatcher);
        ((EditText) findViewById(R.id.evento_hr_fim_edt)).addTextChangedListener(timeTextWatcher);

        createEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = nameEdit.getText().toString();

                // An empty name blocks the save and marks the field with an error.
                if (TextHelper.isNullOrEmpty(name)) {
                    nameEdit.setError(getApplicationContext().getResources().getString(R.string.event_name_requested));
                    return;
                }

                if (event == null) {
                    event = new TimeSlot(getDatabase());
                    // This is the reverse of the +1900 used when loading, so the picker's year,
                    // for example 2024, is stored as 124.
                    final Date d = new Date(dtEvento.getYear() - 1900, dtEvento.getMonth(),
                            dtEvento.getDayOfMonth());
                    event.setEventDate(d);
                }

                event.setTitle(name);
                event.setAvailable(visibleCheck.isChecked());

                EditText observacoesEdit = findViewById(R.id.evento_local_edt);
                event.setNote(observacoesEdit.getText().toString());

                EditText horaInicioEdit = findViewById(R.id.evento_hr_inicio_edt);
                event.setStartTime(horaInicioEdit.getText().toString());

                EditText horaFimEdit = findViewById(R.id.evento_hr_fim_edt);
                event.setEndTime(horaFimEdit.getText().toString());

                EditText pessoasEdit = findViewById(R.id.evento_pessoas_edt);
                // An empty people field is stored as 0. Any other text is parsed as an integer.
                if (TextHelper.isEmpty(pessoasEdit.getText())) {
                    event.setCount(0);
                } else {
                    event.setCount(Integer.valueOf(pessoasEdit.getText().toString()));
                }

                // The upload is sent only when the local save reports success. The details screen
                // opens either way.
                if (getDatabase().save(event)) {
                    final RemoteServices s = new RemoteServices(EventActivity.this);
                    s.uploadEvent(event.getUuid());
                }

                // The id is read after save, so a newly created event carries the id that save
                // assigned to it.
                final long id = event.getDbId();
                final Intent show = new Intent(EventActivity.this, EventDetailsActivity.class);
                show.putExtra("event_id", id);
                // finish() removes this form from the back stack, so Back from the details screen
                // does not return to it.
                finish();
                startActivity(show);
            }
        });

        findViewById(R.id.evento_detalhes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Toggles the panel based on its current visibility.
                final boolean visible = findViewById(R.id.evento_details_layout).getVisibility() == View.VISIBLE;
                setDetailsVisible(!visible);
            }
        });
    }

    /**
     * Rewrites the time text on every change. It keeps only digits, places a colon at index 2 and
     * caps minutes at 59 and hours at 23. For example, "1234" becomes "12:34", and "2575" becomes
     * "25:75", then "25:59", then "23:59".
     */
    private TextWatcher timeTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() == 0) {
                return;
            }

            final StringBuilder sb = new StringBuilder();
            // The text is scanned from its last character to its first, and the builder is
            // reversed afterwards. Appending the digit and then ':' therefore places the colon
            // before that digit once the result is reversed.
            for (int i = editable.length() - 1; i >= 0; --i) {
                final char ch = editable.charAt(i);
                // At index 2, an existing colon is kept. A digit there gets a colon added ahead of
                // it, and any other character is dropped.
                if (i == 2) {
                    if (ch != ':') {
                        if (ch >= '0' && ch <= '9') {
                            sb.append(ch);
                            sb.append(':');
                        }
                        continue;
                    }
                } else if (ch < '0' || ch > '9') {
                    continue;
                }
                sb.append(ch);
            }

            sb.reverse();

            final String[] s = sb.toString().split(":");

            // There is no break in case 2, so a value with minutes also goes on to the hour check
            // in case 1.
            switch (s.length) {
                case 2: {
                    final String sMin = s[1];
                    int min = sMin.length() == 0 ? 0 : Integer.parseInt(s[1]);
                    if (min > 59) {
                        // Indexes 3 to 5 hold the two minute digits when the hour has two digits,
                        // as in "12:75" becoming "12:59".
                        sb.replace(3, 5, "59");
                    }
                }
                case 1: {
                    final String sHour = s[0];
                    final int hour = sHour.length() == 0 ? 0 : Integer.parseInt(sHour);
                    if (hour > 23) {
                        sb.replace(0, 2, "23");
                    }
                }
            }

            // Writing into the editable calls this watcher again. The second pass gives the same
            // string, so this check ends the cycle.
            if (!editable.toString().equals(sb.toString())) {
                editable.clear();
                editable.append(sb.toString());
                Log.i("EventActivity", sb.toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
    };
}
