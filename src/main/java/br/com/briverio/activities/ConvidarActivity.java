/*
 * Hosts the resident's main screen, a four-page ViewPager (gatekeeper, events, history,
 * occurrences) with a top bar and a bottom tab bar that it keeps in step with the selected page.
 * The selected index is saved in AppPreferences, so the same page is restored in onResume.
 * onCreate finds the views and wires the listeners, then initialize() registers the SMS status
 * receiver, refreshes the pending-requests badge, opens any invite named in the launch intent and
 * starts and binds EKeyClientService. Once bound, the activity listens for device updates and
 * passes the service to the visible page. Voice results, permission results and the action-bar tap
 * are sent to the current page or to VoiceCommandHandler.
 */
package br.com.briverio.activities;

import app.dialog.BaseFragment;
import app.dialog.GuestPasswordDialog;
import app.model.AccessDataSource;
import app.model.DataSourceHolder;
import app.model.GuestPass;
import lifecycle.FragmentHooks;
import app.util.AppPreferences;
import app.util.SmsSender;
import app.util.SmsStatusReceiver;
import app.util.ViewUtils;
import app.voice.VoiceCommandHandler;
import adapters.MainPagerAdapter;
import ekey.device.DeviceListener;
import ekey.device.KeyDevice;
import speech.VoiceCommandHelper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import br.com.briverio.condomino.R;
import br.com.briverio.condomino.RingtonePlayingService;
import br.com.briverio.condomino.fcm.CondominoFirebaseMessagingService;
import br.com.briverio.ekeyclient.EKeyClientService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ConvidarActivity extends AppCompatActivity
        implements View.OnClickListener, ViewPager.OnPageChangeListener, DeviceListener {

    private ViewPager viewPager;
    private ImageButton portariaButton;
    private ImageButton moreButton;
    private ImageButton notificationButton;
    private ImageButton eventsButton;
    private ImageButton occurrencesButton;
    private ImageButton addEventButton;
    private ImageButton addOccurrenceButton;
    private View allPasswordsCheck;
    private ImageButton historyButton;
    private FrameLayout notificationNumberFrame;
    private TextView portariaInfoText;
    private TextView eventsInfoText;
    private TextView historyInfoText;
    private TextView occurrencesInfoText;
    private TextView titleText;
    private ImageView actionBarIcon;

    /**
     * Index of the page treated as shown, 0 to 3. onPageSelected needs it to pause the previous
     * page before it is overwritten, and it is saved to preferences on every change.
     */
    private int currentPage = 0;

    /**
     * Preferences singleton that stores the current page index, so a later onResume reopens the
     * same tab. Writes take effect only after commit().
     */
    private AppPreferences navigator;
    private SmsStatusReceiver notificationReceiver;
    private MainPagerAdapter pagerAdapter;
    private AccessDataSource database;

    private VoiceCommandHelper voiceCommands;
    EKeyClientService ekeyService;
    /**
     * Parses the optional "password_date" extra of an invite intent, for example "2024-03-15", as
     * a day with no time part.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private View.OnClickListener notificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ConvidarActivity.this, NotificationActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener eventClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(ConvidarActivity.this, EventActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Opens the details dialog for a guest pass named in the launching intent. A "password" extra
     * is looked up together with its date, and a "senha_uuid" extra is looked up by UUID. If
     * neither extra is present, nothing is shown. Any ringtone started by RingtonePlayingService
     * is stopped first.
     */
    private void handleInviteIntent() {
        RingtonePlayingService.stop(this);
        GuestPass invite = null;

        if (getIntent().hasExtra("password")) {
            final String password = getIntent().getStringExtra("password");
            try {
                final String dateText = getIntent().getStringExtra("password_date");
                // With no date extra, the search uses the current moment as its date.
                Date passwordDate = dateText == null ? new Date() : dateFormat.parse(dateText);
                invite = findInvite(passwordDate, password);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (invite == null) {
                final String msg = getString(R.string.invite_not_found, password);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else if (getIntent().hasExtra("senha_uuid")) {
            final String senhaUuid = getIntent().getStringExtra("senha_uuid");
            invite = getDatabase().findIssuedKeyByUuid(senhaUuid);

            if (invite == null) {
                // The lookup key here is a UUID, so the message shows a fixed mask in place of a
                // password.
                final String msg = getString(R.string.invite_not_found, "*****");
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }

        if (invite != null) {
            GuestPasswordDialog.showInviteDetails(ConvidarActivity.this, invite);
        }
    }

    /* Reset the pressed state of the tabs */
    private void resetTabButtons() {
        /*Portaria*/
        portariaButton.setImageResource(R.drawable.ic_key);
        portariaInfoText.setTextColor(this.getResources().getColor(R.color.text_non_pressed_color));
        /*Eventos*/
        eventsButton.setImageResource(R.drawable.ic_events);
        eventsInfoText.setTextColor(this.getResources().getColor(R.color.text_non_pressed_color));
        /*Histórico*/
        historyButton.setImageResource(R.drawable.ic_history_screen);
        historyInfoText.setTextColor(this.getResources().getColor(R.color.text_non_pressed_color));
        /*Ocorrências*/
        occurrencesButton.setImageResource(R.drawable.ocorrencias_ico);
        occurrencesInfoText.setTextColor(this.getResources().getColor(R.color.text_non_pressed_color));
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageSelected(final int i) {
        // All four tabs are first drawn unpressed, and the switch below highlights only the
        // selected one.
        resetTabButtons();
        /*Exibe a pagina selecionada*/
        ((FragmentHooks) pagerAdapter.getItem(i)).onResumeFragment(this);
        /*Esconde a pagina anterior*/
        ((FragmentHooks) pagerAdapter.getItem(currentPage)).onPauseFragment(this);
        /*Atualiza a variavel para a pagina corrente*/
        currentPage = i;
        // Persisting the index here is what lets onResume restore the same page after the activity
        // is recreated.
        navigator.setCurrentFragment(i);
        navigator.commit();

        // The info and notification buttons belong only to page 0.
        if (currentPage != 0) {
            moreButton.setVisibility(View.GONE);
            notificationButton.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.VISIBLE);
            notificationButton.setVisibility(View.VISIBLE);
        }
        // The badge is hidden on every page change. For page 0, setHeader(..., true) calls
        // updateNotificationBadge, which shows the badge again when requests are pending.
        notificationNumberFrame.setVisibility(View.INVISIBLE);
        // Each add control belongs to one page: the add-event button to page 1, the all-passwords
        // check to page 2 and the add-occurrence button to page 3.
        addEventButton.setVisibility(currentPage == 1 ? View.VISIBLE : View.GONE);
        allPasswordsCheck.setVisibility(i == 2 ? View.VISIBLE : View.GONE);
        addOccurrenceButton.setVisibility(currentPage == 3 ? View.VISIBLE : View.GONE);

        switch (i) {
            case 0: { /*Portaria*/
                highlightTab(portariaButton, R.drawable.ic_key_active, portariaInfoText);
                setHeader(R.drawable.ic_key, getString(R.string.portaria), true);
                break;
            }

            case 1: { /*Eventos*/
                highlightTab(eventsButton, R.drawable.ic_events_active, eventsInfoText);
                setHeader(R.drawable.ic_events, getString(R.string.eventos), false);
                break;
            }

            case 2: { /*Histórico*/
                resetTabButtons();
                highlightTab(historyButton, R.drawable.ic_history, historyInfoText);
                setHeader(R.drawable.ic_history_screen, getString(R.string.historico), false);
                break;
            }

            case 3: { /*Ocorrências*/
                resetTabButtons();
                highlightTab(occurrencesButton, R.drawable.ocorrencias_hover_ico, occurrencesInfoText);
                setHeader(R.drawable.ocorrencias_ico, getString(R.string.ocorrencia_titulo), false);
                break;
            }
        }
    }

    @Override
    public void onDeviceUpdated(KeyDevice device) {
        // The index is read from the ViewPager, not from the currentPage field, and this local
        // shadows that field.
        final int currentPage = viewPager.getCurrentItem();

        // Only the visible page is told that the service changed. Pages that are not FragmentHooks
        // are skipped.
        final Fragment visiblePage = pagerAdapter.getItem(currentPage);

        if (visiblePage instanceof FragmentHooks) {
            ((FragmentHooks) visiblePage).onServiceChanged(ekeyService);
        }
    }

    /**
     * Shows the number of pending access requests from the database in the badge frame. Zero or
     * fewer hides the frame while keeping its layout space, since it is set INVISIBLE rather than
     * GONE.
     */
    public void updateNotificationBadge() {
        final int num = getDatabase().countPendingAccessRequests();
        if (num > 0) {
            notificationNumberFrame.setVisibility(View.VISIBLE);
            TextView tv = findViewById(R.id.notications_number);
            tv.setText(String.valueOf(num));
        } else {
            notificationNumberFrame.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results with request code 254 are treated as speech input. If the voice
        // handler does not recognise the phrase, the user gets a toast.
        if (requestCode == 254
                && resultCode == RESULT_OK) {
            if (!getVoiceCommands().onSpeechResults(data)) {
                Toast.makeText(this, R.string.ekey_voicecommand_unknow, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves one page to the left, for example from page 3 to page 2, and leaves the
        // activity only from page 0.
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onClick(final View view) {
        // Tab buttons switch the pager. Their page change then runs onPageSelected, which updates
        // the header and the highlight. A tap on the action-bar icon shakes it and refreshes the
        // current page.
        switch (view.getId()) {
            case R.id.btn_portaria:
                showPortaria();
                break;
            case R.id.btn_events:
                showEvents();
                break;
            case R.id.btn_ocorrencias:
                showOccurrences();
                break;
            case R.id.btn_historico:
                showHistory();
                break;
            case R.id.action_bar_icon:
                animateActionBarIcon();
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the shared data source on first use and caches it. Being synchronized keeps the lazy
     * field from being assigned twice under concurrent calls.
     */
    private synchronized AccessDataSource getDatabase() {
        if (database == null) {
            database = DataSourceHolder.getInstance(this);
        }
        return database;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtils.hideTitleBar(this);

        setContentView(R.layout.activity_convidar);

        // init must run before getInstance, so that the preferences are bound to a context.
        AppPreferences.init(this);
        navigator = AppPreferences.getInstance();

        //Traz as barras superior e inferior para frente
        View actionBar = findViewById(R.id.actionBar_bottom);
        View actionBarTop = findViewById(R.id.action_bar_top);
        // Raises both bars above the pager in drawing order, so pages cannot cover them.
        actionBar.bringToFront();
        actionBarTop.bringToFront();

        viewPager = findViewById(R.id.pager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), ConvidarActivity.class);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        moreButton = findViewById(R.id.btn_more);
        portariaButton = findViewById(R.id.btn_portaria);
        notificationButton = findViewById(R.id.btn_notification);
        eventsButton = findViewById(R.id.btn_events);
        occurrencesButton = findViewById(R.id.btn_ocorrencias);
        occurrencesInfoText = findViewById(R.id.text_info_ocorrencias);
        historyButton = findViewById(R.id.btn_historico);
        addEventButton = findViewById(R.id.btn_add_event);
        addOccurrenceButton = findViewById(R.id.ocorrencia_add_btn);
        portariaInfoText = findViewById(R.id.text_info_portaria);
        eventsInfoText = findViewById(R.id.text_info_events);
        historyInfoText = findViewById(R.id.text_info_historico);
        actionBarIcon = findViewById(R.id.action_bar_icon);
        titleText = findViewById(R.id.title_action_bar);
        notificationNumberFrame = findViewById(R.id.frame_notification_number);
        allPasswordsCheck = findViewById(R.id.senhas_todas_chk);
        // Hidden until page 2 is selected in onPageSelected.
        allPasswordsCheck.setVisibility(View.GONE);

        portariaButton.setOnClickListener(this);
        eventsButton.setOnClickListener(this);
        occurrencesButton.setOnClickListener(this);
        historyButton.setOnClickListener(this);
        actionBarIcon.setOnClickListener(this);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConvidarActivity.this, CondominioInfosActivity.class);
                startActivity(intent);
            }
        });
        notificationButton.setOnClickListener(notificationClickListener);
        addEventButton.setOnClickListener(eventClickListener);
        addOccurrenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConvidarActivity.this, OcorrenciaEditarActivity.class);
                startActivity(intent);
            }
        });

        // Runs after every view field is assigned, because updateNotificationBadge uses
        // notificationNumberFrame.
        initialize();
    }

    /**
     * Order matters here. The badge needs the views from onCreate, and the invite dialog needs the
     * activity's intent. The service start comes last, so its binding callback finds the activity
     * fully set up.
     */
    private void initialize() {
        notificationReceiver = new SmsStatusReceiver();
        // A single receiver instance listens for both the sent and the delivered SMS actions.
        // onDestroy unregisters it once, which removes all of its filters.
        registerReceiver(notificationReceiver, new IntentFilter(SmsSender.sentAction));
        registerReceiver(notificationReceiver, new IntentFilter(SmsSender.deliveredAction));
        updateNotificationBadge();

        handleInviteIntent();

        CondominoFirebaseMessagingService.verifyPlayServices(this);

        startAndBindEkeyService();
    }

    private void startAndBindEkeyService() {
        Intent ekeyIntent = new Intent(this, EKeyClientService.class);
        // Starting the service before binding keeps it running after onDestroy unbinds.
        // BIND_AUTO_CREATE also creates it if it is not yet running when the bind happens.
        startService(ekeyIntent);
        bindService(ekeyIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // The voice handler keeps this activity so that recognised commands can act on it. The
        // service is passed to it separately, in onServiceConnected.
        VoiceCommandHandler.getInstance(this).setActivity(this);
    }

    /**
     * Plays a short shake on the action-bar icon and asks the visible page, if it is a
     * BaseFragment, to reload its data.
     */
    private void animateActionBarIcon() {
        final Animation sh = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.shake_short);
        ImageView icon = findViewById(R.id.action_bar_icon);
        icon.startAnimation(sh);

        Fragment page = pagerAdapter.getItem(viewPager.getCurrentItem());

        if (page instanceof BaseFragment) {
            ((BaseFragment) page).refresh();
        }
    }

    /**
     * Returns the first stored guest pass matching the date and the password, or null when the
     * list is empty.
     */
    private GuestPass findInvite(Date date, String password) {
        List<GuestPass> invites = getDatabase().loadIssuedKeys(date, password);
        if (invites.size() > 0) {
            return invites.get(0);
        }
        return null;
    }

    /**
     * Page indexes used by the tab buttons: 0 gatekeeper, 1 events, 2 history, 3 occurrences.
     * These match the switch in onPageSelected.
     */
    private void showEvents() {
        viewPager.setCurrentItem(1);
    }

    private void showOccurrences() {
        viewPager.setCurrentItem(3);
    }

    private void showPortaria() {
        viewPager.setCurrentItem(0);
    }

    private void showHistory() {
        viewPager.setCurrentItem(2);
    }

    @Override
    protected void onDestroy() {
        try {
            // This runs in a try block so that a receiver or connection that was never registered
            // cannot stop super.onDestroy() from running.
            unregisterReceiver(notificationReceiver);

            if (serviceConnection != null) {
                Log.d("EKeyActivity", "Focus onDestroy() attempted to unbind service");
                unbindService(serviceConnection);
                // Clearing the field stops a second onDestroy pass from unbinding twice.
                serviceConnection = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("NFC", "NOVA TAG: " + intent.getDataString());
        // Each new intent, for example an NFC tag, goes straight to the e-key service and is not
        // handled here.
        EKeyClientService.forwardIntent(this, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results go to the visible page only, so a page that asked for a permission
        // must still be the current one when the answer arrives.
        Fragment page = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (page instanceof BaseFragment) {
            ((BaseFragment) page).handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        // Restores the saved page. If the pager is already on that index, setCurrentItem fires no
        // onPageSelected, so the page is resumed explicitly on the next line.
        currentPage = navigator.getCurrentFragment();
        viewPager.setCurrentItem(currentPage);

        ((FragmentHooks) pagerAdapter.getItem(currentPage)).onResumeFragment(this);
        super.onResume();

        CondominoFirebaseMessagingService.verifyPlayServices(this);

        // Reports the foreground level to the service. onStop reports -50 for the same purpose.
        EKeyClientService.sendActivityLevel(this, 0);

        // Forwards the activity's current intent each time it resumes, so the service sees the
        // launching intent as well.
        EKeyClientService.forwardIntent(this, getIntent());
    }

    @Override
    public void onStop() {
        EKeyClientService.sendActivityLevel(this, -50);
        super.onStop();
    }

    /**
     * Sets the top-bar icon and title for a page. Only the gatekeeper page asks for the badge to
     * be refreshed. Any exception is ignored, so a bad resource leaves the old header in place.
     */
    private void setHeader(int icon, String title, boolean showNotification) {
        /*Rever aqui, setando programaticamente o ícone e o titulo*/
        try {
            actionBarIcon.setImageResource(icon);
            titleText.setText(title);
            if (showNotification) {
                updateNotificationBadge();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows a tab as pressed by swapping in its active image and the pressed text colour.
     */
    private void highlightTab(ImageButton button, int img, TextView text) {
        try {
            button.setImageResource(img);
            text.setTextColor(this.getResources().getColor(R.color.text_pressed_color));
        } catch (Exception ex) {
        }
    }

    /**
     * Fetches the voice handler singleton on first use, so results that arrive before any binding
     * still have a handler.
     */
    private VoiceCommandHelper getVoiceCommands() {
        if (voiceCommands == null) {
            voiceCommands = VoiceCommandHandler.getInstance(this);
        }
        return voiceCommands;
    }

    /**
     * Keeps ekeyService set while the service is bound. On connect it also hands the service to
     * the voice handler and registers this activity for device updates, which arrive in
     * onDeviceUpdated.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            EKeyClientService.LocalBinder localBinder = (EKeyClientService.LocalBinder) binder;
            ekeyService = localBinder.getService();
            VoiceCommandHandler.getInstance(ConvidarActivity.this).setEkeyService(ekeyService);
            ekeyService.addListener(ConvidarActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.e("ConvidarActivity", "onServiceDisconnected");
            // After a disconnect, ekeyService is null until the next connect, and onDeviceUpdated
            // can pass that null to the visible page.
            ekeyService = null;
        }
    };
}
