/*
 * Implements the AccessDataSource operations on top of the SQLite tables. Each call builds a fresh
 * table object bound to this store and the one shared AppDatabaseHelper, and hands the work to it.
 * persist routes entities to their table by runtime type. Several lookups build on
 * findFirstAccess, the access record with id 0. enqueueUpdate and processItem connect the local
 * update queue to the remote replay of pending requests.
 */
package app.database.tables;

import android.content.Context;

import br.com.briverio.condomino.fcm.CondominoFirebaseMessagingService;

import app.model.AccessDataSource;
import app.model.AccessRequest;
import app.model.BaseEntity;
import app.model.Condomino;
import app.model.Gate;
import app.model.GuestPass;
import app.model.IdLabel;
import app.model.Incident;
import app.model.KeyedRecord;
import app.model.NetworkDevice;
import app.model.Condominio;
import app.model.Message;
import app.model.TimeSlot;
import app.model.Vote;
import app.model.VotingItem;

import app.remote.RemoteServer;
import ekey.api.RemoteServices;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SqliteDataStore extends AccessDataSource {

    /**
     * Process-wide single store; getInstance fills it on first use, keeping the first context.
     */
    private static SqliteDataStore _db;
    private SchemaHelper helper;

    private SqliteDataStore(Context context) {
        super(context);
        // Uses the shared AppDatabaseHelper, so this store and any other user of that helper work
        // on the same database file.
        helper = AppDatabaseHelper.getInstance(context);
    }

    public synchronized static AccessDataSource getInstance(Context context) {

        if (_db == null) {
            _db = new SqliteDataStore(context);
        }

        return _db;
    }

    @Override
    public VotingItem findVotingItem(String id) {
        return (new VotingItemTable(this, this.helper)).findByUuid(id);
    }

    @Override
    public List loadVotingItems(String votingId) {
        return (new VotingItemTable(this, this.helper)).findByVotingId(votingId);
    }

    @Override
    public List loadAllVotes() {
        return (new VotingTable(this, this.helper)).findAll();
    }

    @Override
    protected boolean persist(BaseEntity entity) {
        // The instanceof checks run in order, and the first match picks the table. An entity of
        // any other type is not stored and gives false. A save result above zero counts as
        // success.
        if (entity instanceof Condomino) {
            return (new AuthorizerTable(this, this.helper)).save((Condomino) entity) > 0;
        } else if (entity instanceof GuestPass) {
            return (new PasscodeTable(this, this.helper)).save((GuestPass) entity) > 0;
        } else if (entity instanceof AccessRequest) {
            return (new AccessRequestTable(this, this.helper)).save((AccessRequest) entity) > 0;
        } else if (entity instanceof TimeSlot) {
            EventTable store = new EventTable(this, this.helper);
            TimeSlot cerca = (TimeSlot) entity;
            // An event without a location gets the first access record's uuid, so the first access
            // record must exist when such an event is saved.
            if (cerca.getLocation() == null) {
                cerca.setLocation(this.findFirstAccess().getUuid());
            }
            return store.save(cerca) > 0;
        } else if (entity instanceof Message) {
            return (new MessageDao(this, this.helper)).save((Message) entity) > 0;
        } else if (entity instanceof Vote) {
            return (new VotingTable(this, this.helper)).saveVoting((Vote) entity) > 0;
        } else if (entity instanceof VotingItem) {
            return (new VotingItemTable(this, this.helper)).saveItem((VotingItem) entity) > 0;
        } else if (entity instanceof Gate) {
            return (new EquipmentTable(this, this.helper)).save((Gate) entity) > 0;
        } else if (entity instanceof NetworkDevice) {
            return (new EquipmentDeviceTable(this.helper)).save((NetworkDevice) entity) > 0;
        } else if (entity instanceof Incident) {
            return (new OccurrenceDao(this, this.helper)).save((Incident) entity) > 0;
        } else {
            return false;
        }
    }

    @Override
    protected void processItem(KeyedRecord record) {
        (new RemoteServices(getContext())).replayPendingRequest(record);
    }

    @Override
    public void dequeueUpdate(String queueName, String itemUuid) {
        (new UpdateQueueDao(this, this.helper)).dequeue(queueName, itemUuid);
    }

    @Override
    public Condomino findAccessById(long id) {
        return new AuthorizerTable(this, this.helper).findById(id);
    }

    @Override
    public Condomino findFirstAccess() {
        // The first access is the record with id 0; the lookups below that fall back on it depend
        // on this.
        return findAccessById(0L);
    }

    @Override
    public Condomino findAccessByCondominiumId(String id) {
        // The id must be non-null and a first access must exist. The first record is checked
        // before the full scan, and null is returned when nothing matches.
        Condomino first = findFirstAccess();
        if (id.equals(first.getCondominioId())) return first;

        for (Condomino acesso : (List<Condomino>) new AuthorizerTable(this, this.helper).findAll())
            if (id.equals(acesso.getCondominioId())) return acesso;

        return null;
    }

    @Override
    public String findAccessUuidByUnit(String codigoUnidade) {
        // This is a linear scan of all access records, and the first one whose unit equals the
        // code wins. The code must not be null.
        List<Condomino> list = new AuthorizerTable(this, this.helper).findAll();
        for (Condomino acesso : list) {
            if (codigoUnidade.equals(acesso.getUnidadeId())) {
                return acesso.getUuid();
            }
        }
        return null;
    }

    @Override
    public List loadAllAccesses() {
        return (new AuthorizerTable(this, this.helper)).findAll();
    }

    @Override
    public Condominio findCondominioByCode(String codigo) {
        return new CondominioTable(this.helper).findByCodigo(codigo);
    }

    @Override
    public Date findLastRequestDate(String unidadeId) {
        return new AccessRequestTable(this, this.helper).lastRequestDate(unidadeId);
    }

    @Override
    public TimeSlot findEventById(long id) {
        // Negative ids return null without touching the database.
        if (id < 0) return null;
        return new EventTable(this, this.helper).findById(id);
    }

    @Override
    public List loadAllEvents() {
        return new EventTable(this, this.helper).listAll();
    }

    // Caminho local da imagem da entidade; cria a pasta se ainda não existir
    @Override
    public String buildImagePath(BaseEntity entity, int index, String ext) {
        // For example, a Message with uuid "u1", index 0 and extension "jpg" maps to
        // <filesDir>/imgs/Message/u1-0.jpg. The class name keeps different entity types apart.
        final String localCachePath = getContext().getFilesDir() + File.separator + "imgs" + File.separator + entity.getClass().getSimpleName() + File.separator + entity.getUuid() + "-" + index + "." + ext;
        File localCacheFile = new File(localCachePath);
        // The directory is created here so the caller can write the file straight away; the method
        // returns only the path.
        if (!localCacheFile.getParentFile().exists()) {
            localCacheFile.getParentFile().mkdirs();
        }
        return localCachePath;
    }

    @Override
    protected int countIssued(Condomino condomino, Date date, String type) {
        return new PasscodeTable(this, this.helper).countByTypeAndDate(condomino, date, type);
    }

    @Override
    public int countPendingAccessRequests() {
        return new AccessRequestTable(this, this.helper).countPending(false);
    }

    @Override
    public GuestPass findIssuedKeyById(long id) {
        GuestPass result = new PasscodeTable(this, this.helper).findById(id);
        // The key must exist for this id. Its unit record is attached only when a unit person id
        // is set.
        if (result.getUnitPersonId() != null) {
            result.setUnit(this.findAccessByUuid(result.getUnitPersonId()));
        }
        return result;
    }

    @Override
    public GuestPass findIssuedKeyByUuid(String uuid) {
        return new PasscodeTable(this, this.helper).findByUuid(uuid);
    }

    @Override
    public List loadIssuedKeys(Date date, String password) {
        return new PasscodeTable(this, this.helper).searchNormal(date, password);
    }

    @Override
    public void enqueueUpdate(String queueName, String itemUuid) {
        (new UpdateQueueDao(this, this.helper)).enqueue(queueName, itemUuid);
        // Each enqueue asks for a sync 3 × 60 × 1000 = 180000 ms, that is three minutes, later.
        this.scheduleSync(3L * 60L * 1000L);
    }

    @Override
    public AccessRequest findAccessRequestById(long id) {
        return (new AccessRequestTable(this, this.helper)).findById(id);
    }

    @Override
    public Condomino findAccessByUuid(String uuid) {
        return new AuthorizerTable(this, this.helper).findByUuid(uuid);
    }

    @Override
    public AccessRequest findAccessRequestByUuid(String uuid) {
        return new AccessRequestTable(this, this.helper).findByUuid(uuid);
    }

    @Override
    public String findServerUrl(String condominioId) {
        List<Condomino> list = this.loadAllAccesses();
        // The first access in the same condominium supplies the server URL. With no match, the
        // app-wide default URL is returned.
        for (Condomino acesso : list) {
            if (condominioId.equals(acesso.getCondominioId())) {
                return acesso.getServidorUrl(getContext());
            }
        }

        return RemoteServer.getServerUrl(getContext());
    }

    @Override
    public List loadAllAccessRequests() {
        return new AccessRequestTable(this, this.helper).findAll();
    }

    @Override
    public List loadPageOfKeys(int limit, String accessType) {
        return new PasscodeTable(this, this.helper).listVisible(limit, accessType);
    }

    @Override
    public List searchKeys(int limit, String accessType, String guestName, Date dateStart, Date dateEnd, boolean includeEvents) {
        return new PasscodeTable(this, this.helper).listFiltered(limit, accessType, guestName, dateStart, dateEnd, includeEvents);
    }

    @Override
    protected SchemaHelper getSchemaHelper() {
        return this.helper;
    }

    @Override
    public void markShared(GuestPass key, String metodo) {
        key.setSendMethod(metodo);
        this.save(key);
    }

    @Override
    public boolean saveAccess(Condomino acesso) {
        // When a record with this uuid is already stored, the incoming values are copied onto it
        // and that loaded record is saved instead.
        Condomino stored = this.findAccessByUuid(acesso.getUuid());
        if (stored != null) {
            stored.copyFrom(acesso);
            acesso = stored;
        }

        if (new AuthorizerTable(this, this.helper).save(acesso) <= 0) {
            return false;
        }

        // The device token is resent only after a successful save.
        CondominoFirebaseMessagingService.resendDeviceToken(getContext());

        return true;
    }

    @Override
    public TimeSlot findEventByUuid(String id) {
        return new EventTable(this, this.helper).findByUuid(id);
    }

    @Override
    public Message findMessageByUuid(String id) {
        return new MessageDao(this, this.helper).findByUuid(id);
    }

    @Override
    public List loadAllMessages() {
        return new MessageDao(this, this.helper).findAll();
    }

    @Override
    public Incident findIncidentByUuid(String id) {
        // A null id returns a new, unsaved incident for the first access's condominium instead of
        // a lookup.
        if (id == null) return new Incident(this, findFirstAccess().getCondominioId(), null);
        else return new OccurrenceDao(this, this.helper).findByUuid(id);
    }

    @Override
    public List loadIncidentAttachments(String occurrenceId) {
        return new OccurrenceAttachmentDao(this.helper).findByOccurrenceId(occurrenceId);
    }

    @Override
    public List loadIncidentTypes() {
        // The list is rebuilt on each call from fixed id and label pairs, so callers get their own
        // list.
        List<IdLabel> tipos = new ArrayList<IdLabel>();
        tipos.add(new IdLabel(201, "Sugestão"));
        tipos.add(new IdLabel(202, "Elogio"));
        tipos.add(new IdLabel(101, "Equipamento com defeito"));
        tipos.add(new IdLabel(102, "Sujeira/Má conservação"));
        tipos.add(new IdLabel(103, "Mal uso / Vandalismo"));
        tipos.add(new IdLabel(104, "Som alto/Barulho"));
        tipos.add(new IdLabel(105, "Comportamento inadequado"));
        tipos.add(new IdLabel(401, "Pessoa não autorizada"));
        tipos.add(new IdLabel(402, "Visitante não autorizado"));
        tipos.add(new IdLabel(501, "Colaborador com comportamento inadequado"));
        tipos.add(new IdLabel(999, "Outros"));

        return tipos;
    }

    @Override
    public List loadAllIncidents() {
        return new OccurrenceDao(this, this.helper).findAll();
    }

    @Override
    public List loadPendingItems(int max) {
        return new UpdateQueueDao(this, this.helper).findRecent(max);
    }

    @Override
    public List loadPassesByEvent(String key) {
        return new PasscodeTable(this, this.helper).listByEvento(key);
    }

    @Override
    public Vote findVoteByUuid(String id) {
        // A null id gives null without a query.
        if (id == null) return null;
        return (new VotingTable(this, this.helper)).findByUuid(id);
    }

}
