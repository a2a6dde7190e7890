/*
 * Stores occurrence attachments, held as SyncItem entities, in the ocorrencia_anexo table and
 * loads them back. fillValues and loadFields are a matching pair of column mappings used by
 * insert, update and the query helper, and save dispatches on isNew. Reads go through
 * queryAttachments, which sorts by dh_registro descending and holds the database handle only while
 * one cursor is read.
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
import app.model.SyncItem;

public class OccurrenceAttachmentDao extends TableHandler {

    private CoreDataSource session;

    /**
     * Columns requested on reads besides the base columns. Each name that loadFields reads must be
     * listed here or in the base set.
     */
    private static final String[] columns = new String[]{
            "ocorrencia_id", "descricao", "anexo", "tipo_mime", "dh_registro", "dh_recepcao", "latitude", "longitude"
    };

    public OccurrenceAttachmentDao(BaseDatabaseHelper schemaHelper) {
        super(schemaHelper);
    }

    /**
     * ocorrencia_id and dh_registro are NOT NULL. latitude and longitude use NUMERIC affinity, so
     * the doubles from fillValues are stored as numbers.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ocorrencia_anexo(" +
                baseColumnsSql() +
                "ocorrencia_id INT NOT NULL," +
                "descricao TEXT NULL," +
                "anexo TEXT NULL," +
                "tipo_mime TEXT NULL," +
                "dh_registro TEXT NOT NULL," +
                "dh_recepcao TEXT NULL, " +
                "latitude NUMERIC NULL," +
                "longitude NUMERIC NULL" +
                ");");
    }

    /**
     * Makes no schema change for any pair of versions.
     */
    public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    /**
     * Returns at most limit rows, or all rows when limit is null, in descending dh_registro text
     * order. Each row becomes a SyncItem keyed by _uuid and filled by loadFields.
     */
    private List queryAttachments(String selection, String[] selectionArgs, String limit) {
        List attachments = new ArrayList();
        SQLiteDatabase db = readableDatabase();
        try {
            Cursor cursor = db.query("ocorrencia_anexo", withBaseColumns(columns), selection, selectionArgs, null, null, "dh_registro DESC", limit);
            try {
                while (cursor.moveToNext()) {
                    SyncItem attachment = new SyncItem(session, readString(cursor, "_uuid"));
                    loadFields(attachment, cursor);
                    attachments.add(attachment);
                }
            } finally {
                cursor.close();
            }
        } finally {
            releaseDatabase(db);
        }
        return attachments;
    }

    /**
     * The generic SyncItem fields carry the attachment data. The identifier is the occurrence id,
     * the name is the attachment, the code is the MIME type, the value is the latitude and the
     * secondary value is the longitude. loadFields uses the same pairing, so changing one side
     * means changing the other.
     */
    private void fillValues(SyncItem attachment, ContentValues values) {
        putBaseValues(attachment, values);
        values.put("ocorrencia_id", attachment.getIdentifier());
        values.put("descricao", attachment.getDescription());
        values.put("anexo", attachment.getName());
        values.put("tipo_mime", attachment.getCode());
        values.put("dh_registro", formatDate(attachment.getCreatedDate(), true));
        values.put("dh_recepcao", formatDate(attachment.getSentDate(), true));
        values.put("longitude", attachment.getSecondaryValue());
        values.put("latitude", attachment.getValue());
    }

    @Override
    protected long insert(BaseEntity object) {
        SyncItem attachment = (SyncItem) object;
        SQLiteDatabase db = writableDatabase();
        long result;
        try {
            ContentValues values = new ContentValues();
            attachment.setDate(new Date());
            fillValues(attachment, values);
            result = db.insertOrThrow("ocorrencia_anexo", null, values);
            attachment.setDbId(result);
        } finally {
            releaseDatabase(db);
        }
        return result;
    }

    @Override
    protected void loadFields(BaseEntity object, Cursor cursor) {
        super.loadFields(object, cursor);
        SyncItem attachment = (SyncItem) object;

        attachment.setIdentifier(readString(cursor, "ocorrencia_id"));
        attachment.setDescription(readString(cursor, "descricao"));
        attachment.setName(readString(cursor, "anexo"));
        attachment.setCode(readString(cursor, "tipo_mime"));
        attachment.setCreatedDate(readDate(cursor, "dh_registro"));
        attachment.setSentDate(readDate(cursor, "dh_recepcao"));
        attachment.setValue(readDouble(cursor, "latitude"));
        attachment.setSecondaryValue(readDouble(cursor, "longitude"));
    }

    @Override
    protected boolean update(BaseEntity object) {
        SyncItem attachment = (SyncItem) object;
        SQLiteDatabase db = writableDatabase();
        try {
            ContentValues values = new ContentValues();
            attachment.setDate(new Date());
            fillValues(attachment, values);
            return db.update("ocorrencia_anexo", values, "_id = ?", new String[]{String.valueOf(attachment.getDbId())}) > 0;
        } finally {
            releaseDatabase(db);
        }
    }

    public List findByOccurrenceId(String occurrenceId) {
        // Caps the result at 100 rows; further attachments of the same occurrence are not
        // returned.
        return queryAttachments("ocorrencia_id=?", new String[]{occurrenceId}, "100");
    }

    /**
     * Returns the new row id after an insert. For an existing item it returns the unchanged dbId,
     * whatever update reports.
     */
    public long save(SyncItem attachment) {
        long result = attachment.getDbId();
        if (attachment.isNew()) {
            result = insert(attachment);
        } else {
            update(attachment);
        }
        return result;
    }
}
