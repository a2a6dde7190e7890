/*
 * Home screen of the resident app. onCreate wires each tile to start another screen, most of them
 * reading the first stored access (findFirstAccess) for its uuid or server URL. It then calls
 * bindUnitInfo to fill in the unit label, daily code and button states, and setupReceivers to
 * register the SMS status receiver and open any invite carried by the launching intent. Each
 * onResume starts a worker thread that syncs every stored access with the server, then waits for
 * connectivity before starting and binding EKeyClientService. The binding callback stores the
 * service and hands it to VoiceCommandHandler. onActivityResult handles voice command results and
 * the check-in QR scan.
 */
package br.com.briverio.activities;

import app.dialog.GuestPasswordDialog;
import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.DataSourceHolder;
import app.model.GuestPass;
import app.sync.OccurrenceSync;
import app.util.AppPreferences;
import app.util.ConnectionChecker;
import app.util.SmsSender;
import app.util.SmsStatusReceiver;
import app.util.ViewUtils;
import app.voice.VoiceCommandHandler;
import speech.VoiceCommandHelper;
import ekey.api.RemoteServices;
import ekey.device.DeviceListener;
import ekey.device.KeyDevice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.briverio.condomino.R;
import br.com.briverio.condomino.RingtonePlayingService;
import br.com.briverio.condomino.fcm.CondominoFirebaseMessagingService;
import br.com.briverio.ekeyclient.EKeyActivity;
import br.com.briverio.ekeyclient.EKeyClientService;
import br.com.briverio.scanner.ScannerActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements OnClickListener, DeviceListener{


    private ImageButton btnNotification;
    private FrameLayout notificationBadge;

    private ImageView actionBarIcon;

    /**
     * One receiver instance registered for both the SMS sent and delivered actions in
     * setupReceivers, so the single unregisterReceiver call in onDestroy removes it for both
     * filters.
     */
    private SmsStatusReceiver notificationReceiver;
    private AccessDataSource repository;
    private VoiceCommandHelper voiceCommands;

    /**
     * Holds the bound service only between onServiceConnected and onServiceDisconnected; it is
     * null before the first bind completes and after a disconnect.
     */
    EKeyClientService ekeyService;

    /**
     * Parses the optional "password_date" extra as year-month-day digits; Locale.US keeps parsing
     * independent of the device locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);


    private View.OnClickListener notificationsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(MainActivity.this, NotificationActivity.class);
            startActivity(i);
        }
    };
    private View.OnClickListener eventsClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            Intent i = new Intent(MainActivity.this, EventActivity.class);
            startActivity(i);
        }
    };

    /**
     * Bound from startEkeyService on the worker thread started in onResume. onDestroy unbinds it
     * once and then nulls the field, so the null check there skips a second unbind.
     */
    private ServiceConnection ekeyConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to EKeyClientService: cast the IBinder to get the service instance
            EKeyClientService.LocalBinder binder = (EKeyClientService.LocalBinder) service;
            ekeyService = binder.getService();
            // Gives the voice command handler the same service instance, so voice actions and this
            // screen share one bound service.
            VoiceCommandHandler.getInstance(MainActivity.this).setEkeyService(ekeyService);

            // Registers this activity as a DeviceListener, so the service reports device changes
            // through onDeviceUpdated.
            ekeyService.addListener(MainActivity.this);
        }

        public void onServiceDisconnected(ComponentName className) {
            ekeyService = null;
        }
    };





    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ViewUtils.hideTitleBar(this);
        // Initialised before anything else because the version label below reads getVersionName
        // and the onResume thread polls isConnected.
        ConnectionChecker.init(this);
        setContentView(R.layout.activity_main);

        AppPreferences.init(this);

        btnNotification = findViewById(R.id.btn_notification);
        actionBarIcon = findViewById(R.id.action_bar_icon);
        notificationBadge = findViewById(R.id.frame_notification_number);


        actionBarIcon.setOnClickListener(this);
        btnNotification.setOnClickListener(notificationsClickListener);

        findViewById(R.id.convidar_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, ConvidarActivity.class);
                startActivity(i);
			}
        });

        findViewById(R.id.carteira_virtual_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, CartaoCondominoActivity.class);
                // Dereferences the stored access directly, so these tiles assume one exists;
                // bindUnitInfo finishes the activity when none is stored.
                Condomino condomino = getRepository().findFirstAccess();
                i.putExtra("unidadePessoaIdentificacao", condomino.getUuid());
                startActivity(i);
            }
        });

        findViewById(R.id.reservas_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Condomino condomino = getRepository().findFirstAccess();
                Intent i = new Intent(MainActivity.this, WebActivity.class);
                // Builds the page address from the access's server base URL plus the reservations
                // path, and passes the access uuid as "autorizador_id" so the web screen can
                // identify the resident.
                String url = condomino.getServidorUrl(getApplicationContext()) + "/api/v1/client/condomino/reservas";
                i.putExtra("url", url);
                i.putExtra("autorizador_id", condomino.getUuid());
                startActivity(i);
            }
        });

        findViewById(R.id.financeiro_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Condomino condomino = getRepository().findFirstAccess();
                Intent i = new Intent(MainActivity.this, WebActivity.class);
                String url = condomino.getServidorUrl(getApplicationContext()) + "/api/v1/client/condomino/financeiro";
                i.putExtra("url", url);
                i.putExtra("autorizador_id", condomino.getUuid());
                startActivity(i);
            }
        });

        findViewById(R.id.infos_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, CondominioInfosActivity.class);
                startActivity(i);
            }
        });

        findViewById(R.id.administrar_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, WebAdminActivity.class);
                String autorizadorId = getRepository().findFirstAccess().getUuid();
                i.putExtra("autorizador_id", autorizadorId);
                // With CLEAR_TOP, if a WebAdminActivity is already in the task, the activities
                // above it are cleared and that instance is reused instead of stacking a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        findViewById(R.id.qrcode_img).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // these type codes scan a check-in QR code instead of showing the own one
                if ("1505".equals(getRepository().findFirstAccess().getCondominioCodigo())
                        || "100X".equals(getRepository().findFirstAccess().getCondominioCodigo())) {
                    // Request code 78 is the one onActivityResult matches to turn the scanned text
                    // into a check-in page URL.
                    Intent i = new Intent(MainActivity.this, ScannerActivity.class);
                    i.putExtra("format", "portal.example");
                    startActivityForResult(i, 78);
                } else {
                    // In every other case the screen shows the resident's own release code, keyed
                    // by the access uuid.
                    String autorizadorUuid = getRepository().findFirstAccess().getUuid();
                    Intent i = new Intent(MainActivity.this, ExibirMinhaLiberacaActivity.class);
                    i.putExtra("autorizador_uuid", autorizadorUuid);
                    startActivity(i);
                }

            }
        });

        findViewById(R.id.ekey_img).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, EKeyActivity.class);
                startActivity(i);
            }
        });

        ViewUtils.setTextInActivity(this, R.id.versao_txt, ConnectionChecker.getVersionName(this));
        // bindUnitInfo may call finish() when no access is stored; setupReceivers still runs
        // afterwards because finish only schedules teardown.
        bindUnitInfo();

        setupReceivers();
    }

    @Override
    protected void onDestroy() {
        // The try block keeps an exception from unregistering or unbinding from skipping
        // super.onDestroy.
        try {
            unregisterReceiver(notificationReceiver);
            if (ekeyConnection != null) {
                unbindService(ekeyConnection);
                ekeyConnection = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to this already running activity is passed to EKeyClientService,
        // the same forwarding onResume does for the launching intent.
        EKeyClientService.forwardIntent(this, intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Network sync and the connectivity wait run off the main thread. A new thread starts on
        // every resume, so the sync and the service start repeat each time the screen returns.
        new Thread() {
            public void run() {
                // The sync runs before the connectivity check and does not wait for it.
                syncAuthorizers();
                int count = 0;
                // waits up to ten seconds before starting the services
                while(count < 10) {
                    // Each failed check sleeps one second. After ten failures the loop ends
                    // without starting the service for this resume, and an interrupt also ends it
                    // early.
                    if (ConnectionChecker.isConnected()) {
                        CondominoFirebaseMessagingService.verifyPlayServices(MainActivity.this);
                        startEkeyService();
                        // Reports level 0 while the screen is in the foreground; onStop reports
                        // -50 when it leaves.
                        EKeyClientService.sendActivityLevel(MainActivity.this, 0);
                        EKeyClientService.forwardIntent(MainActivity.this, getIntent());
                        break;
                    } else {
                        try {
                            Thread.sleep(1000);
                            count++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            }
        }.start();

    }

    @Override
    public void onStop() {
        // Tells the key service that the screen is no longer visible, matching the level 0 sent
        // after a connected resume.
        EKeyClientService.sendActivityLevel(this, -50);
        super.onStop();
    }

    @Override
    public void onDeviceUpdated(KeyDevice device) {
    }



    /**
     * Shows invite details for the launching intent. A "password" extra is looked up by its id and
     * date through findInvite, and a "senha_uuid" extra by uuid. When no invite is found, a toast
     * names the id, or a masked placeholder for the uuid case. The ringtone is stopped first,
     * whichever extra is present.
     */
    private void openInviteFromIntent() {
        RingtonePlayingService.stop(this);

        GuestPass convite=null;
        String msg = null;
        if (getIntent().hasExtra("password")) {
            String inviteSid = getIntent().getStringExtra("password");
            String dateStr = getIntent().getStringExtra("password_date");
            Date inviteDate = null;
            try {
                if (dateStr == null) {
                    // With no date extra the lookup uses the current date.
                    inviteDate = new Date();
                } else {
                    inviteDate = dateFormat.parse(dateStr);
                }
                convite = findInvite(inviteDate, inviteSid);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (convite == null) {
                msg = (getString(R.string.invite_not_found, inviteSid));
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else if (getIntent().hasExtra("senha_uuid")) {
            String uuid = getIntent().getStringExtra("senha_uuid");
            convite = getRepository().findIssuedKeyByUuid(uuid);
            if (convite == null) {
                msg = (getString(R.string.invite_not_found, "*****"));
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        if (convite != null) {
            GuestPasswordDialog.showInviteDetails(this, convite);
        }
    }


    /**
     * Fills the unit header from the first stored access and sets the daily code and the button
     * states from whether that access is active and is an admin. Tapping the header opens the
     * authorizer list for that unit.
     */
    private void bindUnitInfo() {
        TextView txt = findViewById(R.id.txtUnidadeIdentificacao);

        final Condomino condomino = getRepository().findFirstAccess();
        if (condomino == null) {
            // With no stored access there is nothing to show, so the screen closes.
            finish();
        } else {
            txt.setText(getResources().getString(R.string.identificacao_unidade_ftm, condomino.getUnidadeIdentificacao(), condomino.getTorreNome()));
            txt.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(MainActivity.this, AutorizadoresListActivity.class);
                    i.putExtra("unidadeKey", condomino.getUnidadeId());
                    startActivity(i);
                }
            });

            ViewUtils.setFormattedText(getWindow().getDecorView(), R.id.daily_password_lbl, R.string.daily_password_fmt_lbl, new Date());
            View convidarBtn = findViewById(R.id.convidar_btn);
            View cartiraVirtualBtn = findViewById(R.id.carteira_virtual_btn);
            TextView dailyPasswordTxt = findViewById(R.id.daily_password_txt);
            if (condomino.isActive()) {
                // An active access shows its generated code with length 8; the first argument is
                // passed as true.
                dailyPasswordTxt.setText(condomino.getGeneratedCodeWithLength(true, 8));
                convidarBtn.setEnabled(true);
                cartiraVirtualBtn.setEnabled(true);
                // The "convite_permite_emitir" flag defaults to true when absent. INVISIBLE hides
                // the invite button but keeps its space in the layout.
                if (!condomino.getBoolean("convite_permite_emitir", true)) {
                    convidarBtn.setVisibility(View.INVISIBLE);
                } else {
                    convidarBtn.setVisibility(View.VISIBLE);
                }
                View administrarBtn = findViewById(R.id.administrar_btn);
                if (condomino.isAdmin()) {
                    administrarBtn.setVisibility(View.VISIBLE);
                } else {
                    // GONE, unlike INVISIBLE above, also removes the admin button's space from the
                    // layout.
                    administrarBtn.setVisibility(View.GONE);
                }
            } else {
                // For an inactive access the code text is replaced by a message and both buttons
                // are disabled. The admin button's visibility is left as the layout or an earlier
                // call set it.
                dailyPasswordTxt.setText(R.string.autorizador_inativo);
                convidarBtn.setEnabled(false);
                cartiraVirtualBtn.setEnabled(false);
            }

        }
    }



    /**
     * Returns the first issued key matching the date and id, or null when the list is empty.
     */
    private GuestPass findInvite(Date date, String sid) {
        List<GuestPass> list = getRepository().loadIssuedKeys(date, sid);
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }


    /**
     * For each stored access it refreshes the authorizer and preloads its devices, then syncs
     * occurrences once. It runs on the onResume worker thread.
     */
    private void syncAuthorizers() {
        RemoteServices remote = new RemoteServices(getApplicationContext());
        List<Condomino> list = getRepository().loadAllAccesses();
        for (Condomino condomino: list) {
            remote.refreshAuthorizer(condomino, null);
            remote.preloadDevices(condomino);
        }
        OccurrenceSync.sync(getRepository());
    }

    /**
     * Synchronized because both the main thread and the onResume worker thread call it; the first
     * call caches the shared data source instance.
     */
    private synchronized AccessDataSource getRepository() {
        if (repository == null) {
            repository = DataSourceHolder.getInstance(this);
        }
        return repository;
    }



    /**
     * Lazily caches the voice handler; it is used only from onActivityResult on the main thread.
     */
    private VoiceCommandHelper getVoiceCommands() {
        if (voiceCommands == null) {
            voiceCommands = VoiceCommandHandler.getInstance(this);
        }
        return voiceCommands;
    }



    private void setupReceivers() {
        notificationReceiver = new SmsStatusReceiver();
        registerReceiver(notificationReceiver, new IntentFilter(SmsSender.sentAction));
        registerReceiver(notificationReceiver, new IntentFilter(SmsSender.deliveredAction));
        // Shows the badge count as soon as the screen is created.
        updateNotificationBadge();
        // check intent
        openInviteFromIntent();
    }



    private void startEkeyService() {
        // startService keeps the service running independently of the binding, and bindService
        // with BIND_AUTO_CREATE delivers the binder to ekeyConnection.
        Intent intent = new Intent(this, EKeyClientService.class);
        startService(intent);
        bindService(intent, ekeyConnection, Context.BIND_AUTO_CREATE);
        VoiceCommandHandler.getInstance(this).setActivity(this);
    }



    public void updateNotificationBadge() {
        // Shows the number of pending access requests; a count of zero or less hides the badge
        // instead of showing "0".
        int count = getRepository().countPendingAccessRequests();
        if (count > 0) {
            notificationBadge.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.notications_number)).setText(String.valueOf(count));
        } else {
            notificationBadge.setVisibility(View.INVISIBLE);
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // voice command result
        if (requestCode == 254) {
            // Cancelled recognitions are ignored. A recognised result the handler does not accept
            // produces the "unknown command" toast.
            if (resultCode == RESULT_OK) {
                if (!getVoiceCommands().onSpeechResults(data)) {
                    Toast.makeText(this, R.string.ekey_voicecommand_unknow, Toast.LENGTH_LONG).show();
                }
            }
        }

        // check-in QR code scan result
        if (requestCode == 78) {

            if (resultCode == RESULT_OK) {
                Condomino condomino = getRepository().findFirstAccess();
                // Swaps the scanner's fixed check-in URL prefix for the resident's server check-in
                // path. Text without that prefix is passed on unchanged.
                String url = data.getStringExtra("scan_result");

                String urlTarget = condomino.getServidorUrl(getApplicationContext()) + "/publico/agenda/checkin/";
                url = url.replace("https://portal.example/checkin/", urlTarget);

                Intent i = new Intent(this, WebActivity.class);
                i.putExtra("url", url);
                i.putExtra("autorizador_id", condomino.getUuid());
                startActivity(i);
            }
        }
    }

}
