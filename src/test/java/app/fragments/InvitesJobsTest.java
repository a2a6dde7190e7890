/*
 * Drives the home screen's invite and event flows under Robolectric, against a StubServer started
 * for each test. Before each test an account is activated and renamed, so home() can tell when the
 * home's sync has overwritten it with the server's name. Tests click views and dialog buttons,
 * then poll with waitFor until the StubServer's records and the local store agree. registered
 * links a guest's server record to its local invite: the record's lid is the local uuid and its
 * sid must equal the invite's sync id. The remaining helpers open the home on its second tab, fill
 * the invite form by hand, and open or share the first listed invite.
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
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.database.tables.CacheMaps;
import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.DataSourceHolder;
import app.model.GuestPass;
import br.com.briverio.activities.EventActivity;
import br.com.briverio.activities.ExibirConviteActivity;
import br.com.briverio.condomino.R;
import br.com.briverio.condomino.ui.EventDetailsActivity;
import br.com.briverio.condomino.ui.EventsActivity;
import br.com.briverio.condomino.ui.HomeActivity;
import stubs.server.StubServer;

/**
 * Invites and events from the home's "Convites" tab, with an active account, against the server
 * replacement: create from a picked contact, share, open the shared link, revoke, the pool
 * countdown, and an event with a guest.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitesJobsTest {
    private Application app;
    private StubServer server;
    /**
     * Taken after resetStores, so each test starts from empty stores.
     */
    private AccessDataSource store;

    /** The phone's contacts, which Robolectric lacks: one contact with a phone and an e-mail. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true lets the provider be created and queried.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Exactly one row is returned per query. The projection must have two columns for
            // contact lookups and one otherwise, or addRow throws IllegalArgumentException.
            MatrixCursor cursor = new MatrixCursor(projection);
            String path = uri.getPath();
            // Paths under /contacts/ return the id and display name. Other paths return a phone
            // number when they end in /phones and an e-mail address otherwise.
            cursor.addRow(path.startsWith("/contacts/") ? new Object[]{"7", "Bruno Dias"}
                    : new Object[]{path.endsWith("/phones") ? "11977776666" : "bruno@example.com"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void start() throws Exception {
        resetStores();
        app = RuntimeEnvironment.getApplication();
        server = startServer(app);
        store = DataSourceHolder.getInstance(app);
        Condomino account = activate(app, "5001", "4321");
        // The old name marks the account as not yet synced; home() waits until the sync replaces
        // it.
        account.setNome("Nome antigo");
        store.save(account);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void createsAnInviteFromAContactPickedOnceThePermissionIsAllowed() throws Exception {
        // Registered under ContactsContract.AUTHORITY, so the app's contact queries reach
        // Contacts.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        HomeActivity home = home();
        home.findViewById(R.id.invite_new_btn).performClick();
        // Without READ_CONTACTS, a plain click only requests the permission, with request code
        // 782.
        assertEquals(782, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The permission is granted on the shadow, and the result is then delivered by hand so the
        // contact picker starts.
        home.onRequestPermissionsResult(782, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns contact 7 as the pick, the id the provider reports in its row.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));

        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The form is prefilled from the provider's rows: the name, then the phone and e-mail
        // queries.
        assertEquals("Bruno Dias", text(form, R.id.convidado_nome_edt));
        assertEquals("11977776666", text(form, R.id.convidado_telefone_edt));
        assertEquals("bruno@example.com", text(form, R.id.convidado_email_edt));
        ((EditText) form.findViewById(R.id.convidado_documento_edt)).setText("12.345.678-9");
        ((EditText) form.findViewById(R.id.convidado_veiculo_placa_edt)).setText("ABC1D23");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GuestPass invite = registered("Bruno Dias");
        assertEquals("ABC1D23", invite.getGuestVehiclePlate());
        // The StubServer keeps the posted fields under their server names, so the plate and
        // document must reach it unchanged.
        assertEquals("ABC1D23", server.getRecords("convites").get(0).get("convidado_veiculo_placa"));
        assertEquals("12.345.678-9", server.getRecords("convites").get(0).get("convidado_documento"));
    }

    @Test
    public void sharesAnInviteByCopyAndByEmailAndTheMailedLinkOpensTheFullScreenInvite() throws Exception {
        HomeActivity home = home();
        newInviteByHand(home, "Carla Nunes");
        GuestPass invite = registered("Carla Nunes");
        Dialog details = shareFirstInvite(home, R.id.share_copy_btn);
        // Copying dismisses the details dialog and records the send method as "COPY". Mailing
        // records it as "Email".
        assertFalse(details.isShowing());
        assertEquals("COPY", store.findIssuedKeyByUuid(invite.getUuid()).getSendMethod());

        String copied = ((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("Sua senha de acesso é: " + invite.getDisplayPassword(false)));
        shareFirstInvite(home, R.id.share_mail_btn);
        assertEquals("Email", store.findIssuedKeyByUuid(invite.getUuid()).getSendMethod());
        // Mailing starts a chooser, so the mail intent is the one carried in EXTRA_INTENT.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String mailed = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The link is cut out of the mail text and opened with ACTION_VIEW in the full-screen
        // invite activity.
        Matcher link = Pattern.compile("https://access\\.example/\\?\\S+").matcher(mailed);
        assertTrue(mailed, link.find());
        Activity shown = Robolectric.buildActivity(ExibirConviteActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link.group()))).setup().get();
        String unit = ((TextView) shown.findViewById(R.id.unidade_identificacao_txt)).getText().toString();
        // The leading space is part of the displayed text.
        assertEquals(" Unidade: Apto 101 / Torre A", unit);
        shown.findViewById(R.id.imgLocation).performClick();
        // The location button starts a map intent whose query begins with the coordinates and an
        // opening parenthesis.
        assertTrue(shadowOf(shown).getNextStartedActivity().getData().getSchemeSpecificPart().startsWith("q=-23.550500,-46.633300 ("));
        shown.findViewById(R.id.imgSendTo).performClick();
        Intent send = shadowOf(shown).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("acesso a Torre A, unidade: Apto 101."));
    }

    @Test
    public void revokesAnInviteOnTheServerAndMarksItRevoked() throws Exception {
        HomeActivity home = home();
        newInviteByHand(home, "Davi Rocha");
        GuestPass invite = registered("Davi Rocha");
        Dialog details = openFirstInvite(home);
        details.findViewById(R.id.invite_cancel_btn).performClick();
        // Confirms the revocation. The dialog closes only after the server answers, hence the
        // wait.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !details.isShowing());
        assertEquals("Revogada", store.findIssuedKeyByUuid(invite.getUuid()).getStatus());
        assertEquals("Revogada", server.getRecords("convites").get(0).get("situacao"));
    }

    @Test
    public void aPoolUnitRegistersTheInviteUnderTheCountdownAndKeepsItsPoolValueWhenShared() throws Exception {
        // Turns the pool setting on. The home's sync must carry it to the account, which the
        // usesPool assertion checks.
        server.setSetting("CONVITES", "USE_POOL", "S");
        HomeActivity home = home();
        assertTrue(store.findFirstAccess().usesPool());
        // Reaches the StubServer's private state field by reflection, to use it as a lock. This
        // relies on the StubServer synchronizing its handling on that object.
        Field state = StubServer.class.getDeclaredField("state");
        state.setAccessible(true);
        synchronized (state.get(server)) { // the server answers the registration after the list's refresh
            newInviteByHand(home, "Elisa Prado");
            // Runs the main-looper tasks while the lock is held, so the countdown dialog is shown
            // before the registration can be answered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The countdown is an androidx AlertDialog, which ShadowAlertDialog does not track, so it
        // is found through ShadowDialog.
        androidx.appcompat.app.AlertDialog countdown = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Aguardando confirmação do registro da senha...", text(countdown, android.R.id.message));
        // The negative button shows a label and the remaining count in parentheses, such as "X
        // (29)".
        assertTrue(countdown.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString().matches(".+ \\(\\d+\\)"));
        GuestPass invite = registered("Elisa Prado");
        waitFor(() -> !countdown.isShowing());
        // Once the countdown has closed, the invite must hold pool index 1 and the pool value the
        // server assigned.
        assertEquals(Integer.valueOf(1), invite.getPoolIndex());
        assertEquals("40718253", invite.getPoolValue());

        shareFirstInvite(home, R.id.share_copy_btn);
        // Clearing the session cache makes the next lookup read the invite back from the database,
        // not from a cached object.
        CacheMaps.sessionCache.clear();
        GuestPass saved = store.findIssuedKeyByUuid(invite.getUuid());
        assertEquals(record("Elisa Prado").get("sid"), saved.getSyncId());
        assertEquals("40718253", saved.getPoolValue());
    }

    @Test
    public void theCountdownReportsNoTimeoutWhenItsTaskEndsFirst() throws Exception {
        List<String> calls = new ArrayList<>();
        // The task does nothing, so it finishes at once. Its completion must be the only callback
        // even after the 30000 ms limit has passed.
        new CountdownDialog(home()).showCountdownDialog(() -> { }, 30000,
                () -> calls.add("complete"), () -> calls.add("timeout"), "Aguarde", "Registrando...", true);
        waitFor(() -> !calls.isEmpty());
        // Advances the main looper 31 seconds, past the 30-second limit, so a pending timeout
        // would have fired by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(List.of("complete"), calls);
    }

    @Test
    public void createsAnEventFromTheTabAddsAGuestAndEditsIt() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.events_btn).performClick();
        Activity events = next(home, EventsActivity.class);
        events.findViewById(R.id.event_add_btn).performClick();
        Activity editor = next(events, EventActivity.class);
        editor.findViewById(R.id.create_event).performClick();
        // Creating with an empty name is refused, with the error shown on the name field.
        assertEquals(app.getString(R.string.event_name_requested), ((EditText) editor.findViewById(R.id.edEventName)).getError().toString());
        ((EditText) editor.findViewById(R.id.edEventName)).setText("Aniversário");
        editor.findViewById(R.id.notificar).performClick();
        editor.findViewById(R.id.create_event).performClick();
        // The editor closes at once, while the event reaches the StubServer asynchronously.
        assertTrue(editor.isFinishing());
        waitFor(() -> server.getRecords("eventos").size() == 1);
        assertEquals("Aniversário", server.getRecords("eventos").get(0).get("nome"));

        // Creating the event starts its details activity.
        Activity details = next(editor, EventDetailsActivity.class);
        assertEquals("Aniversário", ((TextView) details.findViewById(R.id.txt_event_name)).getText().toString());
        // The long press is consumed, so the tap that ends it does not open the contact picker too.
        assertTrue(details.findViewById(R.id.invite_add_btn).performLongClick());
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.edit_event_nome_convidado)).setText("Fábio Reis");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A guest with a name but no phone is refused, and the dialog stays open.
        assertTrue(add.isShowing());
        ((EditText) add.findViewById(R.id.phone_number_edt)).setText("11966665555");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The guest's invite must point to the server id of the event just created.
        assertEquals(server.getRecords("eventos").get(0).get("id"), registered("Fábio Reis").getEventId());
        assertEquals(1, ((ListView) details.findViewById(R.id.list_people_invited)).getAdapter().getCount());

        home.findViewById(R.id.events_btn).performClick();
        events = next(home, EventsActivity.class);
        ListView list = events.findViewById(R.id.events_lst);
        // A long press on the first event opens the editor on it. Saving must update the same
        // server record, so the count stays at 1.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        editor = next(events, EventActivity.class);
        EditText name = editor.findViewById(R.id.edEventName);
        assertEquals("Aniversário", name.getText().toString());
        name.setText("Aniversário da Ana");
        editor.findViewById(R.id.create_event).performClick();
        waitFor(() -> "Aniversário da Ana".equals(server.getRecords("eventos").get(0).get("nome")));
        assertEquals(1, server.getRecords("eventos").size());
    }

    /** The home after its sync, with the account set active by the test, on the "Convites" tab. */
    private HomeActivity home() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits for both the synced name and a non-null value for kind 1 before the test touches
        // the account.
        waitFor(() -> "Ana Souza Lima".equals(store.findFirstAccess().getNome()) && store.findFirstAccess().getValueByKind(1) != null);
        Condomino account = store.findFirstAccess();
        // Marks the account active locally after the sync, so the invite features below are
        // available.
        account.setActive(true);
        store.save(account);
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** A long press on invite_new_btn opens the empty form: name and document, then register. */
    private static void newInviteByHand(HomeActivity home, String name) {
        // A long press skips the contact picker that a plain click would start.
        home.findViewById(R.id.invite_new_btn).performLongClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.convidado_nome_edt)).setText(name);
        ((EditText) form.findViewById(R.id.convidado_documento_edt)).setText("98.765.432-1");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the guest's invite on the server and its server id in the store, and returns it. */
    private GuestPass registered(String guest) throws Exception {
        // Waits for both sides: the server record for the guest, and the local invite with that
        // lid holding a sync id.
        waitFor(() -> record(guest) != null && store.findIssuedKeyByUuid((String) record(guest).get("lid")).getSyncId() != null);
        GuestPass invite = store.findIssuedKeyByUuid((String) record(guest).get("lid"));
        assertEquals(record(guest).get("sid"), invite.getSyncId());
        return invite;
    }

    private Map<String, Object> record(String guest) {
        List<Map<String, Object>> invites = server.getRecords("convites");
        // Returns the first record whose guest name matches, or null when there is none.
        return invites.stream().filter(i -> guest.equals(i.get("convidado_nome"))).findFirst().orElse(null);
    }

    private static Dialog openFirstInvite(HomeActivity home) throws Exception {
        ListView list = home.findViewById(R.id.passwords_hst);
        // Expects exactly one invite in the list. getView builds that row's view, and clicking it
        // opens the details dialog.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the first invite's details, then its share options and the one given; returns the details. */
    private static Dialog shareFirstInvite(HomeActivity home, int option) throws Exception {
        Dialog details = openFirstInvite(home);
        details.findViewById(R.id.share_btn).performClick();
        details.findViewById(option).performClick();
        return details;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the next started activity is of the expected class. It then builds that
        // activity with the same intent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
