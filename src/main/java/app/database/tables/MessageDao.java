/*
 * Persists Message entities in the mensagem table and rebuilds them from query rows. Writes build
 * ContentValues through fillValues and pass them to insert or update, and save chooses between the
 * two with isNew. Reads all go through queryMessages, which selects the base columns plus the
 * column list, sorts by dh_publicacao descending and hands each row to loadFields. Each method
 * takes its database handle and releases it in a finally block, so the release runs even when a
 * query or write throws.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model.BaseEntity;
import app.model.CoreDataSource;
import app.model.Message;

/**
 * Maps rows of the "mensagem" table to Message objects that are bound to the session passed
 * to the constructor.
 */
public class MessageDao extends TableHandler {

    /**
     * Passed to every Message that queryMessages builds from a row; no other method here uses it.
     */
    private CoreDataSource session;

    /**
     * Columns requested on reads in addition to the base columns. loadFields reads columns by
     * name, so any column it reads must appear here or in the base set.
     */
    private static final String[] columns = new String[]{
            "condominio_id",
            "subcondominio_id",
            "torre_id",
            "unidade_id",
            "unidade_pessoa_id",
            "pessoa_id_destinatario",
            "pessoa_id_remetente",
            "remetente_nome",
            "mensagem_grupo_id",
            "mensagem_grupo_descricao",
            "titulo",
            "conteudo_texto",
            "link_complemento",
            "prioridade",
            "dh_publicacao",
            "dh_leitura",
            "dh_remocao",
            "resposta_obrigatoriedade",
            "respostas_possiveis",
            "resposta_dh_limite",
            "resposta_enviada",
            "resposta_dh_envio",
            "eid",
    };

    public MessageDao(CoreDataSource session, SchemaHelper schemaHelper) {
        super(schemaHelper);
        this.session = session;
    }

    /**
     * The table starts with the base columns, then the message columns. condominio_id,
     * remetente_nome, titulo and conteudo_texto are NOT NULL, so insertOrThrow throws if the
     * matching getter returns null.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE mensagem(" +
                baseColumnsSql() +
                "condominio_id TEXT NOT NULL, " +
                "subcondominio_id TEXT NULL," +
                "torre_id TEXT NULL," +
                "unidade_id TEXT NULL," +
                "pessoa_id_destinatario TEXT NULL," +
                "unidade_pessoa_id TEXT NULL," +
                "pessoa_id_remetente TEXT NULL," +
                "remetente_nome TEXT NOT NULL, " +
                "mensagem_grupo_id TEXT NULL, " +
                "mensagem_grupo_descricao TEXT NULL, " +
                "titulo TEXT NOT NULL, " +
                "conteudo_texto TEXT NOT NULL, " +
                "link_complemento TEXT NULL, " +
                "prioridade TEXT NULL, " +
                "dh_publicacao TEXT NULL," +
                "dh_leitura TEXT NULL," +
                "dh_remocao TEXT NOT NULL, " +
                "resposta_obrigatoriedade TEXT NULL," +
                "respostas_possiveis TEXT NULL," +
                "resposta_dh_limite TEXT NULL," +
                "resposta_enviada TEXT NULL," +
                "resposta_dh_envio TEXT NULL," +
                "eid TEXT NULL" +
                ");");
    }

    /**
     * Upgrade step that runs only when the database comes from schema version 186 or earlier. A
     * failing ALTER, for example one that hits an eid column that already exists, is caught and
     * its stack trace printed, so the rest of the upgrade still runs.
     */
    public static void addEidColumn(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 186) {
            try {
                db.execSQL("ALTER TABLE mensagem ADD COLUMN eid TEXT NULL");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared read path. selection and selectionArgs form the WHERE clause, and null selects all
     * rows. limit is the SQL LIMIT as text, and null means no limit. Each row becomes a Message
     * keyed by its _uuid and filled by loadFields; if nothing matches, the list is empty.
     */
    private List queryMessages(String selection, String[] selectionArgs, String limit) {
        List messages = new ArrayList();
        SQLiteDatabase db = readableDatabase();
        try {
            Cursor cursor = db.query("mensagem", withBaseColumns(columns), selection, selectionArgs, null, null, "dh_publicacao DESC", limit);
            try {
                while (cursor.moveToNext()) {
                    Message message = new Message(session, readString(cursor, "_uuid"));
                    loadFields(message, cursor);
                    messages.add(message);
                }
            } finally {
                // The cursor is closed before the handle is released. Both steps sit in finally
                // blocks, so an exception in loadFields leaves neither open.
                cursor.close();
            }
        } finally {
            releaseDatabase(db);
        }
        return messages;
    }

    /**
     * The category is written to unidade_pessoa_id and the start date to dh_leitura, and
     * loadFields reads them back from the same columns. Each date goes through formatDate with the
     * flag set to true.
     */
    private void fillValues(Message message, ContentValues values) {
        putBaseValues(message, values);
        values.put("condominio_id", message.getCondominioId());
        values.put("pessoa_id_destinatario", message.getRecipientId());
        values.put("unidade_pessoa_id", message.getCategory());
        values.put("remetente_nome", message.getSenderName());
        values.put("unidade_id", message.getUnitId());
        values.put("prioridade", message.getPriority());
        values.put("titulo", message.getTitle());
        values.put("conteudo_texto", message.getContent());
        values.put("link_complemento", message.getLinkComplement());
        values.put("dh_publicacao", formatDate(message.getPublicationDate(), true));
        values.put("dh_leitura", formatDate(message.getStartDate(), true));
        values.put("dh_remocao", formatDate(message.getRemovalDate(), true));
        values.put("mensagem_grupo_descricao", message.getGroupDescription());
        values.put("resposta_obrigatoriedade", message.getResponseRequirement());
        values.put("resposta_dh_limite", formatDate(message.getResponseDeadline(), true));
        values.put("respostas_possiveis", message.getOptionsText());
        values.put("resposta_enviada", message.getResponse());
        values.put("resposta_dh_envio", formatDate(message.getResponseDate(), true));
        values.put("eid", message.getReference());
    }

    @Override
    protected long insert(BaseEntity object) {
        Message message = (Message) object;
        SQLiteDatabase db = writableDatabase();
        long result;
        try {
            ContentValues values = new ContentValues();
            // Stamps the entity with the current time before its values are collected.
            message.setDate(new Date());
            fillValues(message, values);
            // insertOrThrow raises an SQLException rather than returning -1. setDbId therefore
            // runs only for a row that was stored, and the finally still releases the handle.
            result = db.insertOrThrow("mensagem", null, values);
            message.setDbId(result);
        } finally {
            releaseDatabase(db);
        }
        return result;
    }

    @Override
    protected void loadFields(BaseEntity object, Cursor cursor) {
        super.loadFields(object, cursor);
        Message message = (Message) object;

        message.setTitle(readString(cursor, "titulo"));
        message.setContent(readString(cursor, "conteudo_texto"));
        message.setLinkComplement(readString(cursor, "link_complemento"));
        message.setPriority(readInt(cursor, "prioridade"));
        message.setPublicationDate(readDate(cursor, "dh_publicacao"));
        message.setStartDate(readDate(cursor, "dh_leitura"));
        message.setRemovalDate(readDate(cursor, "dh_remocao"));
        message.setUnitId(readString(cursor, "unidade_id"));
        message.setCategory(readString(cursor, "unidade_pessoa_id"));
        message.setRecipientId(readString(cursor, "pessoa_id_destinatario"));
        message.setSenderName(readString(cursor, "remetente_nome"));
        message.setCondominioId(readString(cursor, "condominio_id"));
        message.setGroupDescription(readString(cursor, "mensagem_grupo_descricao"));
        message.setResponseRequirement(readString(cursor, "resposta_obrigatoriedade"));
        message.setOptionsFromText(readString(cursor, "respostas_possiveis"));
        message.setResponseDeadline(readDate(cursor, "resposta_dh_limite"));
        message.setResponse(readString(cursor, "resposta_enviada"));
        message.setResponseDate(readDate(cursor, "resposta_dh_envio"));
        message.setReference(readString(cursor, "eid"));
    }

    @Override
    protected boolean update(BaseEntity object) {

        Message message = (Message) object;
        SQLiteDatabase db = writableDatabase();
        try {
            ContentValues values = new ContentValues();
            message.setDate(new Date());
            fillValues(message, values);
            // Matches the row by its numeric _id, not its uuid. Returns true only when at least
            // one row changed, so an entity whose dbId has no row gives false.
            return db.update("mensagem", values, "_id = ?", new String[]{String.valueOf(message.getDbId())}) > 0;
        } finally {
            releaseDatabase(db);
        }
    }

    public Message findByUuid(String uuid) {
        // With limit "1", only the first match in dh_publicacao order is kept. Returns null when
        // no row has that uuid.
        List messages = queryMessages("_uuid=?", new String[]{uuid}, "1");
        return messages.size() > 0 ? (Message) messages.get(0) : null;
    }

    public List findAll() {
        return queryMessages(null, null, null);
    }

    /**
     * Returns the new row id after an insert and the existing dbId after a successful update. It
     * returns -1 when update changes no row; for example, a message with dbId 7 whose row was
     * deleted gives -1.
     */
    public long save(Message message) {
        long result = message.getDbId();
        if (message.isNew()) {
            result = insert(message);
        } else {
            if (!update(message)) {
                result = -1;
            }
        }
        return result;
    }
}
