/*
 * Base class for the table handlers. It holds the open helper and supplies the three base columns
 * (_id, _uuid and the update timestamp) for table creation, query projections and ContentValues.
 * It also provides typed cursor readers, date formatting, and save, which chooses between insert
 * and update. Subclasses implement insert and update and extend loadFields, calling super first so
 * the base fields are filled.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.model.BaseEntity;
import app.util.DateTimeUtils;

public abstract class TableHandler {

    protected static final String[] uuidColumns = {"_uuid"};

    /**
     * Used for the DDL, projections, ContentValues and loadFields alike, so all of them stay on
     * the same column name.
     */
    protected static String updatedAtColumn = "_atualizacao";

    /**
     * The trailing ", " lets subclasses concatenate their own column definitions straight after
     * it.
     */
    protected static String baseColumnsSql() {
        return "_id INTEGER PRIMARY KEY AUTOINCREMENT, _uuid TEXT NOT NULL, " + updatedAtColumn + " TEXT NOT NULL, ";
    }

    /**
     * A missing column makes getColumnIndex return -1. These readers log a warning and return null
     * or a default instead of passing -1 to the cursor.
     */
    protected static Long readLong(Cursor cursor, String columnName) {
        int colIndex = cursor.getColumnIndex(columnName);
        if (colIndex < 0) {
            Log.w("TableHandler", "Coluna não encontrada - readLong: '" + columnName + "'.");
            return null;
        }
        return cursor.getLong(colIndex);
    }


    protected static String readString(Cursor cursor, String columnName) {
        int colIndex = cursor.getColumnIndex(columnName);
        if (colIndex < 0) {
            Log.w("TableHandler", "Coluna não foi encontrada-readString: '" + columnName + "'.");
            return null;
        }
        return cursor.getString(colIndex);
    }

    private BaseDatabaseHelper openHelper;

    public TableHandler(BaseDatabaseHelper openHelper) {
        this.openHelper = openHelper;
    }

    protected void releaseDatabase(SQLiteDatabase db) {
        // The database is intentionally left open.
    }

    /**
     * Parsing is delegated to DateTimeUtils.parseDate. The value may be null when the column is
     * missing.
     */
    protected Date readDate(Cursor cursor, String columnName) {
        String value = readString(cursor, columnName);
        return DateTimeUtils.parseDate(value);
    }

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * A null date gives "" rather than null. With time the pattern is yyyy-MM-dd HH:mm:ss, without
     * it yyyy-MM-dd. Locale.US keeps the digits ASCII whatever the device locale is.
     */
    protected String formatDate(Date date, boolean withTime) {
        if (date == null)
            return "";
        SimpleDateFormat formater = withTime ? dateTimeFormat : this.dateFormat;
        return formater.format(date);
    }

    /**
     * Builds the projection by placing the base columns first. For example, VotingTable's 11
     * columns become a 14-entry array, with _id, _uuid and the update column at indexes 0 to 2.
     */
    protected String[] withBaseColumns(String[] columns) {

        //copiando array de columns para newColumns com tamanho +3

        String[] newColumns = new String[columns.length + 3];

        newColumns[0] = "_id";
        newColumns[1] = "_uuid";
        newColumns[2] = updatedAtColumn;

        int count = columns.length;
        for (int i = 0; i < count; i++) {
            newColumns[i + 3] = columns[i];
        }

        return newColumns;
    }

    protected BaseDatabaseHelper getOpenHelper() {
        return openHelper;
    }


    protected SQLiteDatabase readableDatabase() {
        return openHelper.getReadableDatabase();
    }

    protected SQLiteDatabase writableDatabase() {
        return openHelper.getWritableDatabase();
    }

    protected abstract long insert(BaseEntity entity);

    /**
     * A missing _id column leaves the entity with id 0.
     */
    protected void loadFields(BaseEntity entity, Cursor cursor) {
        Long id = readLong(cursor, "_id");
        entity.setDbId(id == null ? 0 : id);

        entity.setUuid(readString(cursor, "_uuid"));
        entity.setDate(readDate(cursor, updatedAtColumn));
    }

    protected boolean readBoolean(Cursor cursor, String columnName) {
        return readBooleanOrDefault(cursor, columnName, false);
    }


    /**
     * Only a stored value of exactly 1 reads as true. A missing column gives the supplied default.
     */
    protected boolean readBooleanOrDefault(Cursor cursor, String columnName, boolean defaultVlaue) {
        int colIndex = cursor.getColumnIndex(columnName);
        if (colIndex < 0) {
            Log.w("TableHandler", "Coluna não encontrada - readBoolean: '" + columnName + "'.");
            return defaultVlaue;
        }
        return cursor.getLong(colIndex) == 1l;
    }

    protected abstract boolean update(BaseEntity entity);

    protected double readDouble(Cursor c, String columnName) {
        int colIndex = c.getColumnIndex(columnName);
        if (colIndex < 0) {
            Log.w("TableHandler", "Coluna não encontrada - readDouble: '" + columnName + "'.");
            return Double.NaN;
        }
        return c.getDouble(colIndex);
    }

    protected Integer readInt(Cursor cursor, String columnName) {
        int colIndex = cursor.getColumnIndex(columnName);
        if (colIndex < 0) {
            Log.w("TableHandler", "Coluna não encontrada-readInt: '" + columnName + "'.");
            return null;
        }
        return cursor.getInt(colIndex);
    }


    /**
     * Uses isNew to choose the path. An update returns the existing id whatever its result, and an
     * insert returns and assigns the new rowid.
     */
    public long save(BaseEntity entity) {
        long key = entity.getDbId();

        if (entity.isNew() == false) {
            update(entity);
        } else {
            key = insert(entity);
            entity.setDbId(key);
        }
        return key;
    }

    /**
     * Insere os uuid e atualizacao do valores
     */
    public void putBaseValues(BaseEntity entity, ContentValues values) {
        // Subclasses set the entity date before calling this, so the timestamp written is the
        // moment of that save.
        Date updated = entity.getDate();

        values.put(updatedAtColumn, formatDate(updated, true));
        values.put("_uuid", entity.getUuid());
    }
}
