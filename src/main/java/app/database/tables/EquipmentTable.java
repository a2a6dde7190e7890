package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.model.BaseEntity;
import app.model.CoreDataSource;
import app.model.Gate;

/**
 * Maps Gate entities to the equipamento table. findByUuid results go into a static cache, and a
 * successful update replaces the cached gate and also writes the gate's connection entries.
 */
public class EquipmentTable extends TableHandler{
    private static final String[] columns = new String[]{
            "condominio_id",
            "condominio_nome",
            "condominio_codigo",
            "nome",
            "codigo",
            "sid",
            "visivel",
            "modo_operacao",
            "chave_manutencao",
            "latitude",
            "longitude",
            "posicao_fixa",
            "localizacao",
            "observacoes",
            "bluetooth_addr",
            "bluetooth_ble_addr",
            "wifi_addr",
            "dh_contato",
            "dh_acionamento",
            "teclado_1",
            "teclado_2",
            "teclado_remote",
            "ultimate_alrp_sdk_runtime_key",
            "ultimate_alrp_sdk_token_data",
            "ultimate_alrp_sdk_slave_key",
            "host_privado",
            "certificado_privado",
    };

    // referência a fonte de dados
    private CoreDataSource factory;

    /**
     * Cache interno
     */
    private static Map cache = new ConcurrentHashMap();

    /**
     * Construtor da classe
     */
    public EquipmentTable(CoreDataSource factory, SchemaHelper dbSchemaHelper) {
        super(dbSchemaHelper);
        // Kept for building Gate instances and the connection table in saveEntries.
        this.factory = factory;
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
        Gate obj = (Gate) entity;
        obj.setCondominiumId(this.readString(cursor, "condominio_id"));
        obj.setCondominiumCode(this.readString(cursor, "condominio_codigo"));
        obj.setCondominiumName(this.readString(cursor, "condominio_nome"));
        obj.setSid(this.readInt(cursor, "sid"));
        // visivel is NOT NULL DEFAULT 1, so it is read with no fallback value.
        obj.setVisible(this.readBoolean(cursor, "visivel"));
        obj.setName(this.readString(cursor, "nome"));
        obj.setCode(this.readString(cursor, "codigo"));
        obj.setOperationMode(this.readString(cursor, "modo_operacao"));
        obj.setMaintenanceKey(this.readString(cursor, "chave_manutencao"));
        obj.setLocationName(this.readString(cursor, "localizacao"));
        obj.setNotes(this.readString(cursor, "observacoes"));
        obj.setLatitude(this.readString(cursor, "latitude"));
        obj.setLongitude(this.readString(cursor, "longitude"));
        obj.setFixedPosition(this.readBoolean(cursor, "posicao_fixa"));
        // dh_contato feeds the end date and dh_acionamento the start date. putValues writes them
        // back the same way.
        obj.setEndDate(this.readDate(cursor, "dh_contato"));
        obj.setStartDate(this.readDate(cursor, "dh_acionamento"));
        // Slot indexes 0, 1 and 2 map to teclado_1, teclado_2 and teclado_remote, the same as in
        // putValues.
        obj.setSlot(0, this.readString(cursor, "teclado_1"));
        obj.setSlot(1, this.readString(cursor, "teclado_2"));
        obj.setSlot(2, this.readString(cursor, "teclado_remote"));
        obj.setRuntimeKey(this.readString(cursor, "ultimate_alrp_sdk_runtime_key"));
        obj.setTokenData(this.readString(cursor, "ultimate_alrp_sdk_token_data"));
        obj.setSlaveKey(this.readString(cursor, "ultimate_alrp_sdk_slave_key"));
        obj.setPrivateHost(this.readString(cursor, "host_privado"));
        obj.setPrivateCertificate(this.readString(cursor, "certificado_privado"));
    }

    /**
     * Modifica o objeto no banco de dados
     */
    @Override
    protected boolean update(BaseEntity entity) {
        Gate obj = (Gate) entity;
        // Connection entries are saved only after the equipment row was updated; a failed update
        // skips them.
        if (this.updateEquipment(obj)) {
            // The saved gate replaces any cached copy, so findByUuid serves what is stored.
            cache.put(obj.getUuid(), obj);
            // salva as entradas de conexao do equipamento
            this.saveEntries(obj);

            // com sucesso
            return (true);
        } else {
            return (false);
        }
    }

    /**
     * Insere o objeto no banco de dados
     */
    @Override
    protected long insert(BaseEntity entity) {
        long id = insertEquipment((Gate) entity);
        // salva as entradas de conexao do equipamento
        this.saveEntries((Gate) entity);
        return id;
    }

    /**
     * Atualiza os valores no equipamento
     */
    private void putValues(Gate obj, ContentValues values) {
        // Columns not put here, such as the address columns, keep their stored value on update and
        // are NULL on insert.
        super.putBaseValues(obj, values);
        values.put("condominio_id", obj.getCondominiumId());
        values.put("condominio_codigo", obj.getCondominiumCode());
        values.put("condominio_nome", obj.getCondominiumName());
        values.put("nome", obj.getName());
        values.put("sid", obj.getSid());
        values.put("visivel", obj.isVisible() ? 1 : 0);
        values.put("codigo", obj.getCode());
        values.put("chave_manutencao", obj.getMaintenanceKey());
        values.put("modo_operacao", obj.getOperationMode());
        values.put("localizacao", obj.getLocationName());
        values.put("posicao_fixa", obj.isFixedPosition() ? 1 : 0);
        values.put("observacoes", obj.getNotes());
        values.put("longitude", obj.getLongitude());
        values.put("latitude", obj.getLatitude());
        values.put("dh_contato", this.formatDate(obj.getEndDate(), true));
        values.put("dh_acionamento", this.formatDate(obj.getStartDate(), true));
        values.put("teclado_1", obj.getSlot(0));
        values.put("teclado_2", obj.getSlot(1));
        values.put("teclado_remote", obj.getSlot(2));
        values.put("ultimate_alrp_sdk_runtime_key", obj.getRuntimeKey());
        values.put("ultimate_alrp_sdk_token_data", obj.getTokenData());
        values.put("ultimate_alrp_sdk_slave_key", obj.getSlaveKey());
        values.put("host_privado", obj.getPrivateHost());
        values.put("certificado_privado", obj.getPrivateCertificate());
    }

    /**
     * Insere um objeto criado
     */
    private long insertEquipment(Gate obj) {
        SQLiteDatabase db = this.writableDatabase();
        try {
            // obtem os campos
            ContentValues values = new ContentValues();

            // alimenta os campos
            obj.setDate(new Date());
            this.putValues(obj, values);

            // insere o item
            long id = db.insertOrThrow("equipamento", null, values);
            // insertOrThrow throws on failure, so the dbId is assigned only after a successful
            // insert.
            obj.setDbId(id);

            // sucesso
            return id;

        } finally {
            this.releaseDatabase(db);
        }
    }

    /**
     * Modifica o registro
     */
    private boolean updateEquipment(Gate obj) {
        SQLiteDatabase db = this.writableDatabase();
        try {
            // obtem os campos
            ContentValues values = new ContentValues();

            // alimenta os campos
            obj.setDate(new Date());
            this.putValues(obj, values);

            // atualiza os valores
            String[] whereArgs = {String.valueOf(obj.getDbId())};
            // Returns false when no row has this _id. Nothing is inserted in that case.
            return (db.update("equipamento", values, "_id = ?", whereArgs) > 0);

        } finally {
            this.releaseDatabase(db);
        }
    }

    /***
     * Salva as entradas de conexão do equipamento
     */
    private void saveEntries(Gate obj){
        // A new connection table is created on each call. Each key pair is saved in its own call,
        // with no transaction shared with the equipment update. A failure partway through leaves
        // the earlier pairs written.
        EquipmentConexaoTable table = new EquipmentConexaoTable(this.factory, getOpenHelper());
        // getConnections must map String keys to maps of String to String. Any other type throws
        // ClassCastException at these casts. An empty map writes nothing.
        for(Map.Entry entry : (Set<Map.Entry>)obj.getConnections().entrySet()){
            String key1 = (String)entry.getKey();
            Map values = (Map)entry.getValue();
            for(Map.Entry entry2 : (Set<Map.Entry>)values.entrySet()){
                String key2 = (String)entry2.getKey();
                String value = (String)entry2.getValue();
                table.saveValue(obj.getUuid(), key1, key2, value);
            }
        }
    }

    /**
     * Obtem todos os equipamentos registrados
     */
    private List queryList(String andamento, String[] args){
        // declara a lista
        List lista = new ArrayList();

        // executa a cmds
        SQLiteDatabase db = this.readableDatabase();
        try {
            // executa a consulta
            String table = "equipamento";
            String[] projection = this.withBaseColumns(columns);
            // andamento is used as a raw WHERE clause, and null selects every row. Results are
            // neither ordered nor cached.
            String selection = andamento;
            String[] selectionArgs = args;
            String limit = null;

            // executa a pesquisa
            Cursor crs = db.query(table, projection, selection, selectionArgs, null, null, null, limit);

            try {
                // le os dados
                while(crs.moveToNext()){
                    // obtem o objeto
                    Gate obj = new Gate(this.factory, this.readString(crs, "_uuid"));
                    this.loadFields(obj, crs);

                    // regiistra no mapa
                    lista.add(obj);
                }

            } finally {
                crs.close();
            }

            // retorna a lista
            return(lista);

        } finally {
            this.releaseDatabase(db);
        }
    }

    /**
     * Construtor da lista de equipamentos
     */
    public List listAll(){
        return(this.queryList(null, null));
    }

    /**
     * Instacia um objeto pelo UUID e capta os dados
     */
    public Gate findByUuid(String uuid) {
        // valida
        if(uuid == null) return(null);

        // verifica no cache
        Gate obj = (Gate)cache.get(uuid);
        // A hit returns the shared cached instance without touching the table. Misses are not
        // cached.
        if(obj != null) return(obj);

        // execuata a pesquisa
        SQLiteDatabase db = this.readableDatabase();
        try {
            // executa a pesquisa
            String table = "equipamento";
            String[] projection = this.withBaseColumns(columns);
            String selection = "_uuid = ?";
            String[] selectionArgs = {uuid};
            String limit = "1";

            // execuata a pesquisa
            Cursor crs = db.query(table, projection, selection, selectionArgs, null, null, null, limit);
            try {
                // le os dados
                if(crs.moveToNext()) {
                    obj = new Gate(this.factory, uuid);
                    this.loadFields(obj, crs);
                    // adiciona no cache
                    cache.put(uuid, obj);
                }

            } finally {
                crs.close();
            }

            // encerra
            return(obj);

        } finally {
            this.releaseDatabase(db);
        }
    }

    /**
     * Pesquisa por um campo pré-definido
     */
    public Gate findByColumn(String column, String value) {
        // execuata a pesquisa
        SQLiteDatabase db = this.readableDatabase();
        try {
            // executa a pesquisa
            String table = "equipamento";
            String[] projection = this.withBaseColumns(columns);
            // column is placed into the SQL text unbound, so it must be a real column of this
            // table.
            String selection = column + " = ?";
            String[] selectionArgs = {value};
            String limit = "1";

            // execuata a pesquisa
            Cursor crs = db.query(table, projection, selection, selectionArgs, null, null, null, limit);
            try {
                // le os dados
                if(crs.moveToNext()) {
                    // Built without a uuid and never cached. Every call returns a new instance.
                    Gate obj = new Gate(this.factory);
                    this.loadFields(obj, crs);
                    return(obj);
                }

            } finally {
                crs.close();
            }

            // encerra
            return(null);

        } finally {
            this.releaseDatabase(db);
        }
    }

    /**
     * Cria a tabela
     */
    public static void createTable(SQLiteDatabase db){
        // Has no IF NOT EXISTS, so calling it on a database that already has equipamento throws.
        // condominio_id is NOT NULL.
        db.execSQL("CREATE TABLE equipamento(" +
                baseColumnsSql() +
                "condominio_id TEXT NOT NULL, " +
                "condominio_codigo TEXT NULL, " +
                "condominio_nome TEXT NULL, " +
                "codigo TEXT NULL, " +
                "nome TEXT NULL, " +
                "chave_manutencao TEXT NULL," +
                "sid TEXT NULL," +
                "visivel INT NOT NULL DEFAULT 1," +
                "modo_operacao TEXT NULL," +
                "localizacao TEXT NULL, " +
                "observacoes TEXT NULL, " +
                "latitude TEXT NULL, " +
                "longitude TEXT NULL, " +
                "posicao_fixa INT NULL, " +
                "bluetooth_addr TEXT NULL, " +
                "bluetooth_ble_addr TEXT NULL, " +
                "wifi_addr TEXT NULL, " +
                "dh_contato TEXT NULL, " +
                "dh_acionamento TEXT NULL, " +
                "teclado_1 TEXT NULL, " +
                "teclado_2 TEXT NULL, " +
                "teclado_remote TEXT NULL," +
                "ultimate_alrp_sdk_runtime_key TEXT NULL," +
                "ultimate_alrp_sdk_token_data TEXT NULL," +
                "ultimate_alrp_sdk_slave_key TEXT NULL," +
                "host_privado TEXT NULL," +
                "certificado_privado TEXT NULL" +
                ");");
    }

    /**
     * Método principal para modificações na tabela
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVer, int newVer){
        // até a versão 11
        if(oldVer <= 11){
            // adiciona os campos para entrada do remote
            db.execSQL("ALTER TABLE equipamento ADD COLUMN teclado_1 TEXT NULL");
            // These three ALTERs are not wrapped in a try. A failure here stops upgradeTable,
            // unlike the later steps.
            db.execSQL("ALTER TABLE equipamento ADD COLUMN teclado_2 TEXT NULL");
            db.execSQL("ALTER TABLE equipamento ADD COLUMN teclado_remote TEXT NULL");
        }

        // versao 18
        if(oldVer <= 17){
            try {
                // adiciona o campo com o codigo do condominio
                db.execSQL("ALTER TABLE equipamento ADD COLUMN condominio_codigo TEXT NULL");
            } catch(Exception e){
                Log.e("TableHandler", "Falha ao modificar (1) a tabela: equipamento", e);
            }
        }

        // versao 20
        if(oldVer < 20){
            // adiciona o campo de ocultar
            try {
                db.execSQL("ALTER TABLE equipamento ADD COLUMN visivel INT NOT NULL DEFAULT 1");
            } catch(Exception e){
                Log.e("TableHandler", "Falha ao modificar (2) a tabela: equipamento", e);
            }
        }

        // versao 125
        if(oldVer <= 125){
            // A unique index cannot be built while duplicate sid or _uuid values exist. The error
            // is swallowed, and the uuid index is skipped whenever the sid index fails.
            try {
                // adiciona o indexador do SID
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS equipamento_sid_idx ON equipamento(sid)");

                // adiciona o indexador do UUID
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS equipamento_uuid_idx ON equipamento(_uuid)");
            } catch(Exception e){
                // ignora (erro ao criar os indexadores)
            }
        }

        // versao 163
        if(oldVer <= 162){
            // If the first column already exists, the other two ALTERs are skipped along with it.
            try {
                // adiciona os dados do ULTIMATE ALRP SDK
                db.execSQL("ALTER TABLE equipamento ADD COLUMN ultimate_alrp_sdk_runtime_key TEXT NULL");
                db.execSQL("ALTER TABLE equipamento ADD COLUMN ultimate_alrp_sdk_token_data TEXT NULL");
                db.execSQL("ALTER TABLE equipamento ADD COLUMN ultimate_alrp_sdk_slave_key TEXT NULL");
            } catch(Exception e){
                // ignora
            }
        }

        // versao 174
        if(oldVer <= 173){
            // Errors are ignored, so a database that already has the column continues the upgrade.
            try {
                // adiciona o certificado privado do equipamento
                db.execSQL("ALTER TABLE equipamento ADD COLUMN certificado_privado TEXT NULL");
            } catch(Exception e){
                // ignora
            }
        }

        // versao 176
        if(oldVer <= 175){
            // Errors are ignored, so a database that already has the column continues the upgrade.
            try {
                // adiciona o host privado do equipamento
                db.execSQL("ALTER TABLE equipamento ADD COLUMN host_privado TEXT NULL");
            } catch(Exception e){
                // ignora
            }
        }
    }
}
