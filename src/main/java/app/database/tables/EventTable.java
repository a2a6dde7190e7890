package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model.BaseEntity;
import app.model.CoreDataSource;
import app.model.TimeSlot;

/**
 * Maps TimeSlot entities to the evento table. There is no cache, so every lookup reads the table.
 */
public class EventTable extends TableHandler{
    private static final String[] columns = new String[]{
            "_id",
            "_uuid",
            "autorizador_uuid",
            "nome",
            "dt_realizacao",
            "hr_inicio",
            "hr_fim",
            "local_realizacao",
            "convidados_esperados",
            "notificar_portaria",
    };

    // referência a fonte de dados
    private CoreDataSource factory;

    /**
     * Construtor da classe
     */
    public EventTable(CoreDataSource factory, SchemaHelper dbSchemaHelper) {
        super(dbSchemaHelper);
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
        // The column-to-field pairing is fixed: local_realizacao goes to the note and
        // autorizador_uuid to the location. putValues writes them back the same way.
        TimeSlot obj = (TimeSlot) entity;
        obj.setTitle(this.readString(cursor, "nome"));
        obj.setNote(this.readString(cursor, "local_realizacao"));
        obj.setEventDate(this.readDate(cursor, "dt_realizacao"));
        obj.setStartTime(this.readString(cursor, "hr_inicio"));
        obj.setEndTime(this.readString(cursor, "hr_fim"));
        // convidados_esperados is nullable in the table.
        obj.setCount(this.readInt(cursor, "convidados_esperados"));
        obj.setAvailable(this.readBoolean(cursor, "notificar_portaria"));
        obj.setLocation(this.readString(cursor, "autorizador_uuid"));
    }

    /**
     * Modifica o objeto no banco de dados
     */
    @Override
    protected boolean update(BaseEntity entity) {
        TimeSlot obj = (TimeSlot) entity;

        SQLiteDatabase db = this.writableDatabase();
        try {
            // obtem os campos
            ContentValues values = new ContentValues();

            // alimenta os campos
            obj.setDate(new Date());
            this.putValues(obj, values);

            // atualiza os valores
            String[] whereArgs = {String.valueOf(obj.getDbId())};
            // Returns true only if a row with this _id changed.
            return (db.update("evento", values, "_id = ?", whereArgs) > 0);

        } finally {
            this.releaseDatabase(db);
        }
    }

    /**
     * Insere o objeto no banco de dados
     */
    @Override
    protected long insert(BaseEntity entity) {
        TimeSlot obj = (TimeSlot) entity;

        SQLiteDatabase db = this.writableDatabase();
        try {
            // obtem os campos
            ContentValues values = new ContentValues();

            // alimenta os campos
            obj.setDate(new Date());
            this.putValues(obj, values);

            // insere o item
            long id = db.insertOrThrow("evento", null, values);
            // insertOrThrow throws on failure, so the dbId is set only for a written row.
            obj.setDbId(id);

            // sucesso
            return id;

        } finally {
            this.releaseDatabase(db);
        }
    }

    /**
     * Atualiza os valores no evento
     */
    private void putValues(TimeSlot obj, ContentValues values) {
        super.putBaseValues(obj, values);
        values.put("autorizador_uuid", obj.getLocation());
        values.put("nome", obj.getTitle());
        values.put("local_realizacao", obj.getNote());
        // dt_realizacao is NOT NULL, and the query order depends on the text stored here.
        values.put("dt_realizacao", this.formatDate(obj.getEventDate(), false));
        values.put("hr_inicio", obj.getStartTime());
        values.put("hr_fim", obj.getEndTime());
        values.put("convidados_esperados", obj.getCount());
        // notificar_portaria is NOT NULL DEFAULT 0 and is stored as the integer 1 or 0.
        values.put("notificar_portaria", obj.isAvailable() ? 1 : 0);
    }

    /**
     * Consulta a lista de eventos
     */
    private List queryList(String where, String[] params, String limit){
        // declara a lista
        List lista = new ArrayList();

        // executa a cmds
        SQLiteDatabase db = this.readableDatabase();
        // Every list is ordered ascending by dt_realizacao. A null limit returns all rows.
        try {
            // executa a consulta
            String orderBy = "dt_realizacao ASC";

            // executa a pesquisa
            Cursor crs = db.query("evento", this.withBaseColumns(columns), where, params, null, null, orderBy, limit);

            try {
                // le os dados
                while(crs.moveToNext()){
                    // obtem o objeto
                    TimeSlot obj = new TimeSlot(this.factory);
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
     * Instacia um objeto pelo ID e capta os dados
     */
    public TimeSlot findById(long id){
        // Returns the first match or null. Each call builds a new instance.
        List list = this.queryList("_id=?", new String[]{String.valueOf(id)}, "1");
        if(list.size() > 0) return((TimeSlot)list.get(0));
        return(null);
    }

    /**
     * Instacia um objeto pelo UUID e capta os dados
     */
    public TimeSlot findByUuid(String uuid){
        List list = this.queryList("_uuid=?", new String[]{uuid}, "1");
        if(list.size() > 0) return((TimeSlot)list.get(0));
        return(null);
    }

    /**
     * Lista todos os agendamentos
     */
    public List listAll(){
        return(this.queryList(null,null, null));
    }

    /***
     * Salva um evento.
     */
    public long save(TimeSlot obj){
        // salva ou atualiza o objeto
        long id = obj.getDbId();
        // isNew chooses insert or update. The update result is ignored, so an existing entity gets
        // back its own dbId even when no row changed.
        if(obj.isNew())
            id = this.insert(obj);
        else
            this.update(obj);

        // retorna o ID
        return(id);
    }

    /**
     * Cria a tabela
     */
    public static void createTable(SQLiteDatabase db){
        // Has no IF NOT EXISTS, and upgradeTable makes no changes to this table.
        db.execSQL("CREATE TABLE evento(" +
                baseColumnsSql() +
                "nome TEXT NOT NULL, " +
                "autorizador_uuid TEXT NOT NULL," +
                "dt_realizacao TEXT NOT NULL," +
                "hr_inicio TEXT NULL," +
                "hr_fim TEXT NULL," +
                "local_realizacao TEXT NULL," +
                "convidados_esperados INTEGER NULL," +
                "notificar_portaria INTEGER NOT NULL DEFAULT 0 );");
    }

    /**
     * Método principal para modificações na tabela
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVer, int newVer){}
}
