/*
 * Runs the home screen: a three-page tab pager for the access, invites and general pages, a header
 * for the current authorizer's condominium and unit, and a badge with the count of pending access
 * requests. The authorizer is cached and dropped when the account-switch screen returns OK. On
 * create, the activity acts on the launch intent's extras and registers the SMS status receiver,
 * which onDestroy unregisters. Each resume refreshes the header at once. It then syncs data on a
 * worker thread and waits for a connection before notifying the push and client services. onStop
 * pairs with this by sending a lower activity level.
 */
package br.com.briverio.condomino.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.briverio.activities.AutorizadoresListActivity;
import br.com.briverio.activities.PasswordRequestResponseActivity;
import br.com.briverio.condomino.R;
import br.com.briverio.condomino.RingtonePlayingService;
import br.com.briverio.condomino.fcm.CondominoFirebaseMessagingService;
import br.com.briverio.ekeyclient.EKeyClientService;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.dialog.GuestPasswordDialog;

import app.fragments.InvitesFragment;
import app.fragments.MyAccessFragment;
import app.fragments.OptionsFragment;

import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.DataSourceHolder;
import app.model.GuestPass;

import app.util.ConnectionChecker;
import app.util.SmsSender;
import app.util.SmsStatusReceiver;
import app.util.StringUtils;

import ekey.api.RemoteServices;

import app.sync.OccurrenceSync;

public class HomeActivity extends AppCompatActivity
{
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private OptionsFragment generalFragment;
    private MyAccessFragment myAccessFragment;
    private InvitesFragment guestsFragment;
    private Condomino authorizer;
    private SmsStatusReceiver notificationReceiver;
    
    /**
     * Parses the "password_date" extra as year-month-day, with a fixed locale so the digits parse
     * the same on any device.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity starts. The raw callback receives an Object, hence the cast
     * to ActivityResult.
     */
    ActivityResultLauncher<Intent> switchAccountLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback() {
                @Override
                public void onActivityResult(Object result) {
                    handleResult((ActivityResult) result);
                }

                public void handleResult(ActivityResult result) {
                    onAuthorizerResult(result.getResultCode(), result.getData());
                }
            });

    /**
     * Opens the invite named by the launch intent. "password" wins over "senha_uuid". A missing
     * date means now. A parse or lookup failure leaves invite null, which shows a toast. The uuid
     * path masks the code in that toast. An access request id opens its answer screen.
     */
    private void handlePasswordIntent()
    {
        RingtonePlayingService.stop(this);
        
        GuestPass invite = null;
        if (getIntent().hasExtra("password")) {
            String password = getIntent().getStringExtra("password");
            try {
                String dateText = getIntent().getStringExtra("password_date");
                Date date = dateText == null ? new Date() : dateFormat.parse(dateText);
                invite = findInviteByDate(date, password);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (invite == null) {
                String message = getString(R.string.invite_not_found, password);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else if (getIntent().hasExtra("senha_uuid")) {
            String uuid = getIntent().getStringExtra("senha_uuid");
            invite = getDataStore().findIssuedKeyByUuid(uuid);
            if (invite == null) {
                String message = getString(R.string.invite_not_found, "*****");
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else if (getIntent().hasExtra("solicitacao_acesso_id")) {
            Intent intent = new Intent(this, PasswordRequestResponseActivity.class);
            intent.putExtra("password_request_id", getIntent().getStringExtra("solicitacao_acesso_id"));
            startActivity(intent);
        }
        if (invite != null) {
            GuestPasswordDialog.showInviteDetails(this, invite);
        }
    }
    
    /**
     * Returns the first invite stored for that date and password, or null when none match.
     */
    private GuestPass findInviteByDate(Date date, String password)
    {
        GuestPass result = null;
        List<GuestPass> invites = getDataStore().loadIssuedKeys(date, password);
        if (invites.size() > 0) {
            result = invites.get(0);
        }
        return result;
    }
    
    /**
     * Runs on the worker thread from onResume. For each stored access, it refreshes the authorizer
     * and preloads its devices, then syncs occurrences once for the whole data store.
     */
    private void syncData()
    {
        RemoteServices remoteServices = new RemoteServices(getApplicationContext());
        for (Condomino condomino: (List<Condomino>) getDataStore().loadAllAccesses()) {
            remoteServices.refreshAuthorizer(condomino, null);
            remoteServices.preloadDevices(condomino);
        }
        OccurrenceSync.sync(getDataStore());
    }
    
    /**
     * Prefers the access named by the "autorizador_uuid" extra and falls back to the first stored
     * access. If both fail the field stays null, so each call queries again.
     */
    private Condomino getAuthorizer()
    {
        if (authorizer == null) {
            
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("autorizador_uuid")) {
                String key = getIntent().getStringExtra("autorizador_uuid");
                authorizer = getDataStore().findAccessByUuid(key);
            }
            if (authorizer == null) {
                authorizer = getDataStore().findFirstAccess();
            }
            
        }
        return authorizer;
    }
    
    
    private AccessDataSource getDataStore()
    {
        return DataSourceHolder.getInstance(getApplicationContext());
    }
    
    private void onAuthorizerResult(int resultCode, Intent data)
    {
        // Only an OK result clears the cache, so a cancelled switch keeps the current header.
        if (resultCode == RESULT_OK) {
            // Forces first authorizer reload
            authorizer = null;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshHeader();
                }
            });
        }
    }

    /**
     * Does nothing until an authorizer and the header view exist. The switch-account handler is
     * bound again on each refresh, so it captures the current authorizer's unit id.
     */
    private void refreshHeader()
    {
        // Updates the header
        final Condomino condomino = getAuthorizer();
        TextView city = findViewById(R.id.condominio_txt);
        if (condomino != null && city != null) {
            // A non-blank short name is shown as is. Otherwise the full name and street are
            // joined: with name "Solar" and street "Rua A", the text is "Solar - Rua A".
            city.setText(StringUtils.isBlank(condomino.getCondominioNomeReduzido()) ? condomino.getCondominioNome() + " - " + condomino.getLogradouro() : condomino.getCondominioNomeReduzido());
            TextView unitText = findViewById(R.id.unit_tower_txt);
            unitText.setText(getResources().getString(R.string.identificacao_unidade_ftm, condomino.getUnidadeIdentificacao(), condomino.getTorreNome()));
            TextView switchAccount = findViewById(R.id.switch_account_btn);
            switchAccount.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(HomeActivity.this, AutorizadoresListActivity.class);
                    intent.putExtra("unidadeKey", condomino.getUnidadeId());
                    switchAccountLauncher.launch(intent);
                }
            });
            // After the header, the badge and all three pages are refreshed so they match the
            // authorizer now in effect.
            updateBadge();
            myAccessFragment.refreshAccess();
            generalFragment.refreshOptions();
            guestsFragment.refreshInvites();
        }
    }
    
    /**
     * Tab index 1 is the invites tab, as set by the order of addFragment calls in onCreate. The
     * badge is hidden when the count is 0. Needs tabLayout, so it must run after onCreate.
     */
    public void updateBadge()
    {
        int count = getDataStore().countPendingAccessRequests();
        BadgeDrawable badge = tabLayout.getTabAt(1).getOrCreateBadge();
        badge.setNumber(count);
        badge.setVisible(count > 0);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_home);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        viewPager = findViewById(R.id.view_pager);
        
        tabLayout = findViewById(R.id.tab_layout);
        
        generalFragment = new OptionsFragment();
        myAccessFragment = new MyAccessFragment();
        guestsFragment = new InvitesFragment();
        
        // Bind the tabs to the ViewPager
        tabLayout.setupWithViewPager(viewPager);
        TabPagerAdapter viewPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), 0);
        // The order of these calls fixes the tab indices used below and by updateBadge.
        viewPagerAdapter.addFragment(myAccessFragment, "Meus acessos");
        viewPagerAdapter.addFragment(guestsFragment, "Convidados");
        viewPagerAdapter.addFragment(generalFragment, "Geral");
        viewPager.setAdapter(viewPagerAdapter);

        // Replaces the page titles from the adapter with shorter labels and adds icons.
        tabLayout.getTabAt(0).setIcon(R.drawable.myaccess_ico).setText("Acesso");
        tabLayout.getTabAt(1).setIcon(R.drawable.invites_ico).setText("Convites");
        tabLayout.getTabAt(2).setIcon(R.drawable.menu_ico).setText("Geral");
        
        View view = findViewById(R.id.switch_account_btn);
        // Attaches a visible badge with a fixed number to the switch-account button, anchored at
        // its bottom start.
        BadgeDrawable badge = BadgeDrawable.create(this);
        badge.setVisible(true);
        badge.setNumber(999);
        badge.setBadgeGravity(Gravity.START|Gravity.BOTTOM);
        BadgeUtils.attachBadgeDrawable(badge, view, null);
        
        // The launch intent is handled before the receivers are set up, on every creation of this
        // activity.
        handlePasswordIntent();
        setupReceivers();
    }
    
    /**
     * Shows the toasts for the invites sent by SMS from the tabs. The sent and delivered results
     * come from this app's own PendingIntents, so the receiver is not exported.
     */
    private void setupReceivers()
    {
        notificationReceiver = new SmsStatusReceiver();
        IntentFilter filter = new IntentFilter(SmsSender.sentAction);
        filter.addAction(SmsSender.deliveredAction);
        // The overload with an export flag exists from API 33; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notificationReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notificationReceiver, filter);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        // Pairs with the registration in onCreate. Unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();

        // Posting lets the refresh run after onResume returns, once the views are laid out.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run() { refreshHeader(); }
        });

        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                // Sync runs first and does not wait for the connection check below.
                syncData();
                int tries;
                // Waits up to ten seconds for a connection
                for (tries = 0; tries < 10; tries++) {
                    if (ConnectionChecker.isConnected(HomeActivity.this)) {
                        CondominoFirebaseMessagingService.verifyPlayServices(HomeActivity.this);
                        EKeyClientService.sendActivityLevel(HomeActivity.this, 0);
                        EKeyClientService.forwardIntent(HomeActivity.this, getIntent());
                        return;
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                // Reached only when no connection was seen or the wait was interrupted. The header
                // is refreshed again with whatever the sync stored.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run() { refreshHeader(); }
                });
            }
        };
        thread.setName("HOME-onResumo");
        thread.start();
    }
    
    /**
     * The invites' contact pick asks its permission and starts through this activity, so both
     * results are handed on to the invites page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        guestsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        guestsFragment.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onStop()
    {
        // Lowers the activity level that onResume set to 0 once connected.
        EKeyClientService.sendActivityLevel(this, -50);
        super.onStop();
    }
    
    /**
     * Keeps pages and titles in two parallel lists, so index i in one matches index i in the
     * other. addFragment does not notify the pager, so every page must be added before setAdapter.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter
    {
        
        private List<Fragment> fragments = new ArrayList<>();
        private List<String> titles = new ArrayList<>();
        
        @Override
        public int getCount()
        {
            return fragments.size();
        }
        
        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles.get(position);
        }
        
        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }
        
        public void addFragment(Fragment fragment, String title)
        {
            fragments.add(fragment);
            titles.add(title);
        }

        public TabPagerAdapter(FragmentManager fm, int behavior)
        {
            super(fm, behavior);
        }
    }
    
}
