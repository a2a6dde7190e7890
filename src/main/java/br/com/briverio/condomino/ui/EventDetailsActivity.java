/*
 * Shows one event's header and its list of guest invites, and lets the user add a guest either by
 * picking a contact (tap) or by typing (long press). Each new guest becomes a daily key for the
 * event date; it is saved, put at the top of the list and uploaded. The event is loaded lazily
 * from the "event_id" intent extra and cached, and the adapter is built lazily and bound to the
 * list. Data source changes for events or invites clear both caches on the main thread so they
 * reload. Permission and activity results are routed to the contact picker.
 */
package br.com.briverio.condomino.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.briverio.condomino.R;

import java.util.ArrayList;

import adapters.InviteAdapter;

import app.dialog.GuestPasswordDialog;

import app.model.BaseEntity;
import app.model.Condomino;
import app.model.DataSourceHolder;
import app.model.DataSourceListener;
import app.model.GuestPass;
import app.model.TimeSlot;
import app.model.AccessDataSource;

import app.util.ContactPicker;
import app.util.DateTimeUtils;
import app.util.ViewUtils;

import ekey.api.RemoteServices;

public class EventDetailsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, GuestPasswordDialog.PasswordDialogListener, AdapterView.OnItemLongClickListener, DataSourceListener
{
    
    /**
     * The form inflated by the latest showAddGuestDialog call. The positive-button handler reads
     * the guest fields from it, so it is replaced each time the dialog opens.
     */
    private View addGuestView = null;
    
    /**
     * Cached event. Null means not loaded yet, and getEvent then reloads it from the intent id.
     * refreshGuests clears it to force that reload.
     */
    private TimeSlot event = null;
    
    /**
     * Built lazily by getGuestAdapter and cleared by refreshGuests. A non-null value means the
     * list view is already bound to it.
     */
    private InviteAdapter guestAdapter;
    
    private ListView guestListView;
    
    private AlertDialog addGuestDialog = null;
    
    /**
     * Invite last long-pressed, looked up again from the data store just before its options dialog
     * opens.
     */
    private GuestPass selectedInvite = null;
    
    /**
     * Phone last chosen from the radio buttons of a contact with several numbers.
     */
    private String selectedPhone;
    
    private DialogInterface.OnClickListener addGuestClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
            EditText nameEditText = addGuestView.findViewById(R.id.edit_event_nome_convidado);
            EditText phoneEditText = addGuestView.findViewById(R.id.phone_number_edt);
            EditText emailEditText = addGuestView.findViewById(R.id.edit_event_email_convidado);
            
            String name = nameEditText.getText().toString();
            String phone = phoneEditText.getText().toString();
            String email = emailEditText.getText().toString();
            GuestPass invite = createInvite();
            invite.setEvent(getEvent());
            invite.setGuestName(name);
            invite.setGuestPhone(phone);
            invite.setGuestEmail(email);
            getDataStore().save(invite);
            
            getGuestAdapter().insert(invite, 0);
            notifyInviteCreated(invite);
        }
    };
    
    private ContactPicker contactPicker;
    
    /**
     * Issues a daily key from the first access record, valid for the event's eventDate. It needs
     * getEvent() to be non-null, or this throws.
     */
    private GuestPass createInvite()
    {
        Condomino authorizer = getDataStore().findFirstAccess();
        return getDataStore().issueDailyKey(authorizer, getEvent().getEventDate());
    }
    
    private void updateEventHeader(TimeSlot event)
    {
        if (event != null) {
            ((TextView) findViewById(R.id.txt_event_name)).setText(event.getTitle());
            ((TextView) findViewById(R.id.txt_event_date)).setText(DateTimeUtils.formatDateOrTime(event.getEventDate(), false));
        }
    }
    
    /**
     * Builds and shows the guest form. A non-null contact prefills name, phone and email; null
     * leaves the form empty.
     */
    private void showAddGuestDialog(ContactPicker.ContactInfo contact)
    {
        
        LayoutInflater inflater = getLayoutInflater();
        addGuestView = inflater.inflate(R.layout.content_add_person_dialog, null, false);
        // The positive button gets a null listener here and its real handler after show(). Because
        // that handler is set directly on the button, the dialog does not close by itself, so it
        // stays open while a required field is empty.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.event_add_guest)
                .setPositiveButton(R.string.event_add_invite, null)
                .setView(addGuestView)
                .setNegativeButton(R.string.cancelar, null);
        addGuestDialog = builder.show();
        // getButton returns the button only once the dialog is shown, so this lookup must follow
        // builder.show().
        Button positiveButton = addGuestDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                EditText nameEditText = addGuestView.findViewById(R.id.edit_event_nome_convidado);
                EditText phoneEditText = addGuestView.findViewById(R.id.phone_number_edt);
                EditText emailEditText = addGuestView.findViewById(R.id.edit_event_email_convidado);
                
                String name = nameEditText.getText().toString();
                String phone = phoneEditText.getText().toString();
                String email = emailEditText.getText().toString();
                // Name is checked before phone, so only the first empty field gets an error per
                // tap; email may stay empty. A name of only spaces counts as empty.
                if (name == null || name.trim().equals("")) {
                    nameEditText.setError(getApplicationContext().getString(R.string.event_guest_name_requested));
                } else if (phone == null || phone.trim().equals("")) {
                    phoneEditText.setError(getApplicationContext().getString(R.string.event_guest_phone_requested));
                } else {
                    // The invite is saved before its upload starts and before it is put at list
                    // index 0, the top. The dialog closes only on this path.
                    GuestPass invite = createInvite();
                    invite.setEvent(getEvent());
                    invite.setGuestName(name);
                    invite.setGuestPhone(phone);
                    invite.setGuestEmail(email);
                    getDataStore().save(invite);
                    notifyInviteCreated(invite);
                    getGuestAdapter().insert(invite, 0);
                    addGuestDialog.dismiss();
                }
            }
        });
        // Looks up the platform title divider by name and tints it. When no view has that id, the
        // tint is skipped.
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        View divider = addGuestDialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(R.color.blue_bright));
        }
        
        // Any close, whether by adding, cancelling or touching outside, redraws the event header.
        addGuestDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                updateEventHeader(getEvent());
            }
        });
        
        if (contact != null) {
            final EditText nameText = addGuestView.findViewById(R.id.edit_event_nome_convidado);
            nameText.setText(contact.getName());
            final EditText phoneText = addGuestView.findViewById(R.id.phone_number_edt);
            // Phones arrive as one comma-separated text. For example, "111,222" gives two entries,
            // so a radio group appears with one button per number, and tapping one copies it into
            // the phone field. A text with no comma gives one entry, which goes straight into the
            // field.
            final String[] phones = contact.getPhonesText().split(",");
            if (phones.length != 1) {
                RadioGroup rgp = addGuestView.findViewById(R.id.radioGroup1);
                rgp.setVisibility(View.VISIBLE);
                for (int i = 0; i < phones.length; i++) {
                    final RadioButton radio = new RadioButton(this);
                    radio.setText(phones[i]);
                    rgp.addView(radio);
                    radio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectedPhone = radio.getText().toString();
                            phoneText.setText(selectedPhone);
                        }
                    });
                }
            } else {
                phoneText.setText(contact.getPhonesText());
            }
            final EditText emailText = addGuestView.findViewById(R.id.edit_event_email_convidado);
            emailText.setText(contact.getEmailsText());
        }
        
        addGuestDialog.show();
    }
    
    /**
     * Creates the adapter on first use from the event's attendees, or from an empty list when no
     * event is found. It then binds the adapter to the list view, with this activity handling
     * clicks and long clicks.
     */
    private InviteAdapter getGuestAdapter()
    {
        if (guestAdapter == null) {
            guestAdapter = new InviteAdapter(this, (getEvent() == null ? new ArrayList<>() : getEvent().getAttendees()));
            guestAdapter.notifyDataSetChanged();
            guestAdapter.notifyDataSetInvalidated();
            guestListView = findViewById(R.id.list_people_invited);
            guestListView.setAdapter(guestAdapter);
            guestListView.setOnItemClickListener(this);
            guestListView.setOnItemLongClickListener(this);
        }
        
        return guestAdapter;
    }
    
    private ContactPicker getContactPicker()
    {
        if (contactPicker == null) {
            contactPicker = new ContactPicker(this, this);
        }
        
        return contactPicker;
    }
    
    private AccessDataSource getDataStore()
    {
        return DataSourceHolder.getInstance(this);
    }
    
    /**
     * Reads "event_id" from the intent, which is -1 when absent. A null lookup is not cached, so
     * each call queries again until an event is found.
     */
    private TimeSlot getEvent()
    {
        if (event == null) {
            long eventId = getIntent().getLongExtra("event_id", -1);
            event = getDataStore().findEventById(eventId);
        }
        
        return event;
    }
    
    /**
     * Drops the cached event and adapter so the next getGuestAdapter call reloads both from the
     * data store. The list is rebound only if it was bound before, which onCreate does.
     */
    private void refreshGuests()
    {
        event = null;
        guestAdapter = null;
        if (guestListView != null) {
            guestListView.setAdapter(getGuestAdapter());
        }
    }
    
    /**
     * Starts the background upload of the invite, identified by its uuid.
     */
    protected void notifyInviteCreated(GuestPass invite)
    {
        RemoteServices remoteServices = new RemoteServices(this);
        remoteServices.uploadInviteInBackground(invite.getUuid());
    }
    
    @Override
    public void onPasswordCreated(GuestPass invite)
    {
    }
    
    @Override
    public void onItemChanged(BaseEntity entity)
    {
        // Only event and invite changes matter here. The refresh is posted to the main looper so
        // the list view is touched only on the UI thread, whatever thread reports the change.
        if (entity instanceof TimeSlot || entity instanceof GuestPass) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshGuests();
                }
            });
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker yields null for results that are not a completed pick, and then no dialog
        // opens.
        ContactPicker.ContactInfo contact = getContactPicker().getPickedContact(requestCode, resultCode, data);
        if (contact != null) {
            showAddGuestDialog(contact);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        ViewUtils.hideTitleBar(this);
        setContentView(R.layout.activity_event_details);
        // A tap picks a contact, and the form then opens prefilled through onActivityResult. A
        // long press opens an empty form.
        View addGuestButton = findViewById(R.id.invite_add_btn);
        addGuestButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getContactPicker().pickContact();
            }
        });
        addGuestButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                showAddGuestDialog(null);
                return true;
            }
        });
        // Binds the list before the header is filled. When the event is found, the first getEvent
        // call caches it, so the header reuses it.
        this.getGuestAdapter();
        updateEventHeader(getEvent());
        // From here on, data source changes reach onItemChanged.
        getDataStore().addListener(this);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // The row id is looked up again in the data store before the details dialog opens.
        long inviteId = getGuestAdapter().getItemId(position);
        GuestPass invite = getDataStore().findIssuedKeyById(inviteId);
        GuestPasswordDialog.showInviteDetails(this, invite);
    }
    
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
    {
        long inviteId = getGuestAdapter().getItemId(position);
        selectedInvite = getDataStore().findIssuedKeyById(inviteId);
        GuestPasswordDialog.showOptionsDialog(this, selectedInvite);
        return true;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The picker was built with this activity, so permission results that reach the activity
        // are handed on to it.
        getContactPicker().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
