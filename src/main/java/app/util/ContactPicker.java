/*
 * The host activity must forward its permission and activity results here. pickContact starts the
 * system contact picker when READ_CONTACTS is held and otherwise asks for it, and
 * onRequestPermissionsResult calls pickContact again once it is granted. A result with
 * PICK_CONTACT_REQUEST is read by readContact, which takes the picked contact's id and display
 * name and then gathers that id's phone numbers and e-mail addresses from the contacts data tables
 * into a ContactInfo.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.dialog.GuestPasswordDialog;

/**
 * Picks a phone contact to invite. Reading contacts needs READ_CONTACTS: without it the permission
 * is asked first, and the pick starts once it is granted. The picked contact (name, phones and
 * e-mails) is handed back by getPickedContact, or opens the new-guest form for the listener.
 */
public class ContactPicker {
    /**
     * The host's callbacks are matched against these two codes, so they must differ from any other
     * request code the activity uses.
     */
    public static final int PICK_CONTACT_REQUEST = 781;
    public static final int CONTACTS_PERMISSION_REQUEST = 782;

    private final AppCompatActivity activity;
    private final GuestPasswordDialog.PasswordDialogListener listener;

    public static class ContactInfo {
        private final String name;
        private final List<String> phones = new ArrayList<>();
        private final List<String> emails = new ArrayList<>();

        ContactInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** The phone numbers separated by commas, "" when there are none. */
        public String getPhonesText() {
            return join(phones);
        }

        public String getEmailsText() {
            return join(emails);
        }
    }

    /**
     * Joins with commas and no spaces, e.g. ["555", "777"] gives "555,777"; an empty list gives
     * "".
     */
    private static String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(value);
        }
        return sb.toString();
    }

    public ContactPicker(AppCompatActivity activity, GuestPasswordDialog.PasswordDialogListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public boolean hasContactsPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestContactsPermission() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION_REQUEST);
    }

    public Intent createPickIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    public void pickContact() {
        if (hasContactsPermission()) {
            activity.startActivityForResult(createPickIntent(), PICK_CONTACT_REQUEST);
        } else {
            // Without the permission no pick starts here; it starts from
            // onRequestPermissionsResult if the user grants it.
            requestContactsPermission();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, or an empty grantResults from an interrupted request, does nothing, so the
        // user has to tap again to be asked again.
        if (requestCode == CONTACTS_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickContact();
        }
    }

    /** The contact picked, or null for another request, a cancelled pick or an unreadable one. */
    public ContactInfo getPickedContact(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_CONTACT_REQUEST || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return readContact(data.getData());
    }

    /**
     * Handles the result of a pick: a picked contact opens the new-guest form filled with its name,
     * first phone and first e-mail. Returns false for results of other requests.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is claimed for this request code even when cancelled or unreadable, so the
        // caller stops looking for another handler.
        if (requestCode != PICK_CONTACT_REQUEST) {
            return false;
        }
        ContactInfo contact = getPickedContact(requestCode, resultCode, data);
        if (contact != null) {
            // Only the first phone and e-mail go into the form; empty strings are passed when the
            // contact has none.
            String phone = contact.phones.isEmpty() ? "" : contact.phones.get(0);
            String email = contact.emails.isEmpty() ? "" : contact.emails.get(0);
            GuestPasswordDialog.showGuestDialogWithData(activity, listener, contact.getName(), phone, email, null);
        }
        return true;
    }

    private ContactInfo readContact(Uri contactUri) {
        String id;
        ContactInfo contact;
        // The try block closes this cursor before the data tables are queried, so at most one
        // cursor is open at a time.
        try (Cursor cursor = activity.getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            // A null cursor or an empty result gives null, so no form opens.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            id = cursor.getString(0);
            contact = new ContactInfo(cursor.getString(1));
        }
        readValues(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id, contact.phones);
        readValues(ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID, id, contact.emails);
        return contact;
    }

    private void readValues(Uri uri, String column, String contactColumn, String contactId, List<String> values) {
        // Selects the rows whose contact id column equals the id, passed as a selection argument;
        // each row adds one value, in the order the provider returns them.
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{column}, contactColumn + " = ?",
                new String[]{contactId}, null)) {
            // A null cursor leaves the list empty.
            while (cursor != null && cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
    }
}
