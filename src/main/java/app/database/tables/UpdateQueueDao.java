/*
 * Keeps a persistent queue of item references; each row holds a queue name, an item uuid and a
 * registration time. enqueue writes a row directly from its arguments, and dequeue deletes rows by
 * queue name and item uuid. findRecent reads rows back as KeyedRecord entities in ascending
 * dh_registro order. The insert and update overrides serve the parent's entity-based path through
 * fillValues and loadFields.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.model.BaseEntity;
import app.model.CoreDataSource;
import app.model.KeyedRecord;

public class UpdateQueueDao extends TableHandler {

    /**
     * Projection passed through withBaseColumns; besides the queue columns it also names _id and
     * _uuid.
     */
    private static final String[] columns = new String[]{
            "_id", "_uuid", "queue_name", "dh_registro", "item_uuid",
    };

    public UpdateQueueDao(CoreDataSource session, SchemaHelper schemaHelper) {
        super(schemaHelper);
    }

    /**
     * The record's code is stored as item_uuid and queuedAt as dh_registro. loadFields reverses this
     * mapping.
     */
    private void fillValues(KeyedRecord item, ContentValues values) {
        putBaseValues(item, values);
        values.put("queue_name", item.getName());
        values.put("dh_registro", formatDate(item.getQueuedAt(), true));
        values.put("item_uuid", item.getCode());
    }

    /**
     * Random version-4 UUID used as the _uuid of each row that enqueue creates.
     */
    private String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE _update_queue(" +
                baseColumnsSql() +
                "queue_name TEXT NOT NULL, " +
                "dh_registro TEXT NOT NULL," +
                "item_uuid TEXT NOT NULL " +
                ");");
    }

    public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private List queryItems(String selection, String[] selectionArgs, String limit) {
        List items = new ArrayList();
        SQLiteDatabase db = readableDatabase();
        try {
            // Sorted by dh_registro ascending, so the earliest rows come first and a limit keeps
            // those.
            Cursor cursor = db.query("_update_queue", withBaseColumns(columns), selection, selectionArgs, null, null, "dh_registro", limit);
            try {
                while (cursor.moveToNext()) {
                    // Each record is built with the no-argument constructor and filled entirely
                    // from the row.
                    KeyedRecord item = new KeyedRecord();
                    loadFields(item, cursor);
                    items.add(item);
                }
            } finally {
                cursor.close();
            }
        } finally {
            releaseDatabase(db);
        }
        return items;
    }

    @Override
    protected long insert(BaseEntity object) {
        KeyedRecord item = (KeyedRecord) object;
        SQLiteDatabase db = writableDatabase();
        long result;
        try {
            ContentValues values = new ContentValues();
            item.setDate(new Date());
            fillValues(item, values);
            result = db.insertOrThrow("_update_queue", null, values);
            item.setDbId(result);
        } finally {
            releaseDatabase(db);
        }
        return result;
    }

    @Override
    protected void loadFields(BaseEntity object, Cursor cursor) {
        super.loadFields(object, cursor);
        KeyedRecord item = (KeyedRecord) object;
        item.setName(readString(cursor, "queue_name"));
        item.setCode(readString(cursor, "item_uuid"));
        item.setQueuedAt(readDate(cursor, "dh_registro"));
    }

    @Override
    protected boolean update(BaseEntity object) {
        KeyedRecord item = (KeyedRecord) object;
        SQLiteDatabase db = writableDatabase();
        try {
            ContentValues values = new ContentValues();
            item.setDate(new Date());
            fillValues(item, values);
            return db.update("_update_queue", values, "_id = ?", new String[]{String.valueOf(item.getDbId())}) > 0;
        } finally {
            releaseDatabase(db);
        }
    }

    /**
     * Builds the row by hand instead of through fillValues. It sets the updated-at column and
     * dh_registro to the current time and gives the row a fresh _uuid. No duplicate check runs, so
     * enqueuing the same pair twice stores two rows.
     */
    public void enqueue(String queueName, String itemUuid) {
        SQLiteDatabase db = writableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(TableHandler.updatedAtColumn, formatDate(new Date(), true));
            values.put("_uuid", generateUuid());
            values.put("dh_registro", formatDate(new Date(), true));
            values.put("queue_name", queueName);
            values.put("item_uuid", itemUuid);
            db.insertOrThrow("_update_queue", null, values);
        } finally {
            releaseDatabase(db);
        }
    }

    /**
     * Returns up to limit rows from the start of the ascending order. For example, with 25 rows
     * queued and limit 10, the 10 earliest by dh_registro come back.
     */
    public List findRecent(int limit) {
        return queryItems(null, null, String.valueOf(limit));
    }

    /**
     * Deletes every row with this queue name and item uuid, so a pair that was enqueued twice goes
     * in one call. A pair with no rows deletes nothing and raises no error.
     */
    public void dequeue(String queueName, String itemUuid) {
        SQLiteDatabase db = writableDatabase();
        try {
            db.delete("_update_queue", "queue_name = ? AND item_uuid = ?", new String[]{queueName, itemUuid});
        } finally {
            releaseDatabase(db);
        }
    }
}
