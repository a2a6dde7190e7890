/*
 * Persists Incident entities in the ocorrencia table and reads them back. Paired fillValues and
 * loadFields mappings serve insert and update, and save chooses between the two. Reads go through
 * a shared query helper sorted by dh_registro descending. save also cascades to the incident's
 * attachments: after writing the incident row, it saves each SyncItem from getItems through an
 * OccurrenceAttachmentDao built on the same open helper.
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
import app.model.Incident;
import app.model.SyncItem;

public class OccurrenceDao extends TableHandler {

    private CoreDataSource session;

    /**
     * Columns requested on reads besides the base columns. Any column that loadFields reads by
     * name must be listed here or in the base set.
     */
    private static final String[] columns = new String[]{
        "pessoa_id_operador",
        "ocorrencia_tipo_id",
        "ocorrencia_tipo_descricao",
        "condominio_protocolo_id",
        "protocolo_numero",
        "dh_registro",
        "pessoa_id_reclamante",
        "dh_recepcao",
        "conteudo",
        "dh_resposta",
        "resposta",
        "situacao",
        "condominio_id",
        "subcondominio_id",
        "torre_id",
        "unidade_id",
        "recurso_id",
        "nomes_envolvidos",
        "latitude",
        "longitude",
        "dh_ocorrencia"
    };

    public OccurrenceDao(CoreDataSource session, SchemaHelper schemaHelper) {
        super(schemaHelper);
        this.session = session;
    }

    /**
     * pessoa_id_operador, ocorrencia_tipo_id, dh_registro, pessoa_id_reclamante, conteudo,
     * situacao, condominio_id and dh_ocorrencia are NOT NULL. fillValues must give each of them a
     * value, or insertOrThrow throws.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ocorrencia(" +
            baseColumnsSql() +
            "pessoa_id_operador TEXT NOT NULL, " +
            "ocorrencia_tipo_id INT NOT NULL," +
            "ocorrencia_tipo_descricao TEXT NULL," +
            "condominio_protocolo_id TEXT NULL," +
            "protocolo_numero TEXT NULL," +
            "dh_registro TEXT NOT NULL," +
            "pessoa_id_reclamante TEXT NOT NULL, " +
            "dh_recepcao TEXT NULL, " +
            "conteudo TEXT NOT NULL," +
            "dh_resposta TEXT NULL," +
            "resposta TEXT NULL," +
            "situacao TEXT NOT NULL," +
            "condominio_id TEXT NOT NULL," +
            "subcondominio_id TEXT NULL," +
            "torre_id TEXT NULL," +
            "unidade_id TEXT NULL," +
            "recurso_id TEXT NULL," +
            "nomes_envolvidos TEXT NULL, " +
            "latitude NUMERIC NULL," +
            "longitude NUMERIC NULL," +
            "dh_ocorrencia TEXT NOT NULL " +
        ");");
    }

    /**
     * Runs only for databases at schema version 33 or earlier. The ALTER has no try/catch, so a
     * failure reaches the caller of the upgrade.
     */
    public static void addResponseDateColumn(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 33) {
            db.execSQL("ALTER TABLE ocorrencia ADD dh_resposta TEXT NULL");
        }
    }

    /**
     * Rows are sorted by dh_registro descending, a column fillValues fills from getEndDate. limit
     * is the SQL LIMIT as text, or null for no limit.
     */
    private List queryOccurrences(String selection, String[] selectionArgs, String limit) {
        List occurrences = new ArrayList();
        SQLiteDatabase db = readableDatabase();
        try {
            Cursor cursor = db.query("ocorrencia", withBaseColumns(columns), selection, selectionArgs, null, null, "dh_registro DESC", limit);
            try {
                while (cursor.moveToNext()) {
                    Incident occurrence = new Incident(session, readString(cursor, "_uuid"));
                    loadFields(occurrence, cursor);
                    occurrences.add(occurrence);
                }
            } finally {
                cursor.close();
            }
        } finally {
            releaseDatabase(db);
        }
        return occurrences;
    }

    /**
     * Several columns take getters with other names. pessoa_id_operador holds the type,
     * ocorrencia_tipo_id the priority, condominio_protocolo_id the details, and dh_registro the
     * end date. loadFields reads each column back into the matching setter.
     */
    private void fillValues(Incident occurrence, ContentValues values) {
        putBaseValues(occurrence, values);
        values.put("pessoa_id_operador", occurrence.getType());
        values.put("ocorrencia_tipo_id", occurrence.getPriority());
        values.put("ocorrencia_tipo_descricao", occurrence.getTypeDescription());
        values.put("condominio_protocolo_id", occurrence.getDetails());
        values.put("protocolo_numero", occurrence.getProtocolNumber());
        values.put("dh_registro", formatDate(occurrence.getEndDate(), true));
        values.put("pessoa_id_reclamante", occurrence.getComplainantId());
        values.put("dh_recepcao", formatDate(occurrence.getReceptionDate(), true));
        values.put("conteudo", occurrence.getContent());
        values.put("dh_resposta", formatDate(occurrence.getResponseDate(), true));
        values.put("resposta", occurrence.getResponse());
        values.put("situacao", occurrence.getStatus());
        values.put("condominio_id", occurrence.getCondominioId());
        values.put("subcondominio_id", occurrence.getSubcondominioId());
        values.put("torre_id", occurrence.getTowerId());
        values.put("unidade_id", occurrence.getUnitId());
        values.put("recurso_id", occurrence.getResourceId());
        values.put("nomes_envolvidos", occurrence.getInvolvedNames());
        values.put("longitude", occurrence.getLongitude());
        values.put("latitude", occurrence.getLatitude());
        values.put("longitude", occurrence.getLongitude());
        values.put("dh_ocorrencia", formatDate(occurrence.getOccurrenceDate(), true));
    }

    @Override
    protected long insert(BaseEntity object) {
        Incident occurrence = (Incident) object;
        SQLiteDatabase db = writableDatabase();
        long result;
        try {
            ContentValues values = new ContentValues();
            // Stamps the current time on the entity before its values are built.
            occurrence.setDate(new Date());
            fillValues(occurrence, values);
            // insertOrThrow throws on failure, so setDbId runs only for a stored row, and the
            // finally still releases the handle.
            result = db.insertOrThrow("ocorrencia", null, values);
            occurrence.setDbId(result);
        } finally {
            releaseDatabase(db);
        }
        return result;
    }

    @Override
    protected void loadFields(BaseEntity object, Cursor cursor) {
        super.loadFields(object, cursor);
        Incident occurrence = (Incident) object;

        occurrence.setType(readString(cursor, "pessoa_id_operador"));
        occurrence.setComplainantId(readString(cursor, "pessoa_id_reclamante"));
        occurrence.setPriority(readInt(cursor, "ocorrencia_tipo_id"));
        occurrence.setTypeDescription(readString(cursor, "ocorrencia_tipo_descricao"));
        occurrence.setDetails(readString(cursor, "condominio_protocolo_id"));
        occurrence.setProtocolNumber(readString(cursor, "protocolo_numero"));
        occurrence.setEndDate(readDate(cursor, "dh_registro"));
        occurrence.setReceptionDate(readDate(cursor, "dh_recepcao"));
        occurrence.setResponseDate(readDate(cursor, "dh_resposta"));
        occurrence.setContent(readString(cursor, "conteudo"));
        occurrence.setResponse(readString(cursor, "resposta"));
        occurrence.setStatus(readString(cursor, "situacao"));
        occurrence.setCondominioId(readString(cursor, "condominio_id"));
        occurrence.setSubcondominioId(readString(cursor, "subcondominio_id"));
        occurrence.setTowerId(readString(cursor, "torre_id"));
        occurrence.setUnitId(readString(cursor, "unidade_id"));
        occurrence.setResourceId(readString(cursor, "recurso_id"));
        occurrence.setInvolvedNames(readString(cursor, "nomes_envolvidos"));
        occurrence.setLatitude(readDouble(cursor, "latitude"));
        occurrence.setLongitude(readDouble(cursor, "longitude"));
        occurrence.setOccurrenceDate(readDate(cursor, "dh_ocorrencia"));
    }

    @Override
    protected boolean update(BaseEntity object) {
        Incident occurrence = (Incident) object;
        SQLiteDatabase db = writableDatabase();
        try {
            ContentValues values = new ContentValues();
            occurrence.setDate(new Date());
            fillValues(occurrence, values);
            // Matches the row by _id. Returns true only if at least one row changed.
            return db.update("ocorrencia", values, "_id = ?", new String[]{String.valueOf(occurrence.getDbId())}) > 0;
        } finally {
            releaseDatabase(db);
        }
    }

    public Incident findByUuid(String uuid) {
        // Stops after the first match. Returns null when no row has that uuid.
        List occurrences = queryOccurrences("_uuid=?", new String[]{uuid}, "1");
        return occurrences.size() > 0 ? (Incident) occurrences.get(0) : null;
    }

    public List findAll() {
        return queryOccurrences(null, null, null);
    }

    /**
     * The incident row is written first, so a new incident has its row id before its items are
     * saved. The return value is the new id after an insert, and the existing dbId otherwise. No
     * transaction wraps these writes, so an exception while saving one attachment leaves the
     * incident and the attachments saved before it in the database.
     */
    public long save(Incident occurrence) {
        long result = occurrence.getDbId();
        if (occurrence.isNew()) {
            result = insert(occurrence);
        } else {
            update(occurrence);
        }
        // The attachment DAO is built on this handler's open helper, so both DAOs write to the
        // same database.
        OccurrenceAttachmentDao dao = new OccurrenceAttachmentDao(getOpenHelper());
        // Each item is inserted or updated according to its own isNew state. If the list is empty,
        // only the incident is written.
        for (SyncItem attachment : (List<SyncItem>) occurrence.getItems()) {
            dao.save(attachment);
        }
        return result;
    }
}
