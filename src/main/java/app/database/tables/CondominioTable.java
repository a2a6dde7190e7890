/*
 * Maps Condominio entities to the condominio table and back, on top of TableHandler's base columns
 * and database access. insert and update both stamp the date and go through fillValues, while
 * loadFields reads the same columns back. findByCodigo looks up a single row by code. The static
 * createTable and upgradeTable are called from the database helpers' create and upgrade hooks.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.BaseEntity;
import app.model.Condominio;

import java.util.Date;

// Tabela com os dados do condomínio
public class CondominioTable extends TableHandler {

    /**
     * These are the table-specific columns only; withBaseColumns adds the shared ones to each
     * query projection.
     */
    private static final String[] columns = {"codigo", "nome", "nome_reduzido", "parametros", "configuracoes", "latitude", "longitude"};

    public CondominioTable(SchemaHelper helper) {
        super(helper);
    }

    private long insert(Condominio config) {
        long id;
        SQLiteDatabase db = writableDatabase();
        try {
            ContentValues values = new ContentValues();
            // The date is set before fillValues, so the stored date is the time of this write.
            config.setDate(new Date());
            fillValues(config, values);
            // insertOrThrow throws when the insert fails, so setDbId runs only for a row that was
            // really inserted. The database is still released in the finally block.
            id = db.insertOrThrow("condominio", null, values);
            config.setDbId(id);
        } finally {
            releaseDatabase(db);
        }
        return id;
    }

    public static void createTable(SQLiteDatabase db) {
        // parametros and configuracoes are already part of a fresh table, so upgradeTable matters
        // only for databases created before those columns existed.
        db.execSQL("CREATE TABLE condominio("
                + baseColumnsSql()
                + "codigo TEXT NOT NULL, "
                + "nome TEXT NOT NULL, "
                + "nome_reduzido TEXT NULL,"
                + "parametros TEXT NULL,"
                + "configuracoes TEXT NULL,"
                + "latitude TEXT NULL,"
                + "longitude TEXT NULL);");

    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Thresholds are checked separately. Upgrading from version 30 adds both columns, from 100
        // only configuracoes, and from 150 neither. Each ALTER error is printed and swallowed, so
        // a column that already exists, for example on the second call during one upgrade, does
        // not stop the migration.
        if (oldVersion <= 37) {
            try {
                db.execSQL("ALTER TABLE condominio ADD COLUMN parametros TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion <= 143) {
            try {
                db.execSQL("ALTER TABLE condominio ADD COLUMN configuracoes TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void fillValues(Condominio config, final ContentValues values) {
        // The base values go in first. The table-specific puts must name the same columns that
        // createTable declares and that loadFields reads.
        super.putBaseValues(config, values);

        values.put("codigo", config.getCode());
        values.put("nome", config.getName());
        values.put("nome_reduzido", config.getShortName());
        values.put("parametros", config.getParamsJson());
        values.put("configuracoes", config.getConfig());
        values.put("latitude", config.getLatitude());
        values.put("longitude", config.getLongitude());
    }

    private boolean update(Condominio config) {
        SQLiteDatabase db = writableDatabase();
        try {
            ContentValues values = new ContentValues();
            config.setDate(new Date());
            fillValues(config, values);

            // Rows are matched by _uuid, not by the numeric id. The method returns true only when
            // at least one row changed, so an entity with no stored row gives false.
            return db.update("condominio", values,
                    "_uuid = ?", new String[]{config.getUuid()}) > 0;
        } finally {
            releaseDatabase(db);
        }
    }

    @Override
    protected long insert(BaseEntity entity) {
        return insert((Condominio) entity);
    }

    @Override
    protected void loadFields(BaseEntity entity, Cursor cursor) {
        // The base fields load first; the cast assumes the entity came from this table.
        super.loadFields(entity, cursor);
        Condominio request = (Condominio) entity;

        request.setCode(readString(cursor, "codigo"));
        request.setName(readString(cursor, "nome"));
        request.setShortName(readString(cursor, "nome_reduzido"));
        request.setParamsJson(readString(cursor, "parametros"));
        request.setConfig(readString(cursor, "configuracoes"));
        request.setLatitude(readString(cursor, "latitude"));
        request.setLongitude(readString(cursor, "longitude"));

    }

    @Override
    protected boolean update(BaseEntity entity) {
        return update((Condominio) entity);
    }

    public Condominio findByCodigo(String code) {
        Condominio result = null;
        SQLiteDatabase db = readableDatabase();
        try {
            // The limit of "1" returns at most the first row with this code. A missing code gives
            // null.
            Cursor cursor = db.query("condominio", withBaseColumns(columns), "codigo = ?", new String[]{code}, null, null, null, "1");
            try {
                if (cursor.moveToNext()) {
                    // _uuid is not in the columns array, so this read depends on withBaseColumns
                    // adding it to the projection.
                    result = new Condominio(readString(cursor, "_uuid"));
                    loadFields(result, cursor);
                }
            } finally {
                cursor.close();
            }
        } finally {
            releaseDatabase(db);
        }

        return result;
    }
}
