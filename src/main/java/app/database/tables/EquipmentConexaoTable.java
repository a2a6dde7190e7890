/*
 * Stores per-equipment connection settings as attribute/value rows keyed by equipment id, type and
 * attribute. findValueByKeys reads one value for that key triple. saveValue looks the triple up,
 * then changes the found row through update or adds a row through insert, so repeated saves keep
 * one row per triple. The static createTable and upgradeTable are called from SchemaHelper's
 * create and upgrade hooks.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model.BaseEntity;
import app.model.ConnectionSetting;
import app.model.CoreDataSource;

import java.util.Date;

public class EquipmentConexaoTable extends TableHandler {

    private static final String[] columns = {"atributo", "equipamento_id", "valor", "tipo"};
    /**
     * Passed to settings loaded from the table in saveValue.
     */
    private final CoreDataSource dataSource;

    public EquipmentConexaoTable(CoreDataSource dataSource, BaseDatabaseHelper helper) {
        super(helper);
        this.dataSource = dataSource;
    }

    private long insert(ConnectionSetting entryValue) {
        long id;
        SQLiteDatabase db = writableDatabase();
        try {
            ContentValues values = new ContentValues();
            // The date is refreshed on every insert and update before the values are filled.
            entryValue.setDate(new Date());
            fillValues(entryValue, values);
            id = db.insertOrThrow("equipamento_conexao", null, values);
            entryValue.setDbId(id);
        } finally {
            releaseDatabase(db);
        }

        return id;
    }

    public static void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes this call harmless when the table is already there, which
        // upgradeTable depends on.
        String sqlCommand = "CREATE TABLE IF NOT EXISTS equipamento_conexao("
                + baseColumnsSql()
                + "atributo TEXT NULL, " + "valor TEXT NULL, "
                + "tipo TEXT NULL, equipamento_id TEXT NULL );";

        db.execSQL(sqlCommand);
        Log.i("TableHandler", "Tabela criada: equipamento_conexao");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases from version 25 or earlier get the table created. For newer ones nothing is
        // done, because the table already exists.
        if (oldVersion <= 25) {
            createTable(db);
        }
    }

    /**
     * saveValue and findValueByKeys depend on this pairing of fields with columns. loadFields must
     * mirror it.
     */
    private void fillValues(ConnectionSetting entryValue, final ContentValues values) {
        super.putBaseValues(entryValue, values);

        values.put("atributo", entryValue.getAttribute());
        values.put("valor", entryValue.getValue());
        values.put("tipo", entryValue.getType());
        values.put("equipamento_id", entryValue.getEquipmentId());
    }

    private boolean update(ConnectionSetting entryValue) {
        SQLiteDatabase db = writableDatabase();
        try {
            ContentValues values = new ContentValues();
            entryValue.setDate(new Date());
            fillValues(entryValue, values);

            // Unlike CondominioTable, rows here are matched by the numeric _id, so the entity must
            // carry the db id that loadFields set. The result is true when at least one row
            // changed.
            return db.update("equipamento_conexao", values,
                    "_id = ?", new String[]{String.valueOf(entryValue.getDbId())}) > 0;
        } finally {
            releaseDatabase(db);
        }
    }

    @Override
    protected long insert(BaseEntity entity) {
        return insert((ConnectionSetting) entity);
    }

    @Override
    protected void loadFields(BaseEntity entity, Cursor cursor) {

        // The base columns load first, which gives the entity the id used later by update.
        super.loadFields(entity, cursor);
        final ConnectionSetting entryValue = (ConnectionSetting) entity;

        entryValue.setAttribute(readString(cursor, "atributo"));
        entryValue.setValue(readString(cursor, "valor"));
        entryValue.setType(readString(cursor, "tipo"));
        entryValue.setEquipmentId(readString(cursor, "equipamento_id"));

    }

    @Override
    protected boolean update(BaseEntity entity) {
        return update((ConnectionSetting) entity);
    }

    public String findValueByKeys(String mac, String control, String cfgkey) {
        String value = null;
        SQLiteDatabase dbase = readableDatabase();
        try {

            // Only the valor column is projected, and the limit of "1" takes the first row
            // matching equipment id, type and attribute. When nothing matches, value stays null.
            Cursor querycursor =
                    dbase.query(
                            "equipamento_conexao",
                            new String[]{"valor"},
                            "equipamento_id = ? AND (tipo = ?) AND (atributo = ?)",
                            new String[]{mac, control, cfgkey},
                            null,
                            null,
                            null, "1");

            try {
                if (querycursor.moveToNext()) {
                    value = readString(querycursor, "valor");

                }
            } finally {
                querycursor.close();
            }
        } finally {
            releaseDatabase(dbase);
        }

        return value;

    }

    // Atualiza o valor existente ou insere um novo registro
    public void saveValue(String mac, String control, String cfgkey, String cfgvalue) {
        SQLiteDatabase dbase = readableDatabase();
        try {

            ConnectionSetting item = null;
            // Uses the same key triple as findValueByKeys but loads the full row, so the base
            // fields, including the db id, are available for update.
            Cursor querycursor =
                    dbase.query(
                            "equipamento_conexao",
                            withBaseColumns(columns),
                            "equipamento_id = ? AND (tipo = ?) AND (atributo = ?)",
                            new String[]{mac, control, cfgkey},
                            null,
                            null,
                            null, "1");

            try {
                if (querycursor.moveToNext()) {
                    item = new ConnectionSetting(this.dataSource);
                    loadFields(item, querycursor);
                }
            } finally {
                querycursor.close();
            }

            // For example, saveValue("AA", "ctl", "port", "8080") inserts a row. A later
            // saveValue("AA", "ctl", "port", "9090") finds that row and only its valor changes.
            if (item != null) {
                item.setValue(cfgvalue);
                update(item);

            } else {
                // A new setting is built with a null data source and the full key triple, so later
                // lookups by the same triple find it.
                item = new ConnectionSetting(null);
                item.setEquipmentId(mac);
                item.setType(control);
                item.setAttribute(cfgkey);
                item.setValue(cfgvalue);
                insert(item);

            }
        } finally {
            releaseDatabase(dbase);
        }

    }

}
