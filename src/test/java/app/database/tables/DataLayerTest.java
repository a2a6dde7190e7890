package app.database.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeSet;

import app.model.Condomino;
import app.model.CoreDataSource;
import app.model.GuestPass;
import app.model.Incident;
import app.model.KeyedRecord;
import app.model.SyncItem;
import app.model.Vote;
import app.model.VotingItem;
import app.util.DateTimeUtils;

/**
 * The SQLite layer through AppDatabaseHelper and the table handlers (SqliteDataStore joins the
 * build with the screens it reaches).
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private AppDatabaseHelper helper;

    @Before
    public void openDatabase() {
        helper = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeDatabase() {
        helper.close();
    }

    @Test
    public void opensAtVersion187WithItsTables() {
        SQLiteDatabase db = helper.getReadableDatabase();
        assertEquals(187, db.getVersion());
        TreeSet<String> tables = new TreeSet<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'", null);
        while (c.moveToNext())
            tables.add(c.getString(0));
        c.close();
        assertEquals(new TreeSet<>(Arrays.asList("senha", "ocorrencia", "ocorrencia_anexo", "equipamento",
                "equipamento_dispositivo", "equipamento_entrada", "equipamento_conexao", "grupo_pessoa", "autorizador",
                "evento", "solicitacao_acesso", "condominio", "mensagem", "votacao", "votacao_item", "_update_queue")), tables);
    }

    @Test
    public void accountsKeepTheServerFlagAndGuestPassesTheirFields() {
        AuthorizerTable accounts = new AuthorizerTable(null, helper);
        Condomino account = account("Ana", true);
        account.setPin("4321");
        account.setCondominioNome("Residencial Aurora");
        accounts.save(account);
        Condomino inactive = account("Bruno", false);
        accounts.save(inactive);

        Condomino back = accounts.findByUuid(account.getUuid());
        assertEquals("Ana", back.getNome());
        assertEquals("4321", back.getPin());
        assertEquals("Residencial Aurora", back.getCondominioNome());
        assertTrue(back.isActive());
        assertFalse(accounts.findByUuid(inactive.getUuid()).isActive());

        PasscodeTable passes = new PasscodeTable(null, helper);
        GuestPass pass = new GuestPass(null);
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
        pass.setPhotoPath("/fotos/carla.jpg", 1);
        passes.save(pass);

        GuestPass stored = passes.findByUuid(pass.getUuid());
        assertEquals(account.getUuid(), stored.getUnitPersonId());
        assertEquals("Carla", stored.getGuestName());
        assertEquals("ABC1D23", stored.getGuestVehiclePlate());
        assertEquals(pass.getValidUntil(), stored.getValidUntil());
        assertEquals("08:00", stored.getValidFromTime());
        assertEquals("Visita", stored.getInviteReason());
        assertEquals("SMS", stored.getSendMethod());
        assertEquals("123456", stored.getPassword());
        assertEquals(3, stored.getCounter());
        assertEquals(Integer.valueOf(2), stored.getPoolIndex());
        assertEquals("998877", stored.getPoolValue());
        assertEquals("/fotos/carla.jpg", stored.getPhotoPaths().get(1));
    }

    @Test
    public void occurrenceIsSavedWithItsAttachment() {
        CoreDataSource source = mock(CoreDataSource.class);
        Incident incident = new Incident(source, "cond-1", "inc-1");
        when(source.loadPassesByGroup("inc-1")).thenReturn(new ArrayList());
        incident.setType("op-1");
        incident.setComplainantId("p-1");
        incident.setPriority(104);
        incident.setContent("Som alto depois das 22h");
        incident.setStatus("P");
        incident.setEndDate(new Date());
        incident.setOccurrenceDate(new Date());
        SyncItem photo = new SyncItem("inc-1");
        photo.setName("/fotos/som.jpg");
        photo.setDescription("Salão de festas");
        photo.setCreatedDate(new Date());
        incident.getItems().add(photo);
        new OccurrenceDao(source, helper).save(incident);

        Incident back = new OccurrenceDao(source, helper).findByUuid("inc-1");
        assertEquals("cond-1", back.getCondominioId());
        assertEquals("Som alto depois das 22h", back.getContent());
        assertEquals(104, back.getPriority());
        List attachments = new OccurrenceAttachmentDao(helper).findByOccurrenceId("inc-1");
        assertEquals(1, attachments.size());
        SyncItem attachment = (SyncItem) attachments.get(0);
        assertEquals("/fotos/som.jpg", attachment.getName());
        assertEquals("Salão de festas", attachment.getDescription());
    }

    @Test
    public void votingIsSavedWithItsItems() {
        Vote vote = new Vote("cond-1", "vot-1");
        vote.setTitle("Assembleia");
        vote.setSummary("acc-1");
        vote.setOpenedAt(new Date());
        new VotingTable(null, helper).saveVoting(vote);
        VotingItemTable itemTable = new VotingItemTable(null, helper);
        for (String title : new String[]{"Pintura", "Portão"}) {
            VotingItem item = new VotingItem(null, null);
            item.setVoteId("vot-1");
            item.setTitle(title);
            item.setContent("Aprovar " + title);
            item.setTopicId("top-1");
            item.setResultText("Aprovado");
            itemTable.saveItem(item);
        }

        Vote back = new VotingTable(null, helper).findByUuid("vot-1");
        assertEquals("Assembleia", back.getTitle());
        assertEquals("acc-1", back.getSummary());
        List items = itemTable.findByVotingId("vot-1");
        assertEquals(2, items.size());
        for (Object value : items) {
            VotingItem item = (VotingItem) value;
            assertEquals("top-1", item.getTopicId());
            assertEquals("Aprovado", item.getResultText());
        }
    }

    @Test
    public void updateQueueAddsListsAndRemoves() {
        UpdateQueueDao queue = new UpdateQueueDao(null, helper);
        queue.enqueue("updateInvite", "pass-1");
        List items = queue.findRecent(5);
        assertEquals(1, items.size());
        KeyedRecord record = (KeyedRecord) items.get(0);
        assertEquals("updateInvite", record.getName());
        assertEquals("pass-1", record.getCode());
        queue.dequeue("updateInvite", "pass-1");
        assertTrue(queue.findRecent(5).isEmpty());
    }

    @Test
    public void storedDatesParseBack() {
        TableHandler table = new UpdateQueueDao(null, helper);
        Date moment = new GregorianCalendar(2024, Calendar.MAY, 10, 14, 30, 5).getTime();
        assertEquals(moment, DateTimeUtils.parseDate(table.formatDate(moment, true)));
        assertEquals(new GregorianCalendar(2024, Calendar.MAY, 10).getTime(), DateTimeUtils.parseDate(table.formatDate(moment, false)));
        assertNull(DateTimeUtils.parseDate(table.formatDate(null, true)));
    }

    private static Condomino account(String name, boolean serverActive) {
        Condomino account = new Condomino(null);
        account.setNome(name);
        account.setGenerationKey("key-" + name);
        account.setUnidadeIdentificacao("101");
        account.setUnlimited(serverActive);
        return account;
    }
}
