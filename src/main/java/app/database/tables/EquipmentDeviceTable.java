/*
 * Stores NetworkDevice entities in the equipamento_dispositivo SQLite table and reads them back.
 * The insert and update overrides both stamp the entity's date, build a ContentValues through
 * putValues and write with a writable database that is released in a finally block. loadFields
 * turns a row back into a device and is used by every query here. findByUuid checks a static map
 * shared by all instances before it queries, and it adds each device it loads; findByColumn and
 * listByEquipment always query and never touch that map. The static createTable and upgradeTable
 * build and migrate the schema.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.model.BaseEntity;
import app.model.CoreDataSource;
import app.model.Gate;
import app.model.NetworkDevice;

public class EquipmentDeviceTable extends TableHandler {

    /**
     * Table-specific columns. withBaseColumns adds the base columns to these to form every query
     * projection, so a column added to the table and to loadFields also has to be listed here to
     * be fetched.
     */
    private static final String[] columns = new String[]{
            "nome",
            "descricao",
            "equipamento_id",
            "sid",
            "visivel",
            "recurso_id",
            "acoes",
            "tipo",
            "ativo",
            "wireless",
            "interface",
            "protocolo",
            "configuracoes",
            "latitude",
            "longitude",
            "subcondominio_id",
            "torre_id",
            "unidade_id",
    };

    /**
     * Cache interno
     */
    private static Map cache = new ConcurrentHashMap();

    /**
     * Construtor da classe
     */
    public EquipmentDeviceTable(SchemaHelper dbSchemaHelper) {
        super(dbSchemaHelper);
    }

    /**
     * Preenche os campos no objeto
     *
     * @param entity Objeto a ser preenchido
     * @param cursor Cursor na linha selecionada
     */
    @Override
    protected void loadFields(BaseEntity entity, Cursor cursor) {
        super.loadFields(entity, cursor);
        NetworkDevice obj = (NetworkDevice) entity;
        obj.setSid(this.readInt(cursor, "sid"));
        obj.setName(readString(cursor, "nome"));
        obj.setDescription(readString(cursor, "descricao"));
        obj.setActions(readString(cursor, "acoes"));
        obj.setType(readString(cursor, "tipo"));
        obj.setWireless(readString(cursor, "wireless"));
        obj.setEquipmentId(this.readString(cursor, "equipamento_id"));
        obj.setResourceId(this.readString(cursor, "recurso_id"));
        obj.setInterfaceType(this.readString(cursor, "interface"));
        obj.setConfigurations(this.readString(cursor, "configuracoes"));
        obj.setProtocol(this.readString(cursor, "protocolo"));
        obj.setLatitude(this.readString(cursor, "latitude"));
        obj.setLongitude(this.readString(cursor, "longitude"));
        // Both flags pass true as the fallback to readBooleanOrDefault. putValues writes them back
        // as the strings "1" and "0".
        obj.setActive(this.readBooleanOrDefault(cursor, "ativo", true));
        obj.setVisible(this.readBooleanOrDefault(cursor, "visivel", true));
        obj.setSubcondominioId(this.readString(cursor, "subcondominio_id"));
        obj.setTowerId(this.readString(cursor, "torre_id"));
        obj.setUnitId(this.readString(cursor, "unidade_id"));
    }

    /**
     * Modifica o objeto no banco de dados
     */
    @Override
    protected boolean update(BaseEntity entity) {
        // Returns false when no row has the entity's _id. Passing any entity other than a
        // NetworkDevice makes the cast throw ClassCastException.
        return this.updateDevice((NetworkDevice) entity);
    }

    /**
     * Insere o objeto no banco de dados
     */
    @Override
    protected long insert(BaseEntity entity) {
        // Returns the new row id, which insertDevice also stores on the entity.
        return insertDevice((NetworkDevice) entity);
    }

    /**
     * Atualiza os valores no objeto principal
     */
    private void putValues(NetworkDevice obj, ContentValues values) {
        // Every device column is written, so an update overwrites all stored fields with the
        // object's current values, nulls included. nome is NOT NULL in the schema, so
        // insertOrThrow throws when getName returns null.
        super.putBaseValues(obj, values);
        values.put("sid", obj.getSid());
        values.put("nome", obj.getName());
        values.put("descricao", obj.getDescription());
        values.put("acoes", obj.getActions());
        values.put("tipo", obj.getType());
        values.put("wireless", obj.getWireless());
        values.put("equipamento_id", obj.getEquipmentId());
        values.put("recurso_id", obj.getResourceId());
        values.put("interface", obj.getInterfaceType());
        values.put("configuracoes", obj.getConfigurations());
        values.put("protocolo", obj.getProtocol());
        values.put("latitude", obj.getLatitude());
        values.put("longitude", obj.getLongitude());
        // SQLite's integer affinity on ativo and visivel converts the strings "1" and "0" to
        // integers when they are stored.
        values.put("ativo", obj.isActive() ? "1" : "0");
        values.put("visivel", obj.isVisible() ? "1" : "0");
        values.put("subcondominio_id", obj.getSubcondominioId());
        values.put("torre_id", obj.getTowerId());
        values.put("unidade_id", obj.getUnitId());
    }

    /**
     * Insere um objeto criado
     */
    private long insertDevice(NetworkDevice obj) {
        SQLiteDatabase db = this.writableDatabase();
        try {
            // obtem os campos
            ContentValues values = new ContentValues();

            // alimenta os campos
            obj.setDate(new Date());
            // setDate runs before the write, so the object in memory keeps the new time even when
            // insertOrThrow then throws.
            this.putValues(obj, values);

            // insere o item
            long id = db.insertOrThrow("equipamento_dispositivo", null, values);
            // The row id is kept on the entity because updateDevice later finds the row by _id.
            obj.setDbId(id);

            // sucesso
            return id;

        } finally {
            // This runs whether or not the insert threw; a failed insert reaches the caller as the
            // SQLException from insertOrThrow.
            this.releaseDatabase(db);
        }
    }

    /**
     * Modifica o registro
     */
    private boolean updateDevice(NetworkDevice obj) {
        SQLiteDatabase db = this.writableDatabase();
        try {
            // obtem os campos
            ContentValues values = new ContentValues();

            // alimenta os campos
            obj.setDate(new Date());
            this.putValues(obj, values);

            // atualiza os valores
            String[] whereArgs = {String.valueOf(obj.getDbId())};
            // The row is matched on its id alone. The result is true when at least one row
            // changed, so an entity whose id matches no row yields false.
            return (db.update("equipamento_dispositivo", values, "_id = ?", whereArgs) > 0);

        } finally {
            this.releaseDatabase(db);
        }
    }

    /**
     * Instacia um objeto pelo UUID e capta os dados
     */
    public NetworkDevice findByUuid(CoreDataSource factory, String uuid) {
        // valida
        if (uuid == null) return (null);

        // verifica no cache
        NetworkDevice obj = (NetworkDevice) cache.get(uuid);
        // A hit returns the instance that was first loaded, without reading the table. Neither
        // insert nor update writes to this map.
        if (obj != null) return (obj);

        // execuata a pesquisa
        SQLiteDatabase db = this.readableDatabase();
        try {
            // executa a pesquisa
            String table = "equipamento_dispositivo";
            String[] projection = this.withBaseColumns(columns);
            String selection = "_uuid = ?";
            String[] selectionArgs = {uuid};
            // With a limit of one, only the first row is read if several rows share the uuid.
            String limit = "1";

            // execuata a pesquisa
            Cursor crs = db.query(table, projection, selection, selectionArgs, null, null, null, limit);
            try {
                // le os dados
                if (crs.moveToNext()) {
                    // The device is built with the searched uuid and is cached only when a row
                    // exists. A miss returns null and leaves the map unchanged.
                    obj = new NetworkDevice(factory, uuid);
                    this.loadFields(obj, crs);
                    // adiciona no cache
                    cache.put(uuid, obj);
                }

            } finally {
                // The cursor is closed before the outer finally releases the database.
                crs.close();
            }

            // encerra
            return (obj);

        } finally {
            this.releaseDatabase(db);
        }
    }

    /**
     * Pesquisa por um campo pré-definido
     */
    public NetworkDevice findByColumn(CoreDataSource factory, String column, String value) {
        // execuata a pesquisa
        SQLiteDatabase db = this.readableDatabase();
        try {
            // executa a pesquisa
            String table = "equipamento_dispositivo";
            String[] projection = this.withBaseColumns(columns);
            // Only the value is bound as a parameter. The column name goes into the SQL text as
            // given, so it has to name a real column of the table or the query fails.
            String selection = column + " = ?";
            String[] selectionArgs = {value};
            String limit = "1";

            // execuata a pesquisa
            Cursor crs = db.query(table, projection, selection, selectionArgs, null, null, null, limit);
            try {
                // le os dados
                if (crs.moveToNext()) {
                    // The result is not cached, so each call builds a new instance.
                    NetworkDevice obj = new NetworkDevice(factory, "");
                    this.loadFields(obj, crs);
                    return (obj);
                }

            } finally {
                crs.close();
            }

            // encerra
            return (null);

        } finally {
            this.releaseDatabase(db);
        }
    }

    /**
     * Lista os dispositivos registrados para o equipamento
     */
    public List listByEquipment(CoreDataSource factory, Gate gate) {
        // declara a lista
        List lista = new ArrayList();

        // executa a cmds
        SQLiteDatabase db = this.readableDatabase();
        try {
            // executa a consulta
            String table = "equipamento_dispositivo";
            String[] projection = this.withBaseColumns(columns);
            String selection = "equipamento_id = ?";
            // Devices are tied to a gate through the gate's uuid stored in equipamento_id. A null
            // gate throws NullPointerException here, and the finally block still releases the
            // database.
            String[] selectionArgs = {gate.getUuid()};
            // A null limit returns every matching row, sorted by nome. When nothing matches, the
            // result is an empty list, never null.
            String limit = null;

            // executa a pesquisa
            Cursor crs = db.query(table, projection, selection,
                    selectionArgs, null, null, "nome", limit);

            try {
                // le os dados
                while (crs.moveToNext()) {
                    // obtem o objeto
                    NetworkDevice obj = new NetworkDevice(factory, this.readString(crs, "_uuid"));
                    // Each device gets the _uuid read from its own row and is not put in the
                    // cache.
                    this.loadFields(obj, crs);

                    // regiistra no mapa
                    lista.add(obj);
                }

            } finally {
                crs.close();
            }

            // retorna a lista
            return (lista);

        } finally {
            this.releaseDatabase(db);
        }
    }

    /**
     * Cria a tabela
     */
    public static void createTable(SQLiteDatabase db) {
        // Because of IF NOT EXISTS, upgradeTable can call this without failing on an existing
        // table. The statement already includes visivel and the three ids that later upgrade steps
        // add.
        db.execSQL("CREATE TABLE IF NOT EXISTS equipamento_dispositivo(" +
                baseColumnsSql() +
                "nome TEXT NOT NULL, " +
                "descricao TEXT NULL, " +
                "acoes TEXT NULL, " +
                "tipo TEXT NULL, " +
                "sid TEXT NULL, " +
                "visivel INT NOT NULL DEFAULT 1," +
                "equipamento_id TEXT NULL, " +
                "recurso_id TEXT NULL," +
                "interface TEXT NULL, " +
                "protocolo TEXT NULL, " +
                "configuracoes TEXT NULL, " +
                "ativo INT NULL, " +
                "wireless TEXT NULL, " +
                "latitude TEXT NULL, " +
                "longitude TEXT NULL, " +
                "subcondominio_id TEXT NULL, " +
                "torre_id TEXT NULL, " +
                "unidade_id TEXT NULL );");

        // registra no log
        Log.i("TableHandler", "Tabela criada: equipamento_dispositivo");
    }

    /**
     * Método principal para modificações na tabela
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVer, int newVer) {
        // anterior a 19
        if (oldVer < 19) createTable(db);

        // versao 20
        if (oldVer < 20) {
            // adiciona o campo de ocultar
            try {
                // From oldVer 10, createTable has just made visivel, so this ALTER fails with a
                // duplicate column error, which is logged and passed over. From oldVer 19, it adds
                // the column and fills existing rows with 1.
                db.execSQL("ALTER TABLE equipamento_dispositivo ADD COLUMN visivel INT NOT NULL DEFAULT 1");
            } catch (Exception e) {
                Log.e("TableHandler", "Falha ao modificar a tabela: equipamento_dispositivo", e);
            }
        }

        // versao 135
        if (oldVer <= 135) {
            // The three ALTERs share one try block, so the first one that fails skips the rest.
            // From oldVer 100, all three run. From oldVer 10, the first one fails because
            // createTable already made these columns.
            try {
                db.execSQL("ALTER TABLE equipamento_dispositivo ADD COLUMN subcondominio_id TEXT");
                db.execSQL("ALTER TABLE equipamento_dispositivo ADD COLUMN torre_id TEXT");
                db.execSQL("ALTER TABLE equipamento_dispositivo ADD COLUMN unidade_id TEXT");
            } catch (Exception e) {
                Log.e("TableHandler", "Falha ao modificar a tabela (135): equipamento_dispositivo", e);
            }
        }
    }
}
