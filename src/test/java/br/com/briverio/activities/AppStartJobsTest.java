/*
 * Walks through the app's start screens under Robolectric. Each test builds an activity, drives
 * its views, and checks the started intents, dialogs, toasts, stored accounts and records the
 * server replacement received. Setup resets the stores and starts the server before every test,
 * and teardown stops it; accounts are activated only in tests that need one. Helpers fill the
 * activation screen, set and read text, join the names a list shows and check the protocol
 * refusals that two tests share for different buttons. Background work is awaited with waitFor,
 * and timed main-looper work is stepped with idle calls.
 */
package br.com.briverio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.AppTestSupport.activate;
import static testing.AppTestSupport.resetStores;
import static testing.AppTestSupport.startServer;
import static testing.AppTestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Date;

import activation.ActivationCodes;
import app.fragments.InvitesFragment;
import app.fragments.MyAccessFragment;
import app.fragments.OptionsFragment;
import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.DataSourceHolder;
import app.model.Incident;
import br.com.briverio.condomino.R;
import br.com.briverio.condomino.ui.HomeActivity;
import br.com.briverio.custom.AIEditText;
import br.com.briverio.scanner.ScannerActivity;
import capture.BaseScannerActivity;
import ekey.api.RemoteServices;
import stubs.server.StubServer;

/**
 * The app's start, as its users go through it, against the server replacement: splash routing,
 * first access, activation online and by QR, the home screen and the account switch.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartJobsTest {
    private Application app;
    private StubServer server;
    private AccessDataSource store;

    @Before
    public void start() throws Exception {
        // Stores are reset before each test, so a test that expects no stored account finds none.
        resetStores();
        app = RuntimeEnvironment.getApplication();
        server = startServer(app);
        store = DataSourceHolder.getInstance(app);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void splashWaitsASecondAndRoutesByTheStoredAccount() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 900 ms is short of the splash delay, so nothing has started; 100 ms more reaches one
        // second and the next screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // With no account stored, the splash routes to first access and finishes itself.
        assertEquals(FirstAccessActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // After one activation the same splash routes to home instead.
        activate(app, "5001", "4321");
        // A pending receipt in the update queue: the sync that the splash starts sends it.
        store.enqueueUpdate("gcm_received_confirm", "m-77");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The update queue emptying shows the sync ran; the receipt then sits first among the
        // server's "recebimentos".
        waitFor(() -> store.loadPendingItems(5).isEmpty());
        assertEquals("m-77", server.getRecords("recebimentos").get(0).get("mid"));
    }

    @Test
    public void firstAccessShowsTheVersionAndOpensActivationAndRegistration() throws Exception {
        Activity first = Robolectric.buildActivity(FirstAccessActivity.class).setup().get();
        // The shown version is compared with the package's own versionName, not a fixed string.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(version, text(first, R.id.versao_txt));
        // The registration label opens a VIEW intent for the server's public registration path.
        first.findViewById(R.id.criar_cadastro_lbl).performClick();
        Intent page = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(server.getUrl() + "/publico/cadastro"), page.getData());
        // Starting opens activation and finishes first access.
        first.findViewById(R.id.btnComecar).performClick();
        assertEquals(AtivarContaActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
    }

    @Test
    public void activatesOnlineShowsTheFormAndStoresTheAccount() throws Exception {
        // activationScreen fills protocol and PIN; the online button asks the server and shows the
        // filled form once it answers.
        Activity screen = activationScreen("1234-5001", "4321");
        screen.findViewById(R.id.btn_activate_online).performClick();
        waitFor(() -> screen.findViewById(R.id.autorizador_form).getVisibility() == View.VISIBLE);
        assertEquals("Ana Souza Lima", text(screen, R.id.edit_nome_completo));
        assertEquals("Torre A", text(screen, R.id.edit_nome_predio_torre));
        assertEquals("Apto 101", text(screen, R.id.edit_numero_apartamento_config));
        // Showing the form stores nothing; the account is saved only on confirm.
        assertNull(store.findFirstAccess());

        // A protocol cleared or cut short after the form showed is refused as the online button does.
        assertBadProtocolsRefused(screen, R.id.btnConfirm);
        // With the full protocol back, confirming stores the account in the background and opens
        // home.
        setText(screen, R.id.edit_protocol_number, "1234-5001");
        screen.findViewById(R.id.btnConfirm).performClick();
        waitFor(screen::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Condomino stored = store.findFirstAccess();
        assertEquals("aut00001-0000-4000-8000-000000000001", stored.getUuid());
        // An account stored through activation is not active.
        assertFalse(stored.isActive());
    }

    @Test
    public void aWrongPinShowsTheServersErrorAndABadProtocolTheScreensMessage() throws Exception {
        // PIN 0000 is refused: the toast carries the server's message, and the form stays hidden.
        Activity screen = activationScreen("1234-5001", "0000");
        screen.findViewById(R.id.btn_activate_online).performClick();
        waitFor(() -> "PIN inválido.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.autorizador_form).getVisibility());

        // The same protocol checks apply to the online button, and after all three refusals
        // nothing is stored.
        assertBadProtocolsRefused(screen, R.id.btn_activate_online);
        assertNull(store.findFirstAccess());
    }

    @Test
    public void activatesOfflineFromAScannedCode() throws Exception {
        // ActivationCodes.build packs the account data with the protocol and PIN into a scannable
        // code for this screen's values.
        String code = ActivationCodes.build("cc=1234&ac=5001&au=aut00001-0000-4000-8000-000000000001&an=Ana%20Souza%20Lima"
                + "&tn=Torre%20A&ui=Apto%20101&agk=JBSWY3DPEHPK3PXP", "P", "1234-5001", "4321");
        Activity screen = activationScreen("1234-5001", "4321");
        screen.findViewById(R.id.btnReadQrCode).performClick();
        // The scan intent asks for the "activate" format.
        Intent scan = shadowOf(screen).getNextStartedActivity();
        assertEquals("activate", scan.getStringExtra("format"));
        // create() alone is enough; handleDecode belongs to the base scanner class and is called
        // through reflection with a QR result holding the code.
        Activity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).create().get();
        Method decode = BaseScannerActivity.class.getDeclaredMethod("handleDecode", Result.class);
        decode.setAccessible(true);
        assertTrue((Boolean) decode.invoke(scanner, new Result(code, null, null, BarcodeFormat.QR_CODE)));
        // The scanner's result is fed back to the activation screen as if returned, which fills
        // the form.
        shadowOf(screen).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("Ana Souza Lima", text(screen, R.id.edit_nome_completo));

        // No waitFor here: the scanned path starts home and stores the account before the click
        // returns.
        screen.findViewById(R.id.btnConfirm).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("aut00001-0000-4000-8000-000000000001", store.findFirstAccess().getUuid());
    }

    @Test
    public void theConfigurationScreenStoresTheNameUnitAndKey() throws Exception {
        activate(app, "5001", "4321");
        // The configuration screen saves the entered name, unit and key on save and finishes.
        Activity screen = Robolectric.buildActivity(ConfigureActivity.class).setup().get();
        setText(screen, R.id.edit_nome_completo, "Ana Lima");
        setText(screen, R.id.edit_numero_apartamento_config, "Apto 102");
        setText(screen, R.id.edit_secret_key, "KRSXG5CTMVRXEZLU");
        screen.findViewById(R.id.btnSave).performClick();
        assertTrue(screen.isFinishing());
        Condomino stored = store.findFirstAccess();
        assertEquals("Ana Lima", stored.getNome());
        assertEquals("Apto 102", stored.getUnidadeIdentificacao());
        assertEquals("KRSXG5CTMVRXEZLU", stored.getGenerationKey());
    }

    @Test
    public void homeShowsTabsHeaderBadgeAndSyncsOnResume() throws Exception {
        Condomino account = activate(app, "5001", "4321");
        // Renaming the account and saving a new local incident give the home's resume sync
        // something to restore and something to send.
        account.setNome("Nome antigo");
        store.save(account);
        Incident incident = new Incident(store, account.getCondominioId(), "oco-nova-1");
        incident.setType(account.getPessoaId());
        incident.setComplainantId(account.getPessoaId());
        incident.setContent("Portão da garagem não fecha.");
        incident.setStatus("Aberta");
        incident.setPriority(2);
        incident.setEndDate(new Date());
        incident.setOccurrenceDate(new Date());
        store.save(incident);
        // syncRequests fetches the pending requests; one is expected, and it becomes the invites
        // tab's badge number.
        new RemoteServices(app).syncRequests();
        waitFor(() -> store.countPendingAccessRequests() == 1);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // On resume the home's sync restores the name, fetches a gate and uploads the new
        // incident.
        waitFor(() -> "Ana Souza Lima".equals(store.findFirstAccess().getNome())
                && store.findGateByUuid("equip001-0000-4000-8000-000000000001") != null
                && server.getRecords("ocorrencias").stream().anyMatch(o -> "oco-nova-1".equals(o.get("ocorrencia_id"))));
        ViewPager pager = home.findViewById(R.id.view_pager);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        assertTrue(pages.getItem(0) instanceof MyAccessFragment);
        assertTrue(pages.getItem(1) instanceof InvitesFragment);
        assertTrue(pages.getItem(2) instanceof OptionsFragment);
        // The options page has a view only after it is selected and the main looper idles.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(pages.getItem(2).getView());
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(1, tabs.getTabAt(1).getBadge().getNumber());
        assertTrue(tabs.getTabAt(1).getBadge().isVisible());
        assertEquals("Condomínio Residencial Jardim das Flores - Rua das Acácias, 100", text(home, R.id.condominio_txt));
        assertEquals("Unidade Apto 101 - Torre A", text(home, R.id.unit_tower_txt));
        // The daily password text reads inactive, since the activated account was never set
        // active.
        assertEquals(app.getString(R.string.autorizador_inativo), text(home, R.id.daily_password_txt));
    }

    @Test
    public void switchesTheAccountFromTheHomeAndReloadsTheListAfterASync() throws Exception {
        activate(app, "5001", "4321");
        activate(app, "5002", "8765");
        // Whichever account the store holds first, the other one is picked as the switch target.
        Condomino other = store.findAccessByUuid(store.findFirstAccess().getUuid().startsWith("aut00002")
                ? "aut00001-0000-4000-8000-000000000001" : "aut00002-0000-4000-8000-000000000002");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.switch_account_btn).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(AutorizadoresListActivity.class, open).setup().get();
        ListView rows = list.findViewById(R.id.listAutorizadores);
        // Only two accounts exist, so if row 0 is not the target, row 1 is.
        int position = ((Condomino) rows.getAdapter().getItem(0)).getUuid().equals(other.getUuid()) ? 0 : 1;
        // The item click makes the chosen account the store's first access and finishes the list.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getAdapter().getItemId(position));
        assertTrue(list.isFinishing());
        assertEquals(other.getUuid(), store.findFirstAccess().getUuid());
        // Feeding the list's result back to home makes it redraw the unit header from the new
        // account.
        shadowOf(home).receiveResult(open, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unidade " + other.getUnidadeIdentificacao() + " - " + other.getTorreNome(), text(home, R.id.unit_tower_txt));

        // After a local rename, the list's icon refreshes from the server; the wait ends when both
        // accounts show and the old name is gone.
        other.setNome("Nome antigo");
        store.save(other);
        Activity again = Robolectric.buildActivity(AutorizadoresListActivity.class).setup().get();
        ListView shown = again.findViewById(R.id.listAutorizadores);
        again.findViewById(R.id.autorizadores_ico).performClick();
        waitFor(() -> shown.getAdapter().getCount() == 2 && !names(shown).contains("Nome antigo"));
    }

    private static Activity activationScreen(String protocol, String pin) {
        Activity screen = Robolectric.buildActivity(AtivarContaActivity.class).setup().get();
        setText(screen, R.id.edit_protocol_number, protocol);
        setText(screen, R.id.edit_protocol_pin, pin);
        return screen;
    }

    private static void setText(Activity activity, int id, String text) {
        ((AIEditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String names(ListView list) {
        // Each name is followed by '|', so contains can test for one whole name.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((Condomino) list.getAdapter().getItem(i)).getNome()).append('|');
        }
        return names.toString();
    }

    /** A cleared protocol and one without its dash are each refused with the screen's message. */
    private static void assertBadProtocolsRefused(Activity screen, int button) {
        // A cleared protocol and one cut to four digits each give a different dialog message.
        setText(screen, R.id.edit_protocol_number, "");
        screen.findViewById(button).performClick();
        assertEquals("Informe o protocolo conforme fornecido pela administração.", latestDialogMessage());
        setText(screen, R.id.edit_protocol_number, "1234");
        screen.findViewById(button).performClick();
        assertTrue(latestDialogMessage().startsWith("O protocolo de ativação através da Internet deve ser informado exatamente"));
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when no alert dialog has been shown yet.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
