/*
 * Supplies a speech helper with the words it listens for and turns a recognized command into an
 * access request to a key device. Recognition uses getKeywords, getCommandWords and getCommands,
 * which lists the service's visible devices. executeCommand then picks the best matching device on
 * the main thread and calls sendCommand, which issues a pass from the data source and sends it
 * with the action in a background task. Callers must set the service through setEkeyService and
 * the activity through setActivity first, since both are read when a command runs.
 */
package app.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import br.com.briverio.condomino.R;
import br.com.briverio.ekeyclient.EKeyClientService;

import app.model.AccessDataSource;
import app.model.DataSourceHolder;
import app.model.GuestPass;

import ekey.device.BleProtocol;
import ekey.device.CommandResponse;
import ekey.device.KeyDevice;
import ekey.device.ProgressListener;
import ekey.device.RequestEncoder;

import speech.VoiceCommandHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class VoiceCommandHandler extends VoiceCommandHelper {
   private Activity activity = null;
   private EKeyClientService ekeyService;
   private static VoiceCommandHandler instance = null;
   private AccessDataSource dataSource;

   public VoiceCommandHandler(Context context) {
      super(context);
      // Each new handler replaces the shared instance, so getInstance returns the one built last,
      // even if it was built directly.
      instance = this;
   }

   /**
    * Returns the shared handler, building one from the given context only when none exists yet.
    */
   public static VoiceCommandHandler getInstance(Context context) {
      if (instance == null) {
         instance = new VoiceCommandHandler(context);
      }
      return instance;
   }

   /**
    * Fetched once and kept; the lock keeps the main thread and the background task from building
    * it twice.
    */
   private synchronized AccessDataSource getDataSource() {
      if (this.dataSource == null) {
         this.dataSource = DataSourceHolder.getInstance(this.getContext());
      }
      return this.dataSource;
   }

   /**
    * The pass is looked up by the device's condominio id and cuuid; a null pass makes the
    * background task report failure.
    */
   private GuestPass issuePass(KeyDevice device) {
      String condominioId = device.getCondominioId();
      String cuuid = device.getCuuid();
      return this.getDataSource().issueKeyByCode(condominioId, cuuid);
   }

   private void sendCommand(final KeyDevice device, final String authCode) {
      // The data source is fetched here on the calling thread, so the background task finds it
      // already set.
      this.getDataSource();
      new AsyncTask<String, String, Boolean>() {
         private ProgressDialog progressDialog;
         private CommandResponse response;
         private String message;

         @Override
         protected Boolean doInBackground(String... authCodes) {
            Boolean success;
            // A device that is not ready gives a failure with the response left null, so the error
            // dialog takes the unknown-error title.
            if (!device.isReady()) {
               this.message = VoiceCommandHandler.this.getContext().getString(R.string.ekey_device_not_ready);
               success = false;
            } else {
               Map<String, String> params = new TreeMap<String, String>();
               GuestPass pass = VoiceCommandHandler.this.issuePass(device);
               // When no pass is issued the message stays unset, so the error dialog shows no text
               // under the unknown-error title.
               if (pass == null) {
                  success = false;
               } else {
                  params.put(BleProtocol.TAG_SE, pass.getPassword());
                  params.put(BleProtocol.TAG_AU, pass.getUnitPersonId());
                  // The listener is called during the send on this worker thread; publishProgress
                  // hands each status text to onProgressUpdate on the main thread.
                  CommandResponse commandResponse = device.sendCommand(authCode, params, RequestEncoder.nextId(), new ProgressListener() {
                     @Override
                     public void onProgress(List etapas, int status) {
                        publishProgress(KeyDevice.buildStatusText(etapas, status));
                     }
                  });
                  this.response = commandResponse;
                  if (commandResponse == null) {
                     success = false;
                  } else {
                     // Any device response sets the message, so success shows it in the toast and
                     // failure shows it in the dialog.
                     this.message = commandResponse.getLocalizedMessage(VoiceCommandHandler.this.getContext());
                     success = response.isSuccess();
                  }
               }
            }
            return success;
         }

         protected void showResult(final Boolean success) {
            if (progressDialog != null) {
               progressDialog.dismiss();
            }
            if (success) {
               Toast.makeText(VoiceCommandHandler.this.getContext(), VoiceCommandHandler.this.getContext().getString(R.string.ekey_send_command_success, message), Toast.LENGTH_LONG).show();
            } else {
               // The unknown-error title is used when no response came back, and the response
               // title when the device answered with a failure. The dialog belongs to the activity
               // given through setActivity, which is the one on screen.
               new AlertDialog.Builder(activity).setTitle(response == null ? R.string.ekey_error_unknow_title : R.string.ekey_error_response_title).setMessage(message).setNegativeButton(android.R.string.no, null).setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
         }

         protected void showProgress(String... progress) {
            if (progressDialog != null) {
               // Each update replaces the whole text: the fixed sending description, a line break,
               // then the latest status.
               progressDialog.setMessage(VoiceCommandHandler.this.getContext().getString(R.string.ekey_sending_description) + "\n" + progress[0]);
            }
         }

         @Override
         protected void onPreExecute() {
            // The last argument makes the dialog indeterminate; it is tied to the activity from
            // setActivity, which must be set before a command runs.
            this.progressDialog = ProgressDialog.show(activity, VoiceCommandHandler.this.getContext().getString(R.string.ekey_sending_auth_code), VoiceCommandHandler.this.getContext().getString(R.string.ekey_sending_description), true);
         }

         @Override
         protected void onProgressUpdate(String... progress) {
            showProgress(progress);
         }

         @Override
         protected void onPostExecute(Boolean success) {
            showResult(success);
         }
      }.execute(authCode);
   }

   public void setActivity(Activity activity) {
      this.activity = activity;
   }

   public void setEkeyService(EKeyClientService ekeyService) {
      this.ekeyService = ekeyService;
   }

   @Override
   protected boolean executeCommand(final String device, final String action, int item) {
      Log.i("CondominoSpeechCommands", "Processando a ação '" + action + "' do item '" + device + "'.");
      // Without a service no device can be found, so the command is rejected at once.
      if (ekeyService != null) {
         // Work is posted to the main looper because the task's dialogs and the AsyncTask start
         // need that thread; true is returned once posted, before any device is matched.
         Handler handler = new Handler(Looper.getMainLooper());
         handler.post(new Runnable() {
            @Override
            public void run() {
               KeyDevice exactDeviceMatch = null;
               KeyDevice contannsDeviceMatch = null;
               KeyDevice conttainsAliasMatch = null;
               KeyDevice containsCondominioMath = null;
               final List<KeyDevice> devices = VoiceCommandHandler.this.ekeyService.getDevices();
               // Each device counts only for the first test it passes: exact display name ignoring
               // case, then display name, name, and condominio name containing the spoken item; a
               // later device in a tier replaces an earlier one.
               for (KeyDevice ekeyDevice : devices) {
                  if (device.equalsIgnoreCase(ekeyDevice.getDisplayName())) {
                     exactDeviceMatch = ekeyDevice;
                  } else if (ekeyDevice.getDisplayName().toLowerCase(Locale.US).indexOf(device) >= 0) {
                     contannsDeviceMatch = ekeyDevice;
                  } else if (ekeyDevice.getName().toLowerCase(Locale.US).indexOf(device) >= 0) {
                     conttainsAliasMatch = ekeyDevice;
                  } else if (ekeyDevice.getCondominioName().toLowerCase(Locale.US).indexOf(device) >= 0) {
                     containsCondominioMath = ekeyDevice;
                  }
               }
               // The highest tier wins. For item "portao" with devices "Portao" and "Portao
               // Social", "Portao" is an exact match and is sent even though "Portao Social" also
               // contains the word; with no match nothing is sent and no further log line is
               // written.
               if (exactDeviceMatch != null) {
                  Log.i("CondominoSpeechCommands", "Acionando a ação '" + action + "' do item '" + device + "'. " + "1-" + "SID: " + exactDeviceMatch.getSid());
                  sendCommand(exactDeviceMatch, action);
               } else if (contannsDeviceMatch != null) {
                  Log.i("CondominoSpeechCommands", "Acionando a ação '" + action + "' do item '" + device + "'. " + "2-" + "SID: " + contannsDeviceMatch.getSid());
                  sendCommand(contannsDeviceMatch, action);
               } else if (conttainsAliasMatch != null) {
                  Log.i("CondominoSpeechCommands", "Acionando a ação '" + action + "' do item '" + device + "'. " + "3-" + "SID: " + conttainsAliasMatch.getSid());
                  sendCommand(conttainsAliasMatch, action);
               } else if (containsCondominioMath != null) {
                  Log.i("CondominoSpeechCommands", "Acionando a ação '" + action + "' do item '" + device + "'. " + "4-" + "SID: " + containsCondominioMath.getSid());
                  sendCommand(containsCondominioMath, action);
               }
            }
         });
         return true;
      } else {
         return false;
      }
   }

   @Override
   protected List getCommandWords(String device) {
      List words = new ArrayList();
      words.add("abrir");
      words.add("acionar");
      words.add("liberar");
      words.add("destravar");
      words.add("desbloquear");
      if ("porteiro".equals(device) || "portaria".equals(device) || "vigilante".equals(device)) {
         words.add("informar");
         words.add("notificar");
         words.add("avisar");
      }
      return words;
   }

   @Override
   protected List getCommands() {
      List commands = new ArrayList();
      for (final KeyDevice ekeyDevice : ekeyService.getDevices()) {
         if (ekeyDevice.isVisible()) {
            commands.add(ekeyDevice.getDisplayName());
         }
      }
      return commands;
   }

   @Override
   protected List getKeywords() {
      List keywords = new ArrayList();
      keywords.add("porteiro");
      keywords.add("portaria");
      keywords.add("vigilante");
      keywords.add("porta");
      keywords.add("cancela");
      keywords.add("portao");
      keywords.add("catraca");
      keywords.add("roleta");
      keywords.add("borboleta");
      return keywords;
   }
}
