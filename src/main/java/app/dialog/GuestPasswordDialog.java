/*
 * Builds the guest-invite dialogs on the platform's AlertDialog: a form to create a new invite, a
 * form to edit an existing one, a small options menu and a detail view with share, cancel, edit
 * and hide actions. Create and edit share one layout, the same time-picker rules and a guard that
 * enables Save or Register only while name and document are filled. The static validityDate
 * carries the invite's chosen last day from the date picker to createPassword, so each entry point
 * resets or loads it before use. New invites are stored through the data source and then either
 * registered under a countdown or uploaded in the background, depending on the unit.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import br.com.briverio.condomino.R;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ekey.api.RemoteServices;
import app.fragments.CountdownDialog;
import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.DataSourceHolder;
import app.model.GuestPass;
import app.ui.DialogUtils;
import app.ui.TimeValidator;
import app.util.DateTimeUtils;
import app.util.TextHelper;
import app.util.ViewUtils;

/**
 * Instance side drives the detail dialog and its expanding share menu; static methods build the
 * create, edit and options dialogs.
 */
public class GuestPasswordDialog implements View.OnClickListener {
  /**
   * Shared by every dialog of this class: cleared by the constructor and the create form, loaded
   * from the pass in the edit form, and set by the date picker.
   */
  private static Date validityDate;
  private Button hideButton;
  private Button editButton;
  private Button cancelButton;
  FloatingActionButton shareButton;
  ExtendedFloatingActionButton copyButton;
  ExtendedFloatingActionButton mailButton;
  ExtendedFloatingActionButton smsButton;
  ExtendedFloatingActionButton whatsappButton;
  private Animation showAnimation;
  private Animation hideAnimation;
  private GuestPass guestPassword;
  private AlertDialog dialog;
  /**
   * True while the share menu is open; the share button's listener flips between showShareOptions
   * and hideShareOptions from it.
   */
  private boolean expanded;
  private Activity activity;
  private View dialogView;

  /**
   * Inflates the detail layout, wires every button and shows the dialog at once; bindGuest must
   * follow to fill in the pass, since guestPassword stays null until then.
   */
  protected GuestPasswordDialog(Activity activity) {
    // Clears any date left over from an earlier create or edit form.
    validityDate = null;
    this.activity = activity;
    this.dialogView = activity.getLayoutInflater().inflate(R.layout.content_dialog_senders, null, false);
    this.dialog = (new AlertDialog.Builder(activity))
      .setTitle(R.string.invite_detail_title)
      .setView(this.dialogView)
      .create();
    // Loaded before any listener exists, so the show and hide animations are ready when the share
    // button is first tapped.
    loadAnimations();
    this.shareButton = this.dialogView.findViewById(R.id.share_btn);
    this.copyButton = this.dialogView.findViewById(R.id.share_copy_btn);
    this.copyButton.setOnClickListener(this);
    this.mailButton = this.dialogView.findViewById(R.id.share_mail_btn);
    this.mailButton.setOnClickListener(this);
    this.smsButton = this.dialogView.findViewById(R.id.share_sms_btn);
    this.smsButton.setOnClickListener(this);
    this.whatsappButton = this.dialogView.findViewById(R.id.share_whatsapp_btn);
    this.whatsappButton.setOnClickListener(this);
    // The share button is a toggle: the first tap opens the menu, the next closes it, driven by
    // the expanded flag.
    this.shareButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View view) {
            if (GuestPasswordDialog.this.expanded) {
              GuestPasswordDialog.this.hideShareOptions();
            } else {
              GuestPasswordDialog.this.showShareOptions();
            }
          }
        });
    
    this.cancelButton = this.dialogView.findViewById(R.id.invite_cancel_btn);
    // Asks for confirmation first; only Yes runs cancelPassword, which contacts the server, and No
    // just closes the question.
    this.cancelButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View view) {
            (new AlertDialog.Builder(activity)).setIcon(android.R.drawable.ic_dialog_alert)
              .setTitle(R.string.invite_cancel_confirm_dialog_title)
              .setMessage(R.string.invite_cancel_confirm_text)
              .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                  public void onClick(DialogInterface dialog, int which) {
                    GuestPasswordDialog.this.cancelPassword();
                  }
                }).setNegativeButton(R.string.no, null).show();
          }
        });
    
    this.editButton = this.dialogView.findViewById(R.id.invite_edit_btn);
    // Opens the edit form for the bound pass and closes this detail dialog; edits go to the same
    // GuestPass object.
    this.editButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View view)
          {
            GuestPasswordDialog.showEditDialog(activity, GuestPasswordDialog.this.guestPassword);
            DialogUtils.dismiss(GuestPasswordDialog.this.dialog);
          }
        });
    
    this.hideButton = this.dialogView.findViewById(R.id.invite_hide_btn);
    // Hands this dialog to confirmHide, which closes it only after the user confirms.
    this.hideButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View view) {
            GuestPasswordDialog.confirmHide(GuestPasswordDialog.this.dialog, activity, GuestPasswordDialog.this.guestPassword);
          }
        });
    
    // Shown here already; showInviteDetails later calls show() again on the same dialog.
    this.dialog.show();
  }
  
  /**
   * Issues a daily key for the first access record returned by the data source, valid until the
   * given date; both create buttons rely on it.
   */
  private static GuestPass createPassword(Activity activity, Date validadeConvite) {
    Condomino me = getRepositoryFor(activity).findFirstAccess();
    return getRepositoryFor(activity).issueDailyKey(me, validadeConvite);
  }
  
  /**
   * A two-action menu for an existing pass: edit opens the edit form and closes this menu, and
   * hide closes it only once confirmed.
   */
  public static void showOptionsDialog(Activity activity, GuestPass guestPassword) {
    View dialogView = activity.getLayoutInflater().inflate(R.layout.content_options, null, false);
    AlertDialog dialog = (new AlertDialog.Builder(activity))
      .setTitle(R.string.title_options)
      .setView(dialogView)
      .create();
    View hideButton = dialogView.findViewById(R.id.btn_ocultar);
    Button editButton = dialogView.findViewById(R.id.btn_editar);
    editButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View view)
          {
            GuestPasswordDialog.showEditDialog(activity, guestPassword);
            DialogUtils.dismiss(dialog);
          }
        });
    
    hideButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View view) {
            GuestPasswordDialog.confirmHide(dialog, activity, guestPassword);
          }
        });
    
    dialog.show();
  }

  
  /**
   * Makes both time fields open a 24-hour picker on tap instead of the keyboard, with rules that
   * keep the end at least 30 minutes after the start.
   */
  private static void setupValidityPickers(Context context, View dialogView) {
    final EditText startTimeEdit = dialogView.findViewById(R.id.hr_validade_inicio_edt);
    final EditText endTimeEdit = dialogView.findViewById(R.id.hr_validade_fim_edt);
    // TYPE_NULL stops the soft keyboard, so the only way to change the value is the picker below.
    startTimeEdit.setInputType(InputType.TYPE_NULL);
    startTimeEdit.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View view) {
            // Read when the field is tapped, so the check compares against the end time shown at
            // that moment.
            final String endTime = endTimeEdit.getText().toString();
            GuestPasswordDialog.showTimePicker(context, startTimeEdit, "06:00", new TimeValidator()
                {
                  // When the chosen start is not well before the end, the end is moved to one hour after the start.
                  public boolean isValid(String time) {
                    if (!TextHelper.isNullOrEmpty(endTime)) {
                      // Accepted unchanged when the start's parsed minutes plus 30 stay below the
                      // end's.
                      if (DateTimeUtils.parseMinutesOfDay(time) + 30 < DateTimeUtils.parseMinutesOfDay(endTime)) {
                        return true;
                      }
                      // From here the start is too close to or past the end, so the end is pushed
                      // forward instead of the start being refused.
                      String[] parts = time.split((":"));
                      int hour = Integer.parseInt(parts[0]);
                      int minute = Integer.parseInt(parts[1]);
                      // A start after 23:30 cannot get a later end within the day and is refused;
                      // for example 23:45 shows the toast and leaves the field unchanged.
                      if (hour == 23 && minute > 30) {
                        Toast.makeText(context, String.format("A hora inicial não pode ser após 23:30.", new Object[0]), Toast.LENGTH_SHORT).show();
                        return false;
                      } 
                      // Before hour 23 the end gets the next hour with the same minutes, so a
                      // start of 14:20 sets the end to 15:20; at 23:00 to 23:30 the end becomes
                      // 23:59 instead.
                      if (hour < 23) {
                        hour++;
                      } else {
                        minute = 59;
                      } 
                      String newValue = String.format(Locale.US, "%02d:%02d", new Object[] { Integer.valueOf(hour), Integer.valueOf(minute) });
                      endTimeEdit.setText(newValue);
                      // Shown only once the start is accepted, with the new end time.
                      Toast.makeText(context, String.format("A hora final foi ajustada para 01 hora após o horário inicial (%s).", new Object[] { newValue }), Toast.LENGTH_SHORT).show();
                    } 
                    return true;
                  }
                });
          }
        });
    // Same keyboard suppression as the start field.
    endTimeEdit.setInputType(InputType.TYPE_NULL);
    endTimeEdit.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View view) {
            // Captured at tap time, like endTime above.
            final String startTime = startTimeEdit.getText().toString();
            GuestPasswordDialog.showTimePicker(context, endTimeEdit, "22:00", new TimeValidator()
                {
                  // Refusing here keeps the old end text, because showTimePicker writes only
                  // values that pass; for example with start 08:00 an end of 08:20 is refused and
                  // 08:30 is accepted.
                  public boolean isValid(String time) {
                    // The end must be at least 30 minutes after the start. An empty start accepts
                    // every end.
                    if (TextHelper.isNullOrEmpty(startTime) || DateTimeUtils.parseMinutesOfDay(time) >= DateTimeUtils.parseMinutesOfDay(startTime) + 30) {
                      return true;
                    }
                    Toast.makeText(context, String.format("A hora final deve ser no mínimo 30 minutos maior que a hora inicial (%s).", new Object[] { startTime }), Toast.LENGTH_LONG).show();
                    return false;
                  }
                });
          }
        });
  }


  
  /**
   * Opens the share menu: rotates the share button by 90 degrees, animates the four action buttons
   * in and makes them clickable.
   */
  private void showShareOptions() {
    this.expanded = true;
    ViewCompat.animate(this.shareButton).rotation(90.0F)
      .withLayer()
      .setDuration(300L)
      .setInterpolator(new OvershootInterpolator(10.0F))
      .start();
    this.copyButton.startAnimation(this.showAnimation);
    this.mailButton.startAnimation(this.showAnimation);
    this.smsButton.startAnimation(this.showAnimation);
    this.whatsappButton.startAnimation(this.showAnimation);
    this.copyButton.setClickable(true);
    this.mailButton.setClickable(true);
    this.smsButton.setClickable(true);
    this.whatsappButton.setClickable(true);
    // While the menu is open cancel, edit and hide stay disabled, so only share actions or the
    // share toggle respond; hideShareOptions enables them again.
    this.cancelButton.setEnabled(false);
    this.cancelButton.setClickable(false);
    this.editButton.setEnabled(false);
    this.editButton.setClickable(false);
    this.hideButton.setEnabled(false);
    this.hideButton.setClickable(false);
  }
  
  /**
   * Entry point for an existing pass: builds and shows the detail dialog, then binds the pass to
   * fill its fields.
   */
  public static void showInviteDetails(Activity activity, GuestPass guestPassword) {
    GuestPasswordDialog dialog = new GuestPasswordDialog(activity);
    dialog.bindGuest(guestPassword);
    dialog.show();
  }

  
  /**
   * Opens a 24-hour picker preset from the field or the default, and writes the chosen time as
   * zero-padded HH:MM only when the validator accepts it.
   */
  private static void showTimePicker(Context context, final EditText editText, String defaultTime, final TimeValidator validator) {
    // An empty field starts the picker at the default, for example 06:00 for the start and 22:00
    // for the end.
    String time = TextHelper.isEmpty(editText.getText()) ? defaultTime : editText.getText().toString();
    String[] parts = time.split((":"));
    // Text without exactly one colon is replaced by the default before parsing.
    if (parts.length != 2) {
      parts = defaultTime.split((":"));
      time = defaultTime;
    } 
    int hourOfDay = 0, minute = 0;
    
    // Non-numeric parts such as "ab:cd" throw here; the catch records the text and exception to
    // Crashlytics and falls back to the default, which is assumed to be well formed.
    try {
      hourOfDay = Integer.parseInt(parts[0]);
      minute = Integer.parseInt(parts[1]);
    } catch (Exception ex) {
      FirebaseCrashlytics.getInstance().log("DH: " + time);
      FirebaseCrashlytics.getInstance().recordException(ex);
      String[] defaultTimeParts = defaultTime.split((":"));
      hourOfDay = Integer.parseInt(defaultTimeParts[0]);
      minute = Integer.parseInt(defaultTimeParts[1]);
    } 
    // Formatting uses Locale.US so digits stay ASCII, for example 9 and 5 become "09:05", which
    // the validators then split on the colon.
    final TimePickerDialog timeDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener()
        {
          public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute)
          {
            String value = String.format(Locale.US, "%02d:%02d", new Object[] { Integer.valueOf(hourOfDay), Integer.valueOf(minute) });
            if (validator.isValid(value)) {
              editText.setText(value);
            }
          }
        }, hourOfDay, minute, true);
    
    // Sets the parsed time again on the already built dialog before showing it.
    timeDialog.updateTime(hourOfDay, minute);
    timeDialog.show();
  }
  
  /**
   * Edit form for an existing pass, prefilled from it; Save copies every field back into the same
   * object, stores it and uploads it by uuid.
   */
  public static void showEditDialog(final Activity activity, final GuestPass guestPassword) {
    LayoutInflater inflater = activity.getLayoutInflater();
    // Loads the pass's end date into the shared field, so a later getValidityDate call returns it
    // instead of today.
    validityDate = guestPassword.getValidUntil();
    final View dialogView = inflater.inflate(R.layout.senha_dados_dialog, null, false);
    
    AutoCompleteTextView visitMotiveCmb = dialogView.findViewById(R.id.visita_motivo_cmb);
    setupVisitReasons(activity, visitMotiveCmb);
    EditText guestNameEdt = dialogView.findViewById(R.id.convidado_nome_edt);
    TextView guestPhoneEdt = dialogView.findViewById(R.id.convidado_telefone_edt);
    TextView guestEmailEdt = dialogView.findViewById(R.id.convidado_email_edt);
    guestNameEdt.setText(guestPassword.getGuestName());
    guestPhoneEdt.setText(guestPassword.getGuestPhone());
    guestEmailEdt.setText(guestPassword.getGuestEmail());
    visitMotiveCmb.setText(guestPassword.getInviteReason());
    final EditText guestDocument = dialogView.findViewById(R.id.convidado_documento_edt);
    guestDocument.setText(guestPassword.getGuestDocument());
    EditText guestVehicle = dialogView.findViewById(R.id.convidado_veiculo_placa_edt);
    guestVehicle.setText(guestPassword.getGuestVehiclePlate());
    // This local TextView shadows the static validityDate, so the next line changes only the
    // displayed text; the date label here has no picker attached.
    TextView validityDate = dialogView.findViewById(R.id.dt_validade_txt);
    validityDate.setText(DateTimeUtils.formatWithPattern(guestPassword.getValidUntil(), "dd/MM/yyyy"));
    // Wired before the times are filled in, so the pickers read the current values whenever they
    // are tapped.
    setupValidityPickers(activity, dialogView);
    final EditText validStartTimeEdt = dialogView.findViewById(R.id.hr_validade_inicio_edt);
    final EditText validEndTimeEdt = dialogView.findViewById(R.id.hr_validade_fim_edt);
    validStartTimeEdt.setText(guestPassword.getValidFromTime());
    validEndTimeEdt.setText(guestPassword.getValidToTime());
    AlertDialog.Builder alertBuilder = (new AlertDialog.Builder(activity))
      .setTitle(R.string.guest_data)
      .setView(dialogView)
      .setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener()
        {
          // Closes the form with no changes to the pass.
          public void onClick(DialogInterface dialog, int which) {}
        });
    
    // Save is enabled only while name and document are non-empty, kept so by the watcher below.
    alertBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            EditText guestNameEdt = dialogView.findViewById(R.id.convidado_nome_edt);
            EditText guestPhoneEdt = dialogView.findViewById(R.id.convidado_telefone_edt);
            EditText guestEmailEdt = dialogView.findViewById(R.id.convidado_email_edt);
            AutoCompleteTextView visitMotiveCmb = dialogView.findViewById(R.id.visita_motivo_cmb);
            EditText guestDocument = dialogView.findViewById(R.id.convidado_documento_edt);
            EditText guestVehicle = dialogView.findViewById(R.id.convidado_veiculo_placa_edt);
            // The pass is changed in memory before save is tried, so it holds the edits even when
            // the save returns false.
            guestPassword.setGuestName(guestNameEdt.getText().toString());
            guestPassword.setGuestPhone(guestPhoneEdt.getText().toString());
            guestPassword.setGuestEmail(guestEmailEdt.getText().toString());
            guestPassword.setInviteReason(visitMotiveCmb.getText().toString());
            guestPassword.setGuestDocument(guestDocument.getText().toString());
            guestPassword.setGuestVehiclePlate(guestVehicle.getText().toString());
            guestPassword.setValidFromTime(validStartTimeEdt.getText().toString());
            guestPassword.setValidToTime(validEndTimeEdt.getText().toString());
            // A successful local save is followed by an upload in the background; a failure is
            // only logged and nothing is sent.
            if (getRepositoryFor(activity).save(guestPassword)) {
              (new RemoteServices(activity)).uploadInviteInBackground(guestPassword.getUuid());
            } else {
              Log.e("PasswordSendDialog", "Falha ao salvar senha.");
            } 
          }
        });
    // Created and shown before the watcher runs, because getButton is used to reach the positive
    // button only after show.
    final AlertDialog dialog = alertBuilder.create();
    dialog.show();
    // Marks the required fields with an error hint when the pass has no name or document yet.
    if (TextHelper.isEmpty(guestNameEdt.getText())) {
      guestNameEdt.setError(activity.getString(R.string.event_guest_name_requested));
    }
    if (TextHelper.isEmpty(guestDocument.getText())) {
      guestDocument.setError(activity.getString(R.string.event_guest_document_requested));
    }
    // Re-checks both required fields after every edit of either one; the Editable argument is not
    // used.
    TextWatcher watcher = new TextWatcher()
      {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        
        public void afterTextChanged(Editable editable) {
          boolean mandatoryFilled = (!TextHelper.isEmpty(guestDocument.getText()) && !TextHelper.isEmpty(guestNameEdt.getText()));
          dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(mandatoryFilled);
        }
      };
    // Called once by hand with null so Save starts disabled when a required field is already
    // empty.
    watcher.afterTextChanged(null);
    guestDocument.addTextChangedListener(watcher);
    guestNameEdt.addTextChangedListener(watcher);
  }
  
  /**
   * Shows a countdown dialog with 30000 while RemoteServices.issueInvite runs with 29000, a
   * smaller value than the countdown's.
   */
  private static void registerPassword(final Context context, final GuestPass guestPassword) {
    (new CountdownDialog(context)).showCountdownDialog(new Runnable()
        {
          public void run() {
            // Tags the thread's network traffic with its thread id so TrafficStats can attribute
            // it.
            TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());
            (new RemoteServices(context)).issueInvite(guestPassword, 29000);
          }
        }, 30000, null, null, "Aguarde o registro da senha", "Aguardando confirmação do registro da senha...", true);
  }
  
  /**
   * Revokes the bound pass on the server off the UI thread, blocking the screen with a progress
   * dialog until the answer arrives.
   */
  private void cancelPassword() {
    (new AsyncTask<String, String, Boolean>()
      {
        // Created in onPreExecute on the UI thread and dismissed in onPostExecute, both of which
        // AsyncTask runs on that thread.
        ProgressDialog progressDialog;
        
        @Override
        protected Boolean doInBackground(String... params)
        {
          // Same traffic tagging as in registerPassword, here for the background thread.
          TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());
          RemoteServices remoteServices = new RemoteServices(GuestPasswordDialog.this.activity);
          return remoteServices.revokeInvite(GuestPasswordDialog.this.guestPassword.getUuid());
        }
        
        @Override
        protected void onPreExecute() {
          super.onPreExecute();
          // Not cancelable, so the user cannot leave while revokeInvite is still running.
          this.progressDialog = new ProgressDialog(GuestPasswordDialog.this.activity);
          this.progressDialog.setCancelable(false);
          this.progressDialog.setTitle("Cancelando senha...");
          this.progressDialog.setMessage("Aguardando a confirmação do cancelamento no servidor...");
          this.progressDialog.show();
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
          DialogUtils.dismiss(this.progressDialog);
          // On success the detail dialog closes if it is still showing; on failure it stays open
          // and a toast reports the error.
          if (result.booleanValue()) {
            if (GuestPasswordDialog.this.dialog.isShowing()) {
              GuestPasswordDialog.this.dialog.dismiss();
            }
          } else {
            Toast.makeText(GuestPasswordDialog.this.activity, "Falha ao cancelar a senha de acesso.", Toast.LENGTH_LONG).show();
          } 
          super.onPostExecute(result);
        }
      }).execute(new String[] { "" });
  }
  
  /**
   * Reverses showShareOptions: rotates the share button back to 0, animates the action buttons
   * out, makes them unclickable and re-enables cancel, edit and hide.
   */
  private void hideShareOptions() {
    this.expanded = false;
    ViewCompat.animate(this.shareButton).rotation(0.0F)
      .withLayer()
      .setDuration(300L)
      .setInterpolator(new OvershootInterpolator(10.0F))
      .start();
    this.copyButton.startAnimation(this.hideAnimation);
    this.mailButton.startAnimation(this.hideAnimation);
    this.smsButton.startAnimation(this.hideAnimation);
    this.whatsappButton.startAnimation(this.hideAnimation);
    this.copyButton.setClickable(false);
    this.mailButton.setClickable(false);
    this.smsButton.setClickable(false);
    this.whatsappButton.setClickable(false);
    this.cancelButton.setEnabled(true);
    this.cancelButton.setClickable(true);
    this.editButton.setEnabled(true);
    this.editButton.setClickable(true);
    this.hideButton.setEnabled(true);
    this.hideButton.setClickable(true);
  }
  
  /**
   * Fills the visit-reason field's suggestions from a string-array resource; the field still
   * accepts free text.
   */
  private static void setupVisitReasons(Context context, AutoCompleteTextView visitMotiveCmb) {
    String[] motivos = context.getResources().getStringArray(R.array.senha_motivos_visita);
    ArrayAdapter<String> motivoVisitaAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, motivos);
    visitMotiveCmb.setAdapter(motivoVisitaAdapter);
  }
  
  /**
   * Asks before changing the pass; on confirmation it sets active to true, stamps cancelledAt with
   * now, saves through the data source and closes the given dialog.
   */
  private static void confirmHide(final AlertDialog dialog, final Activity activity, final GuestPass guestPassword) {
    AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(activity);
    confirmBuilder.setTitle(R.string.title_confirm);
    confirmBuilder.setMessage(R.string.message_confirm);
    confirmBuilder.setPositiveButton(R.string.ocultar, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialogInterface, int which)
          {
            // Both values are set before save, so they are stored in the same call.
            guestPassword.setActive(true);
            guestPassword.setCancelledAt(new Date());
            GuestPasswordDialog.getRepositoryFor(activity).save(guestPassword);
            DialogUtils.dismiss(dialog);
          }
        });
    
    confirmBuilder.setNegativeButton(R.string.cancelar, null);
    confirmBuilder.create().show();
  }
  
  /**
   * Hands the share type and bound pass to the data source; the true or false it returns decides
   * in onClick whether the dialog closes.
   */
  private boolean shareVia(String shareType) {
    return getRepository().shareKey(this.activity, shareType, getGuestPassword());
  }
  
  /**
   * fab_open and fab_close are reused for all four action buttons.
   */
  private void loadAnimations() {
    this.showAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.fab_open);
    this.hideAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.fab_close);
  }
  
  /**
   * Instance form of getRepositoryFor, using the stored activity.
   */
  private AccessDataSource getRepository() {
    return DataSourceHolder.getInstance(this.activity);
  }
  
  private static AccessDataSource getRepositoryFor(Activity activity) {
    return DataSourceHolder.getInstance(activity);
  }
  
  private GuestPass getGuestPassword() {
    return this.guestPassword;
  }
  
  /**
   * Falls back to now when no date was chosen or loaded, so an untouched create form issues a key
   * valid for today.
   */
  protected static Date getValidityDate() {
    return (validityDate == null) ? new Date() : validityDate;
  }
  
  /**
   * Blank create form: no name, phone or email prefilled and no verification code.
   */
  public static void showNewGuestDialog(final Activity activity, final PasswordDialogListener listener) {
    showGuestDialogWithData(activity, listener, "", "", "", null);
  }
  
  /**
   * Create form prefilled with contact data; Register builds a pass from the form, Myself builds
   * one from the user's own record, and both save, send and notify the listener.
   */
  public static void showGuestDialogWithData(final Activity activity, final PasswordDialogListener listener, final String name, final String phone, final String email, final String verificationCode) {
    // Cleared so a date from an earlier form does not carry into this invite.
    validityDate = null;
    final View dialogView = activity.getLayoutInflater().inflate(R.layout.senha_dados_dialog, null, false);
    
    AutoCompleteTextView visitMotiveCmb = dialogView.findViewById(R.id.visita_motivo_cmb);
    setupVisitReasons(activity, visitMotiveCmb);
    EditText guestNameEdt = dialogView.findViewById(R.id.convidado_nome_edt);
    guestNameEdt.setText(name);
    EditText guestDocumentEdt = dialogView.findViewById(R.id.convidado_documento_edt);
    ((EditText)dialogView.findViewById(R.id.convidado_telefone_edt)).setText(phone);
    ((EditText)dialogView.findViewById(R.id.convidado_email_edt)).setText(email);
    setupValidityPickers(activity, dialogView);
    TextView validStartTimeEdt = dialogView.findViewById(R.id.hr_validade_inicio_edt);
    TextView validEndTimeEdt = dialogView.findViewById(R.id.hr_validade_fim_edt);
    validStartTimeEdt.setText("");
    validEndTimeEdt.setText("");
    TextView validadeDt = dialogView.findViewById(R.id.dt_validade_txt);
    // Tapping the date label opens a date picker starting at the chosen date, or today when none
    // is set.
    validadeDt.setOnClickListener(new View.OnClickListener()
        {
          
          public void onClick(View view)
          {
            Calendar validadeConvite = Calendar.getInstance(TimeZone.getDefault());
            DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener()
              {
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth)
                {
                  // Takes the time from the current clock, then replaces the date and sets the
                  // time to 23:59:59, so picking today is never earlier than now.
                  Calendar validadeConvite = Calendar.getInstance();
                  validadeConvite.set(Calendar.YEAR, year);
                  validadeConvite.set(Calendar.MONTH, month);
                  validadeConvite.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                  validadeConvite.set(Calendar.HOUR_OF_DAY, 23);
                  validadeConvite.set(Calendar.MINUTE, 59);
                  validadeConvite.set(Calendar.SECOND, 59);
                  Calendar hoje = Calendar.getInstance();
                  hoje.setTime(new Date());
                  // A past day is refused with a toast and the previous choice is kept; today or
                  // later is stored in the shared field and shown in the label.
                  if (validadeConvite.before(hoje)) {
                    Toast.makeText(activity, R.string.dt_validade_no_passado, Toast.LENGTH_LONG).show();
                  } else {
                    GuestPasswordDialog.validityDate = validadeConvite.getTime();
                    ViewUtils.setFormattedText(dialogView, R.id.dt_validade_txt, R.string.convite_valido_data, GuestPasswordDialog.validityDate);
                  } 
                }
              };
            // Reopening the picker starts at the date already chosen rather than today.
            if (GuestPasswordDialog.validityDate != null) {
              validadeConvite.setTime(GuestPasswordDialog.validityDate);
            }
            DatePickerDialog dialog = new DatePickerDialog(activity, dateListener,
                validadeConvite.get(Calendar.YEAR), validadeConvite.get(Calendar.MONTH), validadeConvite.get(Calendar.DAY_OF_MONTH));
            dialog.show();
          }
        });
    validadeDt.setText(R.string.convite_valido_hoje);
    AlertDialog.Builder alertBuilder = (new AlertDialog.Builder(activity))
      .setTitle(R.string.guest_data)
      .setView(dialogView)
      .setNeutralButton(R.string.guest_myself, new DialogInterface.OnClickListener()
        {
          // Myself ignores the form, including the name and document guard and the verification
          // code, and fills the pass from the user's own record.
          public void onClick(DialogInterface dialog, int which)
          {
            // Uses the date picked in this form, or today when none was picked.
            GuestPass guestPassword = GuestPasswordDialog.createPassword(activity, GuestPasswordDialog.getValidityDate());
            Condomino condomino = GuestPasswordDialog.getRepositoryFor(activity).findFirstAccess();
            guestPassword.setGuestName(condomino.getNome());
            guestPassword.setGuestPhone(condomino.getMobile());
            guestPassword.setGuestEmail(condomino.getEmailPrincipal());
            guestPassword.setGuestDocument(condomino.getCpf());
            // Both create paths store verification mode "S".
            guestPassword.setVerificationMode("S");
            GuestPasswordDialog.getRepositoryFor(activity).save(guestPassword);
            // Units that use a pool are registered under the countdown dialog; all others upload
            // in the background, and the listener is notified in both cases.
            if (guestPassword.getUnit().usesPool()) {
              GuestPasswordDialog.registerPassword(activity, guestPassword);
            } else {
              (new RemoteServices(activity)).uploadInviteInBackground(guestPassword.getUuid());
            } 
            listener.onPasswordCreated(guestPassword);
          }
        });
    
    // Register is the only button the name and document watcher controls.
    alertBuilder.setPositiveButton(R.string.guest_register, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            EditText guestNameEdt = dialogView.findViewById(R.id.convidado_nome_edt);
            EditText guestPhone = dialogView.findViewById(R.id.convidado_telefone_edt);
            EditText guestEmail = dialogView.findViewById(R.id.convidado_email_edt);
            AutoCompleteTextView visitMotiveCmb = dialogView.findViewById(R.id.visita_motivo_cmb);
            EditText validStartTimeEdt = dialogView.findViewById(R.id.hr_validade_inicio_edt);
            EditText validEndTimeEdt = dialogView.findViewById(R.id.hr_validade_fim_edt);
            EditText guestDocumentEdt = dialogView.findViewById(R.id.convidado_documento_edt);
            // A new key is issued at this point, so the form's values are copied onto a fresh pass
            // each time Register is pressed.
            GuestPass guestPassword = GuestPasswordDialog.createPassword(activity, GuestPasswordDialog.getValidityDate());
            guestPassword.setGuestName(guestNameEdt.getText().toString());
            guestPassword.setGuestDocument(guestDocumentEdt.getText().toString());
            guestPassword.setGuestVehiclePlate(((EditText)dialogView.findViewById(R.id.convidado_veiculo_placa_edt)).getText().toString());
            guestPassword.setGuestPhone(guestPhone.getText().toString());
            guestPassword.setGuestEmail(guestEmail.getText().toString());
            guestPassword.setInviteReason(visitMotiveCmb.getText().toString());
            guestPassword.setValidFromTime(validStartTimeEdt.getText().toString());
            guestPassword.setValidToTime(validEndTimeEdt.getText().toString());
            // Stores the verificationCode given to this method; the blank-form entry point passes
            // null.
            guestPassword.setAccessCode(verificationCode);
            guestPassword.setVerificationMode("S");
            GuestPasswordDialog.getRepositoryFor(activity).save(guestPassword);
            if (guestPassword.getUnit().usesPool()) {
              GuestPasswordDialog.registerPassword(activity, guestPassword);
            } else {
              (new RemoteServices(activity)).uploadInviteInBackground(guestPassword.getUuid());
            } 
            listener.onPasswordCreated(guestPassword);
          }
        });
    
    // As in the edit form, the dialog must be shown before the watcher can reach its positive
    // button.
    final AlertDialog dialog = alertBuilder.create();
    dialog.show();
    if (TextHelper.isEmpty(guestNameEdt.getText())) {
      guestNameEdt.setError(activity.getString(R.string.event_guest_name_requested));
    }
    if (TextHelper.isEmpty(guestDocumentEdt.getText())) {
      guestDocumentEdt.setError(activity.getString(R.string.event_guest_document_requested));
    }
    // Same rule as the edit form: Register is enabled only while name and document both have text.
    TextWatcher watcher = new TextWatcher()
      {
        
        public void afterTextChanged(Editable editable) {
          boolean mandatoryFilled = (!TextHelper.isEmpty(guestDocumentEdt.getText()) && !TextHelper.isEmpty(guestNameEdt.getText()));
          dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(mandatoryFilled);
        }
        
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
      };
    // Run once so Register starts disabled while either field is empty, as it is for the blank
    // form.
    watcher.afterTextChanged(null);
    guestDocumentEdt.addTextChangedListener(watcher);
    guestNameEdt.addTextChangedListener(watcher);
  }
  
  /**
   * Must be called before the dialog is used, since the cancel, edit, hide and share actions all
   * read the pass stored here.
   */
  public void bindGuest(GuestPass guestPassword) {
    this.guestPassword = guestPassword;
    ViewUtils.setText(this.dialogView, R.id.dt_validade_txt, DateTimeUtils.formatDateOrTime(guestPassword.getValidUntil(), false));
    TextView passwordTxt = this.dialogView.findViewById(R.id.dialog_senha_convidado);
    TextView guestName = this.dialogView.findViewById(R.id.dialog_nome_convidado);
    TextView guestEmail = this.dialogView.findViewById(R.id.dialog_email_convidado);
    TextView guestPhone = this.dialogView.findViewById(R.id.dialog_telefone_convidado);
    // Cancel is hidden once the pass is revoked, used or accessed, and for any access type other
    // than N or P.
    if ("Revogada".equals(this.guestPassword.getStatus()) || "Utilizada"
      .equals(this.guestPassword.getStatus()) || this.guestPassword.getAccessAt() != null || (
      !"N".equals(this.guestPassword.getAccessType()) && !"P".equals(this.guestPassword.getAccessType()))) {
      this.cancelButton.setVisibility(View.GONE);
    }
    TextView statusDesc = this.dialogView.findViewById(R.id.guest_status_desc);
    // Status text is chosen in order: arrival time when accessed, else the canceled text when
    // revoked, else the unused text with the end date.
    if (guestPassword.getAccessAt() != null) {
      statusDesc.setText(this.activity.getResources().getString(R.string.guest_dh_arrived, new Object[] {
              guestPassword.getAccessAt()
            }));
    } else if ("Revogada".equals(guestPassword.getStatus())) {
      statusDesc.setText(R.string.invite_canceled_desc);
    } else {
      ViewUtils.setFormattedText(this.dialogView, R.id.guest_status_desc, R.string.convite_nao_utilizado, guestPassword.getValidUntil());
    } 
    // The flag passed to getDisplayPassword is true only when the access type is neither N nor P,
    // the same test that hides cancel above.
    passwordTxt.setText(String.format(this.activity.getResources().getString(R.string.label_password), new Object[] { this.guestPassword
            .getDisplayPassword(!("N".equals(this.guestPassword.getAccessType()) || "P"
              .equals(this.guestPassword.getAccessType()))) }));
    guestName.setText(guestPassword.getGuestName());
    guestEmail.setText(guestPassword.getGuestEmail());
    guestPhone.setText(guestPassword.getGuestPhone());
  }
  
  /**
   * Shows the detail dialog again; it is already shown once by the constructor.
   */
  public void show() {
    this.dialog.show();
  }
  
  /**
   * Shared listener for the four share buttons, matched by view id; each maps to one type string
   * passed to shareVia.
   */
  public void onClick(View view) {
    String moduloCompartilhamento = null;
    boolean success = false;
    if (view.getId() == this.copyButton.getId()) {
      moduloCompartilhamento = "COPY";
      success = shareVia(moduloCompartilhamento);
    } else if (view.getId() == this.mailButton.getId()) {
      moduloCompartilhamento = "Email";
      success = shareVia(moduloCompartilhamento);
    } else if (view.getId() == this.smsButton.getId()) {
      moduloCompartilhamento = "SMS";
      success = shareVia(moduloCompartilhamento);
    } else if (view.getId() == this.whatsappButton.getId()) {
      moduloCompartilhamento = "Whatsapp";
      success = shareVia(moduloCompartilhamento);
    } 
    // The dialog stays open when sharing reports failure or when the id matched no share button.
    if (success) {
      DialogUtils.dismiss(this.dialog);
    }
  }
  
  /**
   * Receives each pass made by either create button, right after it is saved and sent.
   */
  public static interface PasswordDialogListener {
    void onPasswordCreated(GuestPass guestPass);
  }
}
