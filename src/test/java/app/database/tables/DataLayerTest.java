/*
 * Exercises the app's data source over Robolectric's SQLite. Before each test the static stores
 * are reset and a fresh AccessDataSource is taken from DataSourceHolder. Most tests save records
 * and read them back by uuid, field by field. Other tests cover the schema version and table set,
 * activation-code parsing, RemoteServer status codes against an in-process HttpServer, the update
 * queue, and the round trip of stored dates.
 */
package app.database.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.AppTestSupport.resetStores;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import activation.ActivationCodes;
import app.model.AccessDataSource;
import app.model.Condomino;
import app.model.DataSourceHolder;
import app.model.Gate;
import app.model.GuestPass;
import app.model.Incident;
import app.model.KeyedRecord;
import app.model.Message;
import app.model.SyncItem;
import app.model.Vote;
import app.model.VotingItem;
import app.remote.RemoteServer;
import app.util.DateTimeUtils;

/**
 * The app's data source (DataSourceHolder → SqliteDataStore) over Robolectric's SQLite: saving and
 * reading back each kind of record, and the update queue.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private Application app;
    private AccessDataSource store;

    @Before
    public void openStore() throws Exception {
        // Each test starts on an empty database: the stores are kept in static fields.
        resetStores();
        app = RuntimeEnvironment.getApplication();
        store = DataSourceHolder.getInstance(app);
    }

    @After
    public void closeStore() {
        // Releases the connection that AppDatabaseHelper opened during the test.
        AppDatabaseHelper.getInstance(app).close();
    }

    @Test
    public void opensAtVersion188WithItsTables() {
        SQLiteDatabase db = AppDatabaseHelper.getInstance(app).getReadableDatabase();
        // Pins the schema version, so any version bump must be reflected here.
        assertEquals(188, db.getVersion());
        TreeSet<String> tables = new TreeSet<>();
        // Name filters leave out Android's android_metadata and SQLite's internal tables such as
        // sqlite_sequence, so only the app's own tables are compared.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'", null);
        while (c.moveToNext())
            tables.add(c.getString(0));
        c.close();
        // TreeSet equality ignores order, but any table added or dropped by the schema fails this
        // assertion.
        assertEquals(new TreeSet<>(Arrays.asList("senha", "ocorrencia", "ocorrencia_anexo", "equipamento",
                "equipamento_dispositivo", "equipamento_entrada", "equipamento_conexao", "grupo_pessoa", "autorizador",
                "evento", "solicitacao_acesso", "condominio", "mensagem", "votacao", "votacao_item", "_update_queue")), tables);
    }

    @Test
    public void accountsKeepTheServerFlagAndGuestPassesTheirFields() {
        Condomino account = account("Ana", true);
        account.setPin("4321");
        account.setCondominioNome("Residencial Aurora");
        assertTrue(store.save(account));
        Condomino inactive = account("Bruno", false);
        store.save(inactive);

        Condomino back = store.findAccessByUuid(account.getUuid());
        assertEquals("Ana", back.getNome());
        assertEquals("4321", back.getPin());
        assertEquals("Residencial Aurora", back.getCondominioNome());
        // The account helper saves setUnlimited(serverActive), and isActive is expected to read
        // back true for one account and false for the other.
        assertTrue(back.isActive());
        assertFalse(store.findAccessByUuid(inactive.getUuid()).isActive());

        GuestPass pass = new GuestPass(store);
        pass.setUnit(account);
        pass.setGuestName("Carla");
        pass.setGuestVehiclePlate("ABC1D23");
        pass.setValidUntil(new GregorianCalendar(2024, Calendar.MAY, 10).getTime());
        pass.setValidFromTime("08:00");
        pass.setInviteReason("Visita");
        pass.setSendMethod("SMS");
        pass.setStatus("Emitida");
        pass.setPassword("123456");
        pass.setCounter(3);
        pass.setPoolIndex(2);
        pass.setPoolValue("998877");
        // The photo path is stored under index 1 and is read back through getPhotoPaths().get(1).
        pass.setPhotoPath("/fotos/carla.jpg", 1);
        assertTrue(store.save(pass));

        GuestPass stored = store.findIssuedKeyByUuid(pass.getUuid());
        assertEquals(account.getUuid(), stored.getUnitPersonId());
        assertEquals("Carla", stored.getGuestName());
        assertEquals("ABC1D23", stored.getGuestVehiclePlate());
        // The date is built at midnight, and it must come back equal to the Date that was saved.
        assertEquals(pass.getValidUntil(), stored.getValidUntil());
        assertEquals("08:00", stored.getValidFromTime());
        assertEquals("Visita", stored.getInviteReason());
        assertEquals("SMS", stored.getSendMethod());
        assertEquals("123456", stored.getPassword());
        assertEquals(3, stored.getCounter());
        // poolIndex is an Integer, hence the boxed expected value.
        assertEquals(Integer.valueOf(2), stored.getPoolIndex());
        assertEquals("998877", stored.getPoolValue());
        assertEquals("/fotos/carla.jpg", stored.getPhotoPaths().get(1));
    }

    @Test
    public void occurrenceAndVotingAreSavedWithTheirParts() {
        // The constructor takes the condominium id and then the uuid, as the later getCondominioId
        // and findIncidentByUuid("inc-1") calls show.
        Incident incident = new Incident(store, "cond-1", "inc-1");
        incident.setType("op-1");
        incident.setComplainantId("p-1");
        incident.setPriority(104);
        incident.setContent("Som alto depois das 22h");
        incident.setStatus("P");
        incident.setEndDate(new Date());
        incident.setOccurrenceDate(new Date());
        // The attachment carries the incident's uuid. Saving the incident must also store its
        // items, since exactly one comes back.
        SyncItem photo = new SyncItem("inc-1");
        photo.setName("/fotos/som.jpg");
        photo.setDescription("Salão de festas");
        photo.setCreatedDate(new Date());
        incident.getItems().add(photo);
        assertTrue(store.save(incident));

        Incident back = store.findIncidentByUuid("inc-1");
        assertEquals("cond-1", back.getCondominioId());
        assertEquals("Som alto depois das 22h", back.getContent());
        assertEquals(104, back.getPriority());
        List attachments = back.getItems();
        assertEquals(1, attachments.size());
        assertEquals("/fotos/som.jpg", ((SyncItem) attachments.get(0)).getName());
        assertEquals("Salão de festas", ((SyncItem) attachments.get(0)).getDescription());

        Vote vote = new Vote("cond-1", "vot-1");
        vote.setTitle("Assembleia");
        vote.setSummary("acc-1");
        vote.setOpenedAt(new Date());
        assertTrue(store.save(vote));
        for (String title : new String[]{"Pintura", "Portão"}) {
            // Each item is built with a null id and linked only through setVoteId.
            // findVoteByUuid("vot-1") must then return both items.
            VotingItem item = new VotingItem(store, null);
            item.setVoteId("vot-1");
            item.setTitle(title);
            item.setContent("Aprovar " + title);
            item.setTopicId("top-1");
            item.setResultText("Aprovado");
            assertTrue(store.save(item));
        }

        Vote stored = store.findVoteByUuid("vot-1");
        assertEquals("Assembleia", stored.getTitle());
        assertEquals("acc-1", stored.getSummary());
        List items = stored.getItems();
        assertEquals(2, items.size());
        for (Object value : items) {
            assertEquals("top-1", ((VotingItem) value).getTopicId());
            assertEquals("Aprovado", ((VotingItem) value).getResultText());
        }
    }

    @Test
    public void messagesKeepTheirRecipientAndGatesReadBackAsLastSaved() {
        Message message = new Message(store, "msg-1");
        message.setCondominioId("cond-1");
        message.setSenderName("Portaria");
        message.setTitle("Aviso");
        message.setContent("Água cortada às 14h");
        message.setRecipientId("p-1");
        assertTrue(store.save(message));
        assertEquals("p-1", store.findMessageByUuid("msg-1").getRecipientId());

        Gate gate = new Gate(store, "gate-1");
        gate.setCondominiumId("cond-1");
        gate.setName("Portão");
        assertTrue(store.save(gate));
        assertEquals("Portão", store.findGateByUuid("gate-1").getName());
        // A gate obtained from loadAllGates and saved again must overwrite the gate-1 record, so
        // the lookup by uuid sees the new name.
        Gate listed = (Gate) store.loadAllGates().get(0);
        listed.setName("Portão social");
        assertTrue(store.save(listed));
        assertEquals("Portão social", store.findGateByUuid("gate-1").getName());
    }

    @Test
    public void activationCodeAppliesItsKeysOnlyWhenAsked() throws Exception {
        // The code is built and later parsed with the same two trailing values. With a last
        // argument of false, parse still gives the name but leaves both keys null. With true, the
        // generation key is applied.
        String code = ActivationCodes.build("cc=1234&ac=567890&au=acc-1&an=Ana&agk=key-1&apk=panic-1", "P", "1234-5001", "4321");
        Condomino preview = ActivationCodes.parse(code, "1234-5001", "4321", false);
        assertEquals("Ana", preview.getNome());
        assertNull(preview.getGenerationKey());
        assertNull(preview.getPanicoChaveGeracao());
        assertEquals("key-1", ActivationCodes.parse(code, "1234-5001", "4321", true).getGenerationKey());
    }

    @Test
    public void answersWithoutABodyKeepTheirStatus() throws Exception {
        // Answers with the status named by the path, and no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // The path "/204" becomes status 204. A length of -1 tells HttpServer to send no body.
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // postMultipart, getSync and getWithRetry must each report the status code itself,
            // even with an empty body, including the 429 answer.
            assertEquals(204, RemoteServer.postMultipart(url + "204", "{}", new TreeMap(), 5000).statusCode);
            assertEquals(404, RemoteServer.getSync(url + "404", new TreeMap()).statusCode);
            assertEquals(429, RemoteServer.getWithRetry(url + "429", new TreeMap(), 5000).statusCode);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void updateQueueAddsListsAndRemoves() {
        // An entry is keyed by its name and code. dequeueUpdate with the same pair must remove it,
        // so no pending item is left of the up to 5 requested.
        store.enqueueUpdate("updateInvite", "pass-1");
        List items = store.loadPendingItems(5);
        assertEquals(1, items.size());
        KeyedRecord record = (KeyedRecord) items.get(0);
        assertEquals("updateInvite", record.getName());
        assertEquals("pass-1", record.getCode());
        store.dequeueUpdate("updateInvite", "pass-1");
        assertTrue(store.loadPendingItems(5).isEmpty());
    }

    @Test
    public void storedDatesParseBack() {
        // UpdateQueueDao is used here only for the formatDate method it gets as a TableHandler.
        TableHandler table = new UpdateQueueDao(store, AppDatabaseHelper.getInstance(app));
        Date moment = new GregorianCalendar(2024, Calendar.MAY, 10, 14, 30, 5).getTime();
        // With true, the time must survive to the second (14:30:05). With false, only the day is
        // kept, and it parses back as midnight on 10 May. A null date formats to something that
        // parses back to null.
        assertEquals(moment, DateTimeUtils.parseDate(table.formatDate(moment, true)));
        assertEquals(new GregorianCalendar(2024, Calendar.MAY, 10).getTime(), DateTimeUtils.parseDate(table.formatDate(moment, false)));
        assertNull(DateTimeUtils.parseDate(table.formatDate(null, true)));
    }

    /**
     * Builds an unsaved account for unit "101", with generation key "key-" + name. serverActive
     * goes into setUnlimited.
     */
    private Condomino account(String name, boolean serverActive) {
        Condomino account = new Condomino(store);
        account.setNome(name);
        account.setGenerationKey("key-" + name);
        account.setUnidadeIdentificacao("101");
        account.setUnlimited(serverActive);
        return account;
    }
}
