/*
 * Handles Firebase data messages and Firebase token changes for the app. onMessageReceived
 * dispatches on the messageType field to handlers that post notifications, update stored passes,
 * or refresh local data, and it then confirms receipt to the server for every message type. Static
 * state is shared across calls: lastMessageId drops a repeated message id in the occurrence, admin
 * and publish handlers. notificationIds maps message ids to stable integers, so a repeat for the
 * same id replaces its notification and reuses its PendingIntent request code. onNewToken uploads
 * new tokens and records the last one sent, which resendDeviceToken reuses later.
 * verifyPlayServices runs the Play services setup only when isPlayServicesAvailable reports
 * success.
 */
package br.com.briverio.condomino.fcm;

import app.voice.NotificationChannelHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.briverio.condomino.R;
import br.com.briverio.condomino.ui.HomeActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.remote.FileCallback;

import app.util.DateConversions;
import app.util.TextHelper;

import ekey.api.RemoteServices;

import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.DataSourceHolder;
import app.model.GuestPass;
import app.model.Message;

import app.sync.OccurrenceSync;

import playservices.GooglePlayUtil;

@SuppressLint({"NewApi","StringFormatInvalid","StringFormatMatches"})
public class CondominoFirebaseMessagingService extends FirebaseMessagingService {
  // Counts recoverable Play services failures seen in this process; isPlayServicesAvailable uses
  // it to show the error dialog at most three times.
  private static int dialogShownCount = 0;
  // Filled lazily by getDatabase; handlers reach the data source only through that method.
  private AccessDataSource database;

  public static void verifyPlayServices(Activity activity) {
    if (isPlayServicesAvailable(activity)) {
      GooglePlayUtil.onPlayServicesReady(activity);
    }
  }

  public static void resendDeviceToken(Context context) {
    SharedPreferences global = PreferenceManager.getDefaultSharedPreferences(context);
    // Holds the last token the server accepted, written by onNewToken. If none has been accepted
    // yet, nothing is sent.
    String token = global.getString("GCM_DEVICE_TOKEN_SENT", null);
    if(token != null) {
      RemoteServices services = new RemoteServices(context);
      services.registerGcmTokenAsync(token);
    }
  }


  private static final String[] defaultTopics  = new String[]{"global", "license", "updates"};

  private static final String[] publicTopics = new String[]{"publico", "avisos"};
  private static final String[] publicNoticeTopics = new String[] { "publico", "avisos" };
  private static final String[] publicAlertTopics = new String[] { "publico", "avisos" };
  private static final String[] publicSubscriptionTopics = new String[] { "publico", "avisos" };

  private static final String TAG = "FCM_CONDOMINO";

  // Shared by the occurrence, admin and publish handlers, so only back-to-back repeats of the same
  // id are dropped. A different id in between lets the first one through again.
  private static String lastMessageId = "";

  // Incremented before use, so the first id handed out is 1.
  private static int notificationIdCounter = 0;
  private static final Map notificationIds = new TreeMap<String, Integer>();

  // Gives each message id a fixed notification id: "a" maps to 1, "b" to 2, and "a" again returns
  // 1. The empty string is a normal key, so all password errors share one id. A null id skips the
  // lookup and then fails at the put, because a TreeMap with natural ordering rejects null keys.
  private static int notificationIdFor(String messageId) {
    int notificationId;
    if (messageId != null && notificationIds.containsKey(messageId)) {
        notificationId = (Integer)notificationIds.get(messageId);
    } else {
        notificationId = ++notificationIdCounter;
        notificationIds.put(messageId, notificationId);
    }
    return notificationId;
  }

  private void showPasswordError(Map data) {
    String wrongPassword = (String) data.get("wrongPassword");
    // A missing or unparseable event date falls back to the current time, so the texts and the
    // yyyy-MM-dd extra always have a date.
    Date dh = DateConversions.toDate(data.get("dhEvent"));
    if (dh == null) {
      dh = new Date();
    }

    Intent intent = new Intent(this, br.com.briverio.condomino.ui.HomeActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("password", wrongPassword);
    intent.putExtra("password_date", DateConversions.format(dh, "yyyy-MM-dd"));

    // The request code matches the notification id, which all password errors share, so
    // FLAG_UPDATE_CURRENT puts this error's extras into the one PendingIntent. FLAG_IMMUTABLE is
    // required from Android 12.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationIdFor(""), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    // The password and the Date object are passed as format arguments; how they appear depends on
    // the string resource.
    String notificationTitle = getResources().getString(R.string.password_error_notification_title, wrongPassword, dh);
    String notificationMessage = getResources().getString(R.string.password_error_notification_message, wrongPassword, dh);

    NotificationCompat.Builder notificationBuilder =
        new NotificationCompat.Builder(this, NotificationChannelHelper.ensureNotificationChannel(getApplicationContext()))
                .setSmallIcon(R.drawable.password_error_ic)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
    notificationBuilder.setGroup("password_group_key");
    NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Same id as the PendingIntent above, because "" is already mapped, so a new password error
    // replaces the previous one on screen.
    notificationManager.notify(notificationIdFor(""), notificationBuilder.build());
  }

  // Synchronized so that concurrent handlers obtain the data source only once per service
  // instance.
  private synchronized AccessDataSource getDatabase() {
    if(database == null) {
      database = DataSourceHolder.getInstance(this);
    }
    return database;
  }

  // Returns the stored message's picture, or null when there is no message with that uuid or it
  // has no picture yet.
  private Bitmap getImagem(String messageId) {
    Log.d(TAG, "getImagem: "+messageId);
    Message notification = getDatabase().findMessageByUuid(messageId);
    if (notification == null) {
      return null;
    }
    Bitmap bmp = notification.loadPicture(this);
    Log.d(TAG, "getImagem: "+messageId+" bmp "+(bmp == null ? "NULL" : "SIM"));
    return bmp;
  }

  private void showPasswordSuccess(Map data) {
    String id = (String) data.get("id");

    String unidadeId = (String) data.get("unidade_id");
    String personName = (String) data.get("guestName");
    String personDocument = (String) data.get("guestPhone");
    String password = (String) data.get("password");
    // A null date selects the text variants without a date below.
    Date dh = DateConversions.toDate((String)data.get("dhEvent"));
    String status = (String) data.get("status");
    String passType = (String) data.get("passType");


    // Pass type "B" skips the notification but still syncs and updates the stored status. The
    // comparison is case-sensitive, unlike the type checks below, so "b" is notified with the
    // default text.
    if(!"B".equals(passType)) {
      Intent intent = new Intent(this, HomeActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("senha_uuid", id);

      // Keyed by the pass id, so a repeat event for the same pass replaces its notification.
      int notificationId = notificationIdFor(id);

      PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

      Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NotificationChannelHelper.ensureNotificationChannel(getApplicationContext()))
              .setSmallIcon(R.drawable.password_success_ic);

      notificationBuilder.setContentTitle(getResources().getString(R.string.ekey_notification_success_title, personName, personDocument));
      String notificationMessage;

      // the message depends on the pass type and on whether the event date is known
      String notificationSubtitle = null;
      // T, H, E and R select type-specific texts, and any other type uses the generic password
      // text. Only the generic text adds a subtitle, with and without a date.
      if (dh != null) {
        if ("T".equalsIgnoreCase(passType)) {
          notificationMessage = getResources().getString(R.string.ekey_tag_nfc_success_notification_message_dt, personName, personDocument, dh);
        } else if ("H".equalsIgnoreCase(passType)) {
          notificationMessage = getResources().getString(R.string.ekey_daypass_success_notification_message_dt, personName, personDocument, dh);
        } else if ("E".equalsIgnoreCase(passType)) {
          notificationMessage = getResources().getString(R.string.ekey_eletronic_success_notification_message_dt, personName, personDocument, dh);
        } else if ("R".equalsIgnoreCase(passType)) {
          notificationMessage = getResources().getString(R.string.ekey_tag_rfid_success_notification_message_dt, personName, personDocument, dh);
        } else {
          notificationMessage = getResources().getString(R.string.password_success_notification_message_dt, personName, personDocument, dh);
          notificationSubtitle = getResources().getString(R.string.password_success_notification_subtitle_dt, personName, personDocument, dh);
        }
      } else {
        if ("T".equalsIgnoreCase(passType)) {
          notificationMessage = getResources().getString(R.string.ekey_tag_nfc_success_notification_message, personName, personDocument);
        } else if ("H".equalsIgnoreCase(passType)) {
          notificationMessage = getResources().getString(R.string.ekey_daypass_success_notification_message, personName, personDocument);
        } else if ("E".equalsIgnoreCase(passType)) {
          notificationMessage = getResources().getString(R.string.ekey_eletronic_success_notification_message, personName, personDocument);
        } else if ("R".equalsIgnoreCase(passType)) {
          notificationMessage = getResources().getString(R.string.ekey_tag_rfid_success_notification_message, personName, personDocument);
        } else {
          notificationMessage = getResources().getString(R.string.password_success_notification_message, personName, personDocument);
          notificationSubtitle = getResources().getString(R.string.password_success_notification_subtitle, personName, personDocument);
        }
      }

      notificationBuilder.setContentText(notificationMessage);
      if (notificationSubtitle != null) {
        notificationBuilder.setSubText(notificationSubtitle);
      }
      notificationBuilder.setAutoCancel(true)
              .setSound(defaultSoundUri)
              .setContentIntent(pendingIntent);

      notificationBuilder.setGroup("password_success_group_key");


      NotificationManager notificationManager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      notificationManager.notify(notificationId, notificationBuilder.build());
    }
    // Runs whatever the pass type is, asking the server for the invite through the unit's access.
    syncRecord(unidadeId, id);


    // Uses today's date rather than the event date, and only the first issued key that matches the
    // password gets the new status.
    GuestPass existingPass = findPassRecord(new Date(), password);
    if (existingPass != null) {
      existingPass.setStatus(status);
      getDatabase().save(existingPass);
    }
  }

  // Does nothing when no stored access belongs to the unit.
  private void syncRecord(String unidadeId, String entityId) {
    String authId = getDatabase().findAccessUuidByUnit(unidadeId);
    if(authId != null) {
      RemoteServices services = new RemoteServices(this);
      services.fetchInvite(authId, entityId);
    }
  }

  private GuestPass findPassRecord(Date date, String password) {
    // The list returned by loadIssuedKeys must not be null; an empty list gives null.
    java.util.List<GuestPass> existingPasses = getDatabase().loadIssuedKeys(date, password);
    if(existingPasses.size() > 0) {
      return existingPasses.get(0);
    }
    return null;
  }

  private void showAccessRequest(Map data) {
    String id = (String) data.get("id");

    // The request is fetched from the server before the status is checked, so this happens even
    // for statuses that show nothing.
    acknowledgeAccessRequest((String)data.get("unidade_id"), id);

    // Missing name or phone become empty strings so the format arguments are never null.
    String guestName = data.get("guestName") == null ? "" : (String) data.get("guestName");
    String guestPhone = data.get("guestPhone") != null ? (String) data.get("guestPhone") : "";
    String status = (String) data.get("status");

    Intent intent = new Intent(this, HomeActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("solicitacao_acesso_id", id);

    PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationIdFor(id), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

    Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(this, NotificationChannelHelper.ensureNotificationChannel(getApplicationContext()));

    // Waiting requests get sound. Cancelled ones reuse the same notification id, so they replace
    // the waiting notification, but they set no sound.
    if ("AGUARDANDO".equals(status)) {
      notificationBuilder.setSmallIcon(R.drawable.password_request_ic)
              .setContentTitle(getResources().getString(R.string.access_request_notification_title, guestName, guestPhone))
              .setContentText(getResources().getString(R.string.access_request_notification_message, guestName, guestPhone))
              .setSubText(getResources().getString(R.string.access_request_notification_subtitle, guestName, guestPhone))
              .setAutoCancel(true)
              .setSound(defaultSoundUri)
              .setContentIntent(pendingIntent);
      notificationBuilder.setGroup("password_request_group_key");
    } else if ("CANCELADA".equals(status)) {
      notificationBuilder.setSmallIcon(R.drawable.password_error_ic)
              .setContentTitle(getResources().getString(R.string.access_request_notification_cancelled_title, guestName, guestPhone))
              .setContentText(getResources().getString(R.string.access_request_notification_cancelled_message, guestName, guestPhone))
              .setSubText(getResources().getString(R.string.access_request_notification_cancelled_subtitle, guestName, guestPhone))
              .setAutoCancel(true)
              .setContentIntent(pendingIntent);
      notificationBuilder.setGroup("password_request_group_key");
    } else {
      // Other statuses have no notification to show.
      return;
    }

    NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    notificationManager.notify(notificationIdFor(id), notificationBuilder.build());
  }

  private void acknowledgeAccessRequest(String unidadeId, String id) {
    RemoteServices services = new RemoteServices(this);
    // Unlike syncRecord, this passes the access uuid even when no access is found for the unit.
    services.fetchRequestById(getDatabase().findAccessUuidByUnit(unidadeId), id);
  }

  private void showOccurrenceUpdated(Map data) {
    // message_id must be present, otherwise the equals call below throws NullPointerException.
    String ocorrenciaId = (String) data.get("message_id");

    // avoid duplicated processing
    if (ocorrenciaId.equals(lastMessageId)) {
      return;
    }
    lastMessageId = ocorrenciaId;

    Log.d(TAG, "showOcorrenciaUpdated: "+ocorrenciaId);

    int notificationId = notificationIdFor(ocorrenciaId);

    Intent intent = new Intent(this, br.com.briverio.activities.OcorrenciaActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("ocorrenciaId", ocorrenciaId);

    PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);


    NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(this, NotificationChannelHelper.ensureNotificationChannel(getApplicationContext()))
            .setSmallIcon(R.drawable.message_received_ico)
            .setContentTitle(getResources().getString(R.string.ocorrencia_notificacao_atualizada_title))
            .setContentText(getResources().getString(R.string.ocorrencia_notificacao_atualizada_message))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);

    NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    notificationManager.notify(notificationId, notificationBuilder.build());

    // The occurrence is marked seen only after its notification is posted.
    OccurrenceSync.markSeen(getDatabase(), ocorrenciaId);
  }

  private void showAdminNotification(Map data) {
    String messageId = (String) data.get("message_id");
    // Parsed before the repeat check; a missing or non-numeric priority throws
    // NumberFormatException.
    int priority = Integer.valueOf((String)data.get("priority"));
    String resume = (String) data.get("resume");
    String category = (String) data.get("grupo");

    // avoid duplicated processing
    if (messageId.equals(lastMessageId)) {
      return;
    }
    lastMessageId = messageId;

    Log.d(TAG, "showAdmin: "+messageId);

    int notificationId = notificationIdFor(messageId);

    Intent intent = new Intent(this, br.com.briverio.activities.OcorrenciaActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("ocorrenciaId", messageId);

    PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

    // Only priority 5 passes a sound URI; the other priorities pass null.
    Uri soundUrl = priority == 5 ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null;

    String adminNotificationSubtitle = getResources().getString(R.string.admin_notificacao_sub_text);

    NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(this, NotificationChannelHelper.ensureNotificationChannel(getApplicationContext()))
                    .setSound(soundUrl)
                    .setSmallIcon(R.drawable.message_received_ico)
                    .setContentTitle(getResources().getString(R.string.admin_notificacao_title))
                    .setContentText(resume)
                    .setSubText(adminNotificationSubtitle)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

    NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    notificationManager.notify(notificationId, notificationBuilder.build());

    OccurrenceSync.markSeen(getDatabase(), messageId);
  }

  private void updateLocalRecords(Map data) {
    String entityId = (String) data.get("message_id");
    Log.d(TAG, "updateRecord: "+entityId);

    String entityType = (String) data.get("item_type");
    RemoteServices services = new RemoteServices(getApplicationContext());
    // An authorizer update refreshes every stored access and preloads its devices. An occurrence
    // update syncs all occurrences, and other item types do nothing.
    if("autorizador".equals(entityType)) {
      List<Condomino> accesses = getDatabase().loadAllAccesses();
      for(Condomino access : accesses) {
        services.refreshAuthorizer(access, null);
        services.preloadDevices(access);
      }
    } else if("ocorrencia".equals(entityType)){
      OccurrenceSync.syncAll(getDatabase());
    }
  }

  private void fetchMessage(String unidadePessoaId, final String messageId, String eid, final FileCallback callback) {
    RemoteServices services = new RemoteServices(this);
    services.fetchMessage(unidadePessoaId, messageId, eid, callback);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // Unknown or missing message types skip every handler, but the receipt confirmations below
    // still run.
    Map data = message.getData();
    String messageType = (String)data.get("messageType");
    if ("pe".equals(messageType)) {
      showPasswordError(data);
    } else if ("pr".equals(messageType)) {
      showAccessRequest(data);
    } else if ("pu".equals(messageType)) {
      showPasswordSuccess(data);
    } else if ("nt".equals(messageType)) {
      showPublishNotification(data);
    } else if ("oc".equals(messageType)){
      showOccurrenceUpdated(data);
    } else if ("upd".equals(messageType)) {
      updateLocalRecords(data);
    } else if ("adm".equals(messageType)) {
      showAdminNotification(data);
    }

    // confirmar leitura para o servidor
    String messageId = (String)data.get("mid");
    if(!TextHelper.isNullOrEmpty(messageId)){
      RemoteServices services = new RemoteServices(this);
      services.confirmGcm(messageId);
    }
    String entityId = (String)data.get("eid");
    if(!TextHelper.isNullOrEmpty(entityId)){
      RemoteServices services = new RemoteServices(this);
      services.confirmFcm((String)data.get("unidade_pessoa_id"), entityId);
    }
  }

  private void showPublishNotification(Map data) {
    String messageId = (String) data.get("message_id");
    String unidadePessoaId = (String) data.get("unidade_pessoa_id");
    String eid = (String) data.get("eid");

    if (messageId.equals(lastMessageId)) {
      return;
    }
    lastMessageId = messageId;

    Log.d(TAG, "showNotificationPublish: "+messageId);
    int notificationId = notificationIdFor(messageId);
    // Posts at once with any picture already stored, which may be none. The fetch below can then
    // post again under the same id.
    displayNotification(data, notificationId, getImagem(messageId));
    fetchMessage(unidadePessoaId, messageId, eid, new FileCallback() {
      @Override
      public void onFileReady(String fileId, String fileMd5) {
        // After the file arrives, the picture is read again from the database and the notification
        // is replaced with a big-picture version; on error the text-only notification stays.
        Bitmap bmp = getImagem(messageId);
        if (bmp != null) {
          displayNotification(data,
                  notificationId,
                  bmp);
        }
      }

      @Override
      public void onFileError(String fileId, String errorMessage) {
        // nothing
      }
    });
  }

  private boolean displayNotification(Map data, int notificationId, Bitmap largeIcon) {
    String messageId = (String) data.get("message_id");
    String resume = (String) data.get("title");
    // Publish messages without a priority default to 1, which plays no explicit sound.
    int priority = data.containsKey("priority") ? Integer.valueOf((String) data.get("priority")) : 1;
    String category = (String) data.get("grupo");
    String imgMd5 = data.containsKey("imagem-md5") ? (String) data.get("imagem-md5") : null;

    Log.d(TAG, "displayNotification: nid: " + notificationId);

    Intent intent = new Intent(this, br.com.briverio.activities.NotificacoesCondominoActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("notificacaoId", messageId);

    PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);


    Uri soundUrl = priority == 5 ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null;

    String newNotificationTitle = getResources().getString(R.string.notificacao_nova_notificacao_recebida);

    NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(this, NotificationChannelHelper.ensureNotificationChannel(getApplicationContext()))
                    .setSmallIcon(R.drawable.message_received_ico)
                    .setContentTitle(newNotificationTitle)
                    .setContentText(resume)
                    .setSubText(category)
                    .setAutoCancel(true)
                    .setSound(soundUrl)
                    .setContentIntent(pendingIntent);

    if (largeIcon != null) {
      // The picture is shown only in the expanded BigPictureStyle; no large icon is set.
      notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeIcon));
    }

    NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    notificationManager.notify(notificationId, notificationBuilder.build());

    // True when an image is announced by imagem-md5 but no bitmap was available for this post.
    return largeIcon == null && !TextHelper.isNullOrEmpty(imgMd5);
  }

  private static boolean isPlayServicesAvailable(final Activity activity) {
    // Check that Google Play services is available
    final int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
    // Returns true only on SUCCESS, and false for every failure, recoverable or not.
    if (code != ConnectionResult.SUCCESS) {
      // If Google Play services is not available, show an error dialog.
      // Check if the error can be resolved
      if (GooglePlayServicesUtil.isUserRecoverableError(code)) {
        // Create a new dialog for the error, at most three times.
        if (dialogShownCount < 3) {
          // Posting to the main looper lets this run from any thread while the dialog is still
          // shown on the UI thread.
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              // Show the dialog
              GooglePlayServicesUtil.getErrorDialog(code, activity, 9000)
                      .show();
            }
          });
        }
        // Counted even when no dialog was shown, so the counter keeps growing past three.
        dialogShownCount = dialogShownCount + 1;
      } else {
        Log.i(TAG, "This device is not supported.");
        return false;
      }
      return false;
    }
    return true;
  }

  private boolean registerTokenRemotely(String token) {
    RemoteServices services = new RemoteServices(this);
    // The result decides whether onNewToken records the token as sent.
    return services.sendGcmTokenToServers(token);
  }


  @Override
  public void onNewToken(String token) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    try {
      // Locks on the TAG constant, which is shared by every instance in the process, so two token
      // refreshes cannot interleave their read, send and save.
      synchronized (TAG) {
        final String oldToken = sharedPreferences.getString("GCM_DEVICE_TOKEN_SENT", null);
        // Sends only when the token differs from the last accepted one. A failed send leaves the
        // old value, so the next refresh tries again.
        if (oldToken == null || !oldToken.equals(token)) {
          Log.i(TAG, "GCM Sending Registration Token");

          // Send the registration token to remote services.
          if (registerTokenRemotely(token)) {
            // Save locally that the token has been sent
            sharedPreferences.edit().putString("GCM_DEVICE_TOKEN_SENT", token).apply();
          }
        }
        // The current token is stored even when the upload failed or was skipped, but not when an
        // exception was thrown before this line.
        sharedPreferences.edit().putString("GCM_DEVICE_TOKEN", token).apply();
      }

    } catch (final Exception e) {
      // If sending or storing the token fails, log the error
      Log.d(TAG, "Failed to complete token refresh", e);
    }

    // Notify UI that registration has completed.
    Intent registrationComplete = new Intent("GCM_REGISTRATION_COMPLETE");
    // Broadcast after every refresh, including one that failed, so listeners must check the stored
    // preference values for the outcome.
    LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

  }

}
