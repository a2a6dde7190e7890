/*
 * Lists guest passes from the access repository, narrowed by a name, a date range and whether
 * events are included. The filter fields are package-visible so the filter dialog listeners can
 * set them and then call refreshAdapter, which drops the cached adapter and re-queries. The
 * filters survive recreation through onSaveInstanceState and onCreate, and onViewCreated wires the
 * invite, filter and events buttons through refreshInvites. Contact picking goes through a lazily
 * created ContactPicker that is discarded once it handles a result. Repository item changes are
 * posted to the main thread before the list is refreshed.
 */
package app.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import adapters.InviteAdapter;

import app.dialog.GuestPasswordDialog;
import app.model.AccessDataSource;
import app.model.BaseEntity;
import app.model.Condomino;
import app.model.DataSourceHolder;
import app.model.DataSourceListener;
import app.model.GuestPass;
import app.util.ContactPicker;
import app.util.StringUtils;

import br.com.briverio.condomino.R;
import br.com.briverio.condomino.ui.EventsActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Date;
import java.util.List;

public class InvitesFragment
        extends Fragment
        implements GuestPasswordDialog.PasswordDialogListener, DataSourceListener {
    /**
     * getContactPicker creates this lazily, and it is set back to null once it reports a handled
     * result, so the next use builds a fresh one.
     */
    private ContactPicker contactPicker = null;

    /**
     * This caches the adapter for createAdapter, and refreshAdapter nulls it first so the query is
     * rerun.
     */
    private InviteAdapter adapter;
    Date filterStartDate;
    Date filterEndDate;
    String filterName;
    /**
     * true is the default here, in the onCreate restore and in ClearFilterListener.
     */
    boolean includeEvents = true;

    /**
     * The launcher is registered in a field initializer, during construction, because the activity
     * result API requires registration before the fragment is created. Results go to the picker
     * under its PICK_CONTACT_REQUEST code.
     */
    ActivityResultLauncher<Intent> inviteLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (getContactPicker().onActivityResult(
                    ContactPicker.PICK_CONTACT_REQUEST, result.getResultCode(), result.getData())) {
                contactPicker = null;
            }
        }
    });

    final void refreshAdapter() {
        adapter = null;
        // Nothing to refresh when getActivity() is null.
        if (getActivity() == null) {
            return;
        }

        ListView passwordsView = getActivity().findViewById(R.id.passwords_hst);
        passwordsView.setAdapter(createAdapter(passwordsView));
    }

    /**
     * Writes the new access type to the first access record, then recolours the invite button.
     */
    private void updateInviteStatus(int status, int color) {
        Condomino cond = getRepository().findFirstAccess();
        cond.setAccessType(status);
        getRepository().save(cond);
        setInviteButtonColor(color);
    }

    private void setInviteButtonColor(int color) {
        Button button = getActivity().findViewById(R.id.invite_new_btn);
        button.setText(R.string.btn_generate);
        button.setTextColor(color);
    }

    @NonNull
    private InviteAdapter createAdapter(@NonNull ListView passwordsView) {
        // The repository is queried with the current filter fields only when no adapter is cached;
        // otherwise the cached adapter is returned as it is.
        if (adapter == null) {
            final List<GuestPass> passwords = getRepository().searchKeys(
                    50, null, filterName, filterStartDate, filterEndDate, includeEvents);
            FloatingActionButton fb = getActivity().findViewById(R.id.filter_btn);
            // filter_none_ico shows only when the name is blank, there are no dates and events are
            // included; any other combination uses filter_ico.
            fb.setImageDrawable(
                    StringUtils.isBlank(filterName)
                            && filterStartDate == null && filterEndDate == null && includeEvents
                            ? getActivity().getDrawable(R.drawable.filter_none_ico)
                            : getActivity().getDrawable(R.drawable.filter_ico));

            adapter = new InviteAdapter(getActivity(), passwords);
            adapter.notifyDataSetChanged();
            adapter.notifyDataSetInvalidated();
            passwordsView.setAdapter(adapter);
        }
        return adapter;
    }

    private ContactPicker getContactPicker() {
        if (contactPicker == null) {
            contactPicker = new ContactPicker((AppCompatActivity) getActivity(), this);
        }
        return contactPicker;
    }


    private AccessDataSource getRepository() {
        return DataSourceHolder.getInstance(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invites, container, false);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the picker sees the answer to the contacts permission request made from the
        // invite button.
        getContactPicker().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null date is saved as 0; onCreate restores only positive values, so 0 means "no date".
        outState.putLong("filterDateStart",
                filterStartDate == null ? 0 : filterStartDate.getTime());
        outState.putLong("filterDateEnd",
                filterEndDate == null ? 0 : filterEndDate.getTime());
        outState.putString("filterName", filterName);
        outState.putBoolean("filterIncludeEvents", includeEvents);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The buttons and the list are wired here, once the view exists, and refreshInvites finds
        // them through the activity.
        refreshInvites();
    }

    @Override
    public void onPasswordCreated(GuestPass guestPass) {
        Log.i("InvitesFragment", "Senha criada");
    }

    /**
     * The refresh is posted to the main looper so the views are touched on the UI thread whichever
     * thread reported the change. Changes to entities other than GuestPass are ignored.
     */
    @Override public void onItemChanged(BaseEntity item) {
        if (item instanceof GuestPass) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    refreshAdapter();
                }
            });
        }
    }

    public void refreshInvites() {
        if (getActivity() == null) {
            return;
        }
        View inviteButton = getActivity().findViewById(R.id.invite_new_btn);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            // The count belongs to this listener instance and starts again from zero whenever
            // refreshInvites binds a new one.
            int clickCount = 0;

            @Override
            public void onClick(android.view.View view) {
                // Every second click while the access type is -1 switches it to 2
                if (getRepository().findFirstAccess().getAccessType() == -1) {
                    // Example with access type -1: the first click makes clickCount 1 and changes
                    // nothing; the second makes it 2, which is even, so the type becomes 2 and the
                    // button turns red.
                    if (++clickCount % 2 == 0) {
                        updateInviteStatus(2, Color.RED);
                    }
                }
                //chama a intent que vai gerar os convites
                if (getContactPicker().hasContactsPermission()) {
                    Intent intent = getContactPicker().createPickIntent();
                    inviteLauncher.launch(intent);
                } else {
                    getContactPicker().requestContactsPermission();
                }
            }
        });
        inviteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // The dialog receives this fragment as its PasswordDialogListener. Returning true
                // consumes the long press, so no click follows it.
                GuestPasswordDialog.showNewGuestDialog(getActivity(), InvitesFragment.this);
                return true;
            }
        });

        // Must come after getActivity() is known non-null; the list and the filter icon are filled
        // here.
        refreshAdapter();

        View filterBtn = getActivity().findViewById(R.id.filter_btn);
        // A new FilterButtonListener is made on each call, so the staged dates live only in the
        // listener bound last.
        filterBtn.setOnClickListener(new FilterButtonListener(this));

        View eventsBtn = getActivity().findViewById(R.id.events_btn);
        eventsBtn.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View view) {
                // Start the EventsActivity
                android.content.Intent intent = new android.content.Intent(getActivity(), EventsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This older result path goes to the same picker, and a handled result discards the picker
        // just as the launcher callback does.
        if (getContactPicker().onActivityResult(requestCode, resultCode, data)) {
            contactPicker = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        if (savedInstanceState != null) {
            long savedTime = savedInstanceState.getLong("filterDateStart", 0);
            if (savedTime > 0) {
                filterStartDate = new Date(savedTime);
            }
            savedTime = savedInstanceState.getLong("filterDateEnd", 0);
            if (savedTime > 0) {
                filterEndDate = new Date(savedTime);
            }
            filterName = savedInstanceState.getString("filterName", null);
            // The filters are restored before refreshInvites first runs the query.
            includeEvents = savedInstanceState.getBoolean("filterIncludeEvents", true);
        }
        // Registers once per creation; after that, onItemChanged refreshes the list.
        getRepository().addListener(this);
    }
}
