/*
 * Drives the app's push handling and visitor-access screens end to end under Robolectric. Each
 * test feeds key-value data into the messaging service through push, then checks what follows:
 * started activities, posted notifications, store records and records the server replacement
 * received. Setup runs before every test and resets the stores, starts the server, activates two
 * accounts and creates the single messaging service; teardown stops the server. The posted helper
 * finds a notification by an extra in its tap intent, so tests can tell several notifications
 * apart. Much of the work runs in the background, so results are awaited with waitFor rather than
 * asserted at once.
 */
package br.com.briverio.activities;

import static org.junit.Assert.assertEquals;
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
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.DataSourceHolder;
import app.model.GuestPass;
import br.com.briverio.condomino.R;
import br.com.briverio.condomino.RingtonePlayingService;
import br.com.briverio.condomino.fcm.CondominoFirebaseMessagingService;
import br.com.briverio.condomino.ui.HomeActivity;
import stubs.server.StubServer;

/**
 * Visitor access requests, push messages and messages, as their users meet them, against the
 * server replacement with two accounts (unit 0101 and, stored last, unit 0202).
 */
@RunWith(RobolectricTestRunner.class)
public class AccessRequestAndPushJobsTest {
    /**
     * Identifiers used both in pushed data and in later store or server lookups, so a push and its
     * check refer to the same record.
     */
    private static final String ANA = "aut00001-0000-4000-8000-000000000001";
    private static final String UNIT_0101 = "unid0101-0000-4000-8000-000000000101";
    private static final String REQUEST = "sol00001-0000-4000-8000-000000000001";
    private static final String MESSAGE = "msg00001-0000-4000-8000-000000000001";
    private static final String OCCURRENCE = "oco00001-0000-4000-8000-000000000001";
    private Application app;
    /**
     * Reassigned when a test restarts the server, so stop() always stops whichever instance is
     * current.
     */
    private StubServer server;
    private AccessDataSource store;
    private CondominoFirebaseMessagingService fcm;

    @Before
    public void start() throws Exception {
        // Stores are reset first, so no account or record from an earlier test remains when the
        // accounts below are activated.
        resetStores();
        app = RuntimeEnvironment.getApplication();
        server = startServer(app);
        store = DataSourceHolder.getInstance(app);
        // The order of these two activations decides which account the store holds first, and the
        // key test depends on that.
        activate(app, "5001", "4321");
        activate(app, "5002", "8765");
        // The one service instance every push in the class is delivered to.
        fcm = Robolectric.setupService(CondominoFirebaseMessagingService.class);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aRequestRingsAndPermitirSendsAKeyOfTheRequestsAccount() throws Exception {
        // A waiting request starts the ringing screen, not the answer screen, as the first check
        // shows.
        Intent ring = pushRequest();
        assertEquals(RingtoneActivity.class.getName(), ring.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views are filled
        // from the intent before they are read.
        Activity ringing = Robolectric.buildActivity(RingtoneActivity.class, ring).setup().get();
        assertEquals("Carlos Entregador", text(ringing, R.id.guestNameTxt));
        assertEquals("Apto 101", text(ringing, R.id.guestUnityTxt));
        // The button starts the answer screen; its intent is taken from the ringing activity's
        // shadow and used to build that screen.
        ringing.findViewById(R.id.btn_exibir_notification).performClick();
        Activity answer = Robolectric.buildActivity(PasswordRequestResponseActivity.class,
                shadowOf(ringing).getNextStartedActivity()).setup().get();
        // The pushed data had no plate, so seeing one shows the answer screen loaded the full
        // request from the server.
        assertEquals("ABC1D23", text(answer, R.id.guest_vehicle_plate_edt));

        // Allowing sends the answer in the background and finishes the screen; waitFor polls until
        // it is finishing.
        answer.findViewById(R.id.allow_btn).performClick();
        waitFor(answer::isFinishing);
        // The first record under "solicitacoes" is the answer; its "senha" value is the password
        // used to find the key issued for it.
        Map<String, Object> sent = server.getRecords("solicitacoes").get(0);
        assertEquals("AUTORIZADA", sent.get("situacao"));
        // The first stored access is unit 0202's: the key must still be unit 0101's.
        GuestPass key = (GuestPass) store.loadIssuedKeys(new Date(), (String) sent.get("senha")).get(0);
        assertEquals(UNIT_0101, key.getUnitId());
        assertEquals("Carlos Entregador", key.getGuestName());
    }

    @Test
    public void aSecondRequestsRingStopsWithTheService() {
        // Each media player created is kept through its shadow, so the count of those really
        // playing can be checked after each step.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Registering media info for the default ringtone URI lets the shadow players accept it as
        // a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo());
        // Two start commands, with start ids 1 and 2, stand for a second request arriving while
        // the first still rings.
        ServiceController<RingtonePlayingService> ring = Robolectric.buildService(RingtonePlayingService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        // Exactly one player is playing after both starts, so the second start does not add a
        // second ring.
        assertEquals(1, players.stream().filter(ShadowMediaPlayer::isReallyPlaying).count());
        // Destroying the service must stop that player, leaving none playing.
        ring.destroy();
        assertEquals(0, players.stream().filter(ShadowMediaPlayer::isReallyPlaying).count());
    }

    @Test
    public void theRequestNotificationOpensTheAnswerWhereRecusarSendsNegada() throws Exception {
        // The ringing screen this starts is ignored; the test instead taps the request's
        // notification, found by the request id in its tap intent.
        pushRequest();
        posted("solicitacao_acesso_id", REQUEST).contentIntent.send();
        // The tap starts the home screen, which in turn starts the answer screen for that request.
        Intent tap = shadowOf(app).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(PasswordRequestResponseActivity.class.getName(), open.getComponent().getClassName());
        Activity answer = Robolectric.buildActivity(PasswordRequestResponseActivity.class, open).setup().get();
        assertEquals("Carlos Entregador", text(answer, R.id.guest_name_edt));

        // Rejecting sends "NEGADA" as the request's state, and the screen finishes once it is
        // sent.
        answer.findViewById(R.id.reject_btn).performClick();
        waitFor(answer::isFinishing);
        assertEquals("NEGADA", server.getRecords("solicitacoes").get(0).get("situacao"));
    }

    @Test
    public void theAnswerScreenFetchesARequestNotStoredAndItsPhotoFromItsAccountsServer() throws Exception {
        // Only the request id is passed and nothing is stored for it, so the screen must fetch the
        // request; waitFor waits for the name to show.
        Intent open = new Intent(app, PasswordRequestResponseActivity.class).putExtra("password_request_id", REQUEST);
        Activity answer = Robolectric.buildActivity(PasswordRequestResponseActivity.class, open).setup().get();
        waitFor(() -> "Carlos Entregador".equals(text(answer, R.id.guest_name_edt)));
        // The photo path comes from the request the fetch stored; waitFor then waits for the photo
        // download.
        File photo = new File(store.findAccessRequestByUuid(REQUEST).getPicturePath(answer, 1));
        waitFor(photo::exists);

        // The app-wide address leads nowhere now; unit 0101's account keeps its own server.
        assertTrue(photo.delete());
        // Binding port 0 and closing the socket gives a local port with nothing listening, so the
        // URL written below cannot connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // commit() writes the preference before returning, so the second screen already reads the
        // dead address.
        app.getSharedPreferences("SERVIDOR", 0).edit().putString("url", "http://127.0.0.1:" + closed.getLocalPort()).commit();
        Activity again = Robolectric.buildActivity(PasswordRequestResponseActivity.class, open).setup().get();
        // The spinner turning GONE marks the end of loading; only then is the photo's return
        // checked.
        waitFor(() -> again.findViewById(R.id.loading_spn).getVisibility() == View.GONE);
        assertTrue(photo.exists());
    }

    @Test
    public void eachPushTypePostsStoresAndSends() throws Exception {
        // Two wrong passwords share one notification; its tap carries the second.
        push("messageType", "pe", "wrongPassword", "111111");
        push("messageType", "pe", "wrongPassword", "222222");
        // The one notification whose tap carries the second password; its title shows it replaced
        // the first.
        Notification wrong = posted("password", "222222");
        assertEquals("Senha incorreta: 222222", wrong.extras.getString(Notification.EXTRA_TITLE));
        wrong.contentIntent.send();
        assertEquals("222222", shadowOf(app).getNextStartedActivity().getStringExtra("password"));

        // A daily key issued now for the first account; its shown password is the one the "pu"
        // push reports as used.
        GuestPass today = store.issueDailyKey(store.findAccessByUuid(ANA), new Date());
        push("messageType", "pu", "id", "pu-1", "unidade_id", UNIT_0101, "guestName", "Carlos", "guestPhone", "11966665555",
                "password", today.getDisplayPassword(false), "status", "Utilizada", "passType", "N");
        assertNotNull(posted("senha_uuid", "pu-1"));
        // The push sets the stored key's status to the pushed "Utilizada".
        assertEquals("Utilizada", store.findIssuedKeyByUuid(today.getUuid()).getStatus());

        // An "nt" push with message and event ids: the message is stored, its notification uses
        // the big-picture style, and two receipts reach the server.
        push("messageType", "nt", "message_id", MESSAGE, "unidade_pessoa_id", ANA, "eid", "ev-nt", "mid", "m-nt",
                "title", "Manutenção do elevador", "grupo", "Avisos");
        waitFor(() -> store.findMessageByUuid(MESSAGE) != null && "android.app.Notification$BigPictureStyle"
                .equals(posted("notificacaoId", MESSAGE).extras.getString(Notification.EXTRA_TEMPLATE)));
        waitFor(() -> server.getRecords("recebimentos").size() == 2);
        // The two receipts are told apart by "tipo": the "gcm" one carries the mid and the "fcm"
        // one the eid.
        assertEquals("m-nt", server.getRecords("recebimentos").stream().filter(r -> "gcm".equals(r.get("tipo"))).findFirst().get().get("mid"));
        assertEquals("ev-nt", server.getRecords("recebimentos").stream().filter(r -> "fcm".equals(r.get("tipo"))).findFirst().get().get("eid"));

        // An "oc" push posts a notification keyed by the incident id at once; the incident itself
        // is stored only after a background fetch.
        push("messageType", "oc", "message_id", OCCURRENCE);
        assertNotNull(posted("ocorrenciaId", OCCURRENCE));
        waitFor(() -> store.findIncidentByUuid(OCCURRENCE) != null);
        // An "adm" push shows the pushed "resume" value as the notification text.
        push("messageType", "adm", "message_id", "adm-1", "priority", "5", "resume", "Assembleia na sexta.");
        assertEquals("Assembleia na sexta.", posted("ocorrenciaId", "adm-1").extras.getString(Notification.EXTRA_TEXT));
        // A request already answered has nothing to show.
        push("messageType", "pr", "id", "sol-respondida", "unidade_id", UNIT_0101, "guestName", "Carlos", "status", "AUTORIZADA");
        // posted returns null because no notification's tap carries this id.
        assertNull(posted("solicitacao_acesso_id", "sol-respondida"));

        // Renaming the stored account first lets the "upd" push prove it reloads from the server:
        // the name comes back and a gate record appears.
        Condomino ana = store.findAccessByUuid(ANA);
        ana.setNome("Nome antigo");
        store.save(ana);
        push("messageType", "upd", "message_id", "upd-1", "item_type", "autorizador");
        waitFor(() -> "Ana Souza Lima".equals(store.findAccessByUuid(ANA).getNome())
                && store.findGateByUuid("equip001-0000-4000-8000-000000000001") != null);
    }

    @Test
    public void aNewTokenGoesToEachActiveAccount() throws Exception {
        // Only the first account is marked active; the single token record shows the token went to
        // it alone.
        Condomino ana = store.findAccessByUuid(ANA);
        ana.setActive(true);
        store.save(ana);
        fcm.onNewToken("token-1");
        List<Map<String, Object>> tokens = server.getRecords("tokens");
        assertEquals(1, tokens.size());
        assertEquals(ANA, tokens.get(0).get("id"));
        assertEquals("token-1", tokens.get(0).get("token"));
    }

    @Test
    public void receiptsQueuedWhileTheServerIsDownAreReplayedWhenItIsBack() throws Exception {
        // The port is kept so the server can come back at the same address the app uses.
        int port = server.getPort();
        server.stop();
        // A push with receipt ids but no type; with the server down its two receipts cannot be
        // sent.
        push("mid", "m-q", "eid", "ev-q", "unidade_pessoa_id", ANA);
        AtomicBoolean failed = new AtomicBoolean();
        // The serial executor runs tasks in the order queued, so once this one runs the push's
        // earlier background work has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> failed.set(true));
        waitFor(failed::get);
        // Two pending items, one for each receipt, are left in the update queue.
        assertEquals(2, store.loadPendingItems(5).size());

        // The server restarts on the same port, and startSync replays the queue until it is empty.
        server = StubServer.start(port);
        store.startSync();
        waitFor(() -> store.loadPendingItems(5).isEmpty());
        List<Map<String, Object>> receipts = server.getRecords("recebimentos");
        assertEquals(2, receipts.size());
        assertEquals("m-q", receipts.stream().filter(r -> "gcm".equals(r.get("tipo"))).findFirst().get().get("mid"));
        assertEquals("ev-q", receipts.stream().filter(r -> "fcm".equals(r.get("tipo"))).findFirst().get().get("eid"));
    }

    @Test
    public void messagesAreListedReadAndAnsweredFromTheHome() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.alerts_btn).performClick();
        Activity list = Robolectric.buildActivity(NotificacoesCondominoActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.listView);
        // The list loads in the background; a single row is expected once its adapter is set.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);

        // getView builds the row and clicking it opens the details dialog, the latest dialog
        // shown.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.row).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Manutenção do elevador", ((TextView) details.findViewById(R.id.notificationTitle)).getText().toString());
        // Opening the details sends the read time to the server.
        waitFor(() -> server.getRecords("mensagens").get(0).get("dh_leitura") != null);

        // The reply button opens a list of answers; choosing item 0 sends "Ciente" and then shows
        // it on the button.
        details.findViewById(R.id.responseButton).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(0);
        waitFor(() -> "Ciente".equals(((TextView) details.findViewById(R.id.responseButton)).getText().toString()));
        assertEquals("Ciente", server.getRecords("mensagens").get(0).get("resposta"));
    }

    @Test
    public void aMessagePushedWhileTheMessagesLoadIsListed() throws Exception {
        List<Runnable> load = new ArrayList<>();
        // Each AsyncTask runnable is held instead of run, so the list's load waits; the override
        // is cleared once the screen is built so later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(load::add);
        Activity list = Robolectric.buildActivity(NotificacoesCondominoActivity.class).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // This push stores the message while the list's load is still held back.
        push("messageType", "nt", "message_id", MESSAGE, "unidade_pessoa_id", ANA, "eid", "ev-nt", "mid", "m-nt",
                "title", "Manutenção do elevador", "grupo", "Avisos");
        waitFor(() -> store.findMessageByUuid(MESSAGE) != null);
        // Running the held load only now must still list the pushed message as one row.
        load.forEach(Runnable::run);
        ListView rows = list.findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
    }

    /** A "pr" push for unit 0101's visitor: returns the screen it opens once the request is fetched. */
    private Intent pushRequest() throws Exception {
        // The request waits for an answer, so the app starts a screen; waitFor polls until one is
        // recorded and getNextStartedActivity then removes it.
        push("messageType", "pr", "id", REQUEST, "unidade_id", UNIT_0101, "guestName", "Carlos Entregador",
                "status", "AGUARDANDO");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private void push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("condomino@fcm.googleapis.com");
        // Arguments alternate key and value, so they must come in pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // The message is handed straight to onMessageReceived on the calling thread, so whatever
        // it does synchronously is done when push returns.
        fcm.onMessageReceived(message.build());
    }

    /** The posted notification whose tap carries the given extra, or null. */
    private Notification posted(String extra, String value) {
        NotificationManager shade = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(shade).getAllNotifications()) {
            // value is the receiver of equals, so a notification without the extra simply does not
            // match; the first match is returned.
            if (value.equals(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(extra))) {
                return notification;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
