/*
 * Exercises the Geral tab of the home against a StubServer with Robolectric. openGeneralTab
 * activates an account, waits for the home's first sync, marks the account active again and moves
 * the pager to page 2. Most tests then tap a button, read the started intent through open or next,
 * build that activity themselves, and check lists, dialogs, loaded web pages or what reached the
 * server through getRecords. Photos come from a camera activity registered in the package manager,
 * with JPEGs written to each capture's output URI. refreshInOneGo runs an AsyncTask on the calling
 * thread to check list counts mid-refresh.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.AppTestSupport.activate;
import static testing.AppTestSupport.resetStores;
import static testing.AppTestSupport.startServer;
import static testing.AppTestSupport.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.SafeBrowsingResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.DataSourceHolder;
import app.model.IdLabel;
import app.model.Incident;
import app.model.SyncItem;
import app.model.Vote;
import br.com.briverio.activities.EquipamentosCondominoActivity;
import br.com.briverio.activities.OcorrenciaActivity;
import br.com.briverio.activities.OcorrenciaEditarActivity;
import br.com.briverio.activities.OcorrenciasActivity;
import br.com.briverio.activities.ParkingStatusActivity;
import br.com.briverio.activities.SettingsActivity;
import br.com.briverio.activities.VotacaoItemActivity;
import br.com.briverio.activities.VotacoesCondominoActivity;
import br.com.briverio.activities.WebActivity;
import br.com.briverio.condomino.R;
import br.com.briverio.condomino.ui.HomeActivity;
import br.com.briverio.ekeyclient.EKeyClientService;
import org.robolectric.annotation.GraphicsMode;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import stubs.server.StubServer;
import ui.fragments.OccurrenceListFragment;

/**
 * The home's "Geral" tab against the server replacement: occurrences, votings, common areas,
 * parking, the web pages and the app settings.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsJobsTest {
    private Application app;
    private StubServer server;
    private AccessDataSource store;
    /**
     * Set only by openGeneralTab and kept for the helpers and for pause and resume; it stays null
     * in tests that build their own host.
     */
    private ActivityController<HomeActivity> home;

    /**
     * The home is not built here: each test chooses its account through openGeneralTab or builds
     * its own host.
     */
    @Before
    public void start() throws Exception {
        resetStores();
        app = RuntimeEnvironment.getApplication();
        server = startServer(app);
        store = DataSourceHolder.getInstance(app);
    }

    @After
    public void stop() {
        // Stops the server that start began for this test.
        server.stop();
    }

    @Test
    public void occurrencesListDetailAndANewOneWithAPhotoSent() throws Exception {
        openGeneralTab("5001", "4321");
        Activity list = open(R.id.occurrences_btn, OcorrenciasActivity.class);
        ListView rows = list.findViewById(R.id.itemList);
        // The server's list holds one occurrence once it has loaded.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        row(rows, 0).performClick();
        Activity detail = next(list, OcorrenciaActivity.class);
        assertEquals("Equipamento com defeito", text(detail, R.id.typeView));
        assertTrue(text(detail, R.id.responseView).startsWith("Lâmpada trocada."));

        // The editor starts a capture as soon as it opens, so the camera must already be
        // registered when the new button is tapped.
        installCamera();
        list.findViewById(R.id.newOccurrenceButton).performClick();
        Activity edit = next(list, OcorrenciaEditarActivity.class);
        shoot(edit, shadowOf(edit).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.occurrenceContentInput)).setText("Barulho após as 22h no 3º andar.");
        Spinner types = edit.findViewById(R.id.occurrenceTypeSpinner);
        // Selects the spinner item whose IdLabel id is 104; if none matches, the selection stays
        // unchanged.
        for (int i = 0; i < types.getCount(); i++) {
            if (((IdLabel) types.getItemAtPosition(i)).getId() == 104) types.setSelection(i);
        }
        edit.findViewById(R.id.saveButton).performClick();
        // Saving closes the editor at once; the new occurrence is then shown first in the list as
        // not processed.
        assertTrue(edit.isFinishing());
        waitFor(() -> rows.getAdapter().getCount() == 2);
        assertEquals("Não processada", ((TextView) row(rows, 0).findViewById(R.id.headerText)).getText().toString());

        // The upload is awaited after a pause and resume of the home: the server must hold the
        // record with exactly one attachment.
        home.pause().resume();
        waitFor(() -> sent("Barulho após as 22h no 3º andar.") != null
                && ((List<?>) sent("Barulho após as 22h no 3º andar.").get("anexos")).size() == 1);
        Map<String, Object> record = sent("Barulho após as 22h no 3º andar.");
        // The server record carries the description of type 104 and a JPEG mime type for the
        // photo.
        assertEquals("Som alto/Barulho", record.get("tipo_ocorrencia_descricao"));
        assertEquals("image/jpeg", ((Map<?, ?>) ((List<?>) record.get("anexos")).get(0)).get("tipo_mime"));
    }

    @Test
    public void occurrencesRefreshWhileShownRowsShowTheirOwnPhotosAndPhotosOutliveARecreation() throws Exception {
        openGeneralTab("5001", "4321");
        Activity list = open(R.id.occurrences_btn, OcorrenciasActivity.class);
        ListView rows = list.findViewById(R.id.itemList);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        File photo = new File(app.getFilesDir(), "portao.jpg");
        // An 8x8 JPEG on disk serves as the existing file for the first item.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Condomino account = store.findFirstAccess();
        Incident incident = incident(account, "oco00002-0000-4000-8000-000000000002", "N");
        // Adds two items: one naming the file and dated a minute earlier, and one with no name
        // dated now. The detail screen is expected to list the named, older one first.
        for (String path : new String[] {photo.getPath(), null}) {
            SyncItem image = new SyncItem(incident.getUuid());
            image.setName(path);
            image.setCreatedDate(new Date(System.currentTimeMillis() - (path != null ? 60000 : 0)));
            incident.getItems().add(image);
        }
        store.save(incident);
        // Reloads while the list is shown, with the worker finishing before the result is handled.
        refreshInOneGo(list.findViewById(R.id.lastUpdateText), rows);
        waitFor(() -> rows.getAdapter().getCount() == 2);

        row(rows, 0).performClick();
        ListView photos = next(list, OcorrenciaActivity.class).findViewById(R.id.listView);
        View shown = row(photos, 0);
        assertTrue(((ImageView) shown.findViewById(R.id.photoImage)).getDrawable() != null);
        // Row 1 reuses row 0's view as its convertView, so the adapter must clear the photo and
        // the click listener for the item without a file.
        ImageView missing = photos.getAdapter().getView(1, shown, photos).findViewById(R.id.photoImage);
        assertEquals(null, missing.getDrawable());
        assertFalse(missing.hasOnClickListeners());

        installCamera();
        list.findViewById(R.id.newOccurrenceButton).performClick();
        // Built through its controller so that it can be recreated below.
        ActivityController<OcorrenciaEditarActivity> edit = Robolectric.buildActivity(OcorrenciaEditarActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        shoot(edit.get(), shadowOf(edit.get()).getNextStartedActivity());
        // A second capture is started but answered only after recreate; the first photo and the
        // pending capture's output must both survive, giving 2 cells.
        edit.get().findViewById(R.id.takePhotoButton).performClick();
        Intent second = shadowOf(edit.get()).getNextStartedActivity();
        edit.recreate();
        shoot(edit.get(), second);
        assertEquals(2, ((GridView) edit.get().findViewById(R.id.itemList)).getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewOccurrencesPhotoLeftEmptyByTheCameraShowsAnEmptyCell() throws Exception {
        openGeneralTab("5001", "4321");
        Activity list = open(R.id.occurrences_btn, OcorrenciasActivity.class);
        installCamera();
        list.findViewById(R.id.newOccurrenceButton).performClick();
        Activity edit = next(list, OcorrenciaEditarActivity.class);
        Intent capture = shadowOf(edit).getNextStartedActivity();
        // The capture's output is created but left empty, like a camera that writes nothing.
        app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).close();
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);
        GridView photos = edit.findViewById(R.id.itemList);
        assertEquals(1, photos.getAdapter().getCount());
        // The cell still exists, but its drawable holds no bitmap; the adapter returns the
        // ImageView itself as the cell.
        assertNull(((BitmapDrawable) ((ImageView) photos.getAdapter().getView(0, null, photos)).getDrawable()).getBitmap());
    }

    @Test
    public void theOccurrencesPageTakesAChangeWhileItsViewIsGone() throws Exception {
        Condomino account = activate(app, "5001", "4321");
        // A bare FragmentActivity hosts the page outside the home's pager.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OccurrenceListFragment page = new OccurrenceListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Left in its pager, then scrolled far off: paused, and its view destroyed while it stays attached.
        page.onPauseFragment(host);
        // Detaching destroys the page's view while the fragment stays added.
        host.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        Incident incident = incident(account, "oco-nova-1", "Aberta");
        store.save(incident);
        // The incident is saved while no view exists, and idling delivers whatever the save posts.
        shadowOf(Looper.getMainLooper()).idle();
        host.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        // Reattaching builds a new view, which must already list the incident saved while it was
        // gone.
        assertEquals(1, ((ListView) page.getView().findViewById(R.id.itens_lst)).getAdapter().getCount());
        // Its view destroyed and made again without a pause in between: the new list is filled too.
        host.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        assertNotNull(((ListView) page.getView().findViewById(R.id.itens_lst)).getAdapter());
    }

    @Test
    public void votesOnAnItemSignedWithTheResidentsCertificate() throws Exception {
        File certificates = new File(app.getFilesDir(), "certificados");
        certificates.mkdirs();
        // keytool from the running JDK writes an RSA PKCS12 keystore into files/certificados,
        // using the same string for the file name, the store password and the key password.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "voto", "-dname", "CN=Ana Souza Lima", "-storetype", "PKCS12",
                "-keystore", new File(certificates, "12345678909.p12").getPath(),
                "-storepass", "12345678909", "-keypass", "12345678909").inheritIO().start();
        // Exit code 0 means the keystore was written.
        assertEquals(0, keytool.waitFor());
        openGeneralTab("5001", "4321");
        Activity votings = open(R.id.pools_btn, VotacoesCondominoActivity.class);
        ListView list = votings.findViewById(R.id.list);
        // Waits for both the list row and the stored voting item, since the item's screen works
        // from the store.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && store.findVotingItem("vitem001-0000-4000-8000-000000000001") != null);
        row(list, 0).performClick();
        Activity voting = next(votings, VotacaoItemActivity.class);
        ListView items = voting.findViewById(R.id.list);
        View item = row(items, 1);
        assertEquals("Aprovação das contas de 2023", ((TextView) item.findViewById(R.id.item_title)).getText().toString());

        // Tapping the item's body opens its chat page, whose URL names both the voting and the
        // item.
        item.findViewById(R.id.item_body).performClick();
        Intent page = shadowOf(voting).getNextStartedActivity();
        assertTrue(page.getStringExtra("url").endsWith("/votacao/vot00001-0000-4000-8000-000000000001/item/vitem001-0000-4000-8000-000000000001/chat"));
        item.findViewById(R.id.response_container).performClick();
        // Choosing the first answer sends the vote, and the server must receive Sim with signed
        // XML that contains a SignatureValue element.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> !server.getRecords("votos").isEmpty());
        Map<String, Object> vote = server.getRecords("votos").get(0);
        assertEquals("Sim", vote.get("resposta"));
        assertTrue(String.valueOf(vote.get("xml_assinado")).contains("SignatureValue"));
        // The stored item takes the same answer after the send.
        waitFor(() -> "Sim".equals(store.findVotingItem("vitem001-0000-4000-8000-000000000001").getResponse()));
    }

    @Test
    public void votingsRefreshWhileShown() throws Exception {
        openGeneralTab("5001", "4321");
        Activity votings = open(R.id.pools_btn, VotacoesCondominoActivity.class);
        ListView list = votings.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // A second voting is saved straight into the store, with its summary set to the account's
        // uuid and a closing time 86400000 ms, one day, ahead.
        Vote vote = new Vote(store.findFirstAccess().getCondominioId(), "vot00002-0000-4000-8000-000000000002");
        vote.setSummary(store.findFirstAccess().getUuid());
        vote.setTitle("Reforma da piscina");
        vote.setNumber("2");
        vote.setOpenedAt(new Date());
        vote.setClosedAt(new Date(System.currentTimeMillis() + 86400000L));
        store.save(vote);
        // The refresh must show the new voting next to the server's one.
        refreshInOneGo(votings.findViewById(R.id.last_update), list);
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void commonAreasShowTheirLevelsDetailsAndTheSchedulePage() throws Exception {
        openGeneralTab("5001", "4321");
        // A long press, unlike the plain tap that opens the reservations page, opens the list of
        // common areas.
        home.get().findViewById(R.id.appointments_btn).performLongClick();
        Activity areas = next(home.get(), EquipamentosCondominoActivity.class);
        ListView list = areas.findViewById(R.id.resourceList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View party = row(list, 1);
        assertEquals("Salão de Festas", ((TextView) party.findViewById(R.id.resourceNameText)).getText().toString());
        ImageView level = party.findViewById(R.id.availabilityImage);
        // The level icon is identified by the resource id it was created from.
        assertEquals(R.drawable.availabilityHigh, shadowOf(level.getDrawable()).getCreatedFromResId());
        party.performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(text(details.findViewById(R.id.reservationInstructionsText)).contains("(Limite de 6 por ano)"));
        details.findViewById(R.id.payButton).performClick();
        Intent page = shadowOf(areas).getNextStartedActivity();
        // The schedule page URL is built from the account's uuid and the chosen resource's uuid.
        assertEquals(server.getUrl() + "/api/v1/client/condomino/aut00001-0000-4000-8000-000000000001/resource/rec00001-0000-4000-8000-000000000001/schedule",
                page.getStringExtra("url"));
    }

    @Test
    public void parkingListsTheSpotsAndRefreshes() throws Exception {
        openGeneralTab("5001", "4321");
        Activity parking = open(R.id.parking_btn, ParkingStatusActivity.class);
        ListView list = parking.findViewById(R.id.lstVagas);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The dialog shown during the first load must be closed once the rows are listed.
        Dialog first = ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        // Tapping the status label reloads with a new dialog, which must close when done while the
        // count stays 2.
        parking.findViewById(R.id.lbl_status).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second != first);
        waitFor(() -> !second.isShowing());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void webPagesLoadTheirUrlsWithTheAccountsHeaders() throws Exception {
        openGeneralTab("5002", "8765");
        View admin = home.get().findViewById(R.id.admin_btn);
        // With this account the admin button is shown.
        assertEquals(View.VISIBLE, admin.getVisibility());
        String base = server.getUrl();
        assertPage(R.id.appointments_btn, base + "/api/v1/client/condomino/reservas");
        assertPage(R.id.finances_btn, base + "/api/v1/client/condomino/financeiro");
        assertPage(R.id.admin_btn, base + "/auth/mobile-login");
        home.get().findViewById(R.id.settings_btn).performClick();
        // Item 3 of the settings menu opens a web page that is checked like the buttons above.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertLoaded(base + "/api/v1/settings");
    }

    @Test
    public void webPagesKeepTheSafeBrowsingWarningAndShareNoLocation() throws Exception {
        openGeneralTab("5001", "4321");
        home.get().findViewById(R.id.finances_btn).performClick();
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        WebView web = Robolectric.buildActivity(WebActivity.class, open).setup().get().findViewById(R.id.web_view);
        List<String> answers = new ArrayList<>();
        // A phishing hit must make the client ask the WebView to show its own warning, not proceed
        // and not go back.
        shadowOf(web).getWebViewClient().onSafeBrowsingHit(web, null, WebViewClient.SAFE_BROWSING_THREAT_PHISHING,
                new SafeBrowsingResponse() {
                    public void showInterstitial(boolean allowReporting) { answers.add("aviso"); }
                    public void proceed(boolean report) { answers.add("segue"); }
                    public void backToSafety(boolean report) { answers.add("volta"); }
                });
        // Geolocation prompts must be answered with allow set to false.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://mapas.example",
                (origin, allow, retain) -> answers.add(origin + " " + allow));
        assertEquals(List.of("aviso", "https://mapas.example false"), answers);
    }

    @Test
    public void appSettingsAreStoredAndHandedToTheEKeyService() throws Exception {
        openGeneralTab("5001", "4321");
        home.get().findViewById(R.id.settings_btn).performClick();
        // Item 2 of the settings menu starts SettingsActivity.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, open).setup();
        ListView prefs = settings.get().getListView();
        // Clicking the first preference must turn pref_panico_ativo on.
        shadowOf(prefs).performItemClick(0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_panico_ativo", false));
        // Earlier starts are cleared so that the next started service is the one sent on pause.
        shadowOf(app).clearStartedServices();
        // Pausing the settings screen sends EKeyClientService an intent with settings_updated set.
        settings.pause();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(EKeyClientService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("settings_updated", false));
    }

    /** Activates the account, opens the home, waits for its sync and sets the account active, then shows "Geral". */
    private void openGeneralTab(String protocol, String pin) throws Exception {
        Condomino account = activate(app, protocol, pin);
        // Saved as active before the home starts.
        account.setActive(true);
        store.save(account);
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The sync counts as finished only when it has both set the account inactive and stored
        // the gate, so both are checked together.
        waitFor(() -> !store.findFirstAccess().isActive() && store.findGateByUuid("equip001-0000-4000-8000-000000000001") != null);
        account = store.findFirstAccess();
        account.setActive(true);
        // Reloaded and saved as active again after the sync, so the Geral buttons act for an
        // active account.
        store.save(account);
        ((ViewPager) home.get().findViewById(R.id.view_pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPage(int button, String url) throws Exception {
        home.get().findViewById(button).performClick();
        assertLoaded(url);
    }

    private void assertLoaded(String url) throws Exception {
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        // Builds whichever activity the intent names, by class name, so pages started by different
        // buttons share one check.
        Activity page = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        Condomino account = store.findFirstAccess();
        assertEquals(account.getUuid(), headers.get("uid"));
        assertEquals(account.getGeneratedKey(), headers.get("upass"));
    }

    private Activity open(int button, Class<? extends Activity> screen) {
        home.get().findViewById(button).performClick();
        return next(home.get(), screen);
    }

    /** The camera writes a photo where the capture asks and returns to the screen. */
    /** A camera app that answers the capture intent, with the permission granted. */
    private void installCamera() {
        // Grants the permission and registers an activity for ACTION_IMAGE_CAPTURE with the
        // DEFAULT category, so the capture intent resolves to it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
    }

    /** An occurrence of the account's own, dated now, not yet saved. */
    private Incident incident(Condomino account, String uuid, String status) {
        // Both the type and the complainant are set to the account's person id; callers add photos
        // and save it.
        Incident incident = new Incident(store, account.getCondominioId(), uuid);
        incident.setType(account.getPessoaId());
        incident.setComplainantId(account.getPessoaId());
        incident.setContent("Portão da garagem não fecha.");
        incident.setStatus(status);
        incident.setOccurrenceDate(new Date());
        incident.setEndDate(new Date());
        return incident;
    }

    /**
     * Taps the refresh label with the refresh's worker ending before the screen handles its result:
     * the list view's count (the rows it was told of) must still be its adapter's.
     */
    private static void refreshInOneGo(View label, ListView rows) {
        // Running tasks on the calling thread lets the background work finish inside performClick,
        // before the posted result is handled; the executor is reset right after. A list count
        // that differs from the adapter's means the adapter changed without telling the list.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        label.performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(rows.getCount(), rows.getAdapter().getCount());
    }

    private void shoot(Activity screen, Intent capture) throws Exception {
        // Writes an 8x8 JPEG to the URI in the capture's EXTRA_OUTPUT, then answers RESULT_OK with
        // no data, as a camera that saves to the given URI does.
        try (OutputStream photo = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        }
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /**
     * Fails unless the last started activity is the expected class; otherwise creates, starts and
     * resumes it from that intent.
     */
    private static Activity next(Activity from, Class<? extends Activity> screen) {
        Intent open = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(screen, open).setup().get();
    }

    /**
     * Returns the first ocorrencias record whose conteudo matches, or null while none has arrived
     * yet.
     */
    private Map<String, Object> sent(String content) {
        for (Map<String, Object> record : server.getRecords("ocorrencias")) {
            if (content.equals(record.get("conteudo"))) return record;
        }
        return null;
    }

    /**
     * Builds a fresh row view with no convertView, so no recycled state is involved.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
