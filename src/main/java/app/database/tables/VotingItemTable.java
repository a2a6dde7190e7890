/*
 * Maps VotingItem entities to and from the votacao_item table through the TableHandler helpers.
 * createTable and upgrade shape the schema. queryItems is the single read path for both finders.
 * putValues and loadFields mirror each other column by column, and insert and update stamp the
 * date before writing. saveItem chooses between insert and update in the same way as
 * TableHandler.save.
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
import app.model.VotingItem;

public class VotingItemTable extends TableHandler {


    /**
     * Projection columns, which must match createTable and any columns added by upgrade.
     */
    private final static String[] columns = {
            "votacao_id", "pessoa_id_proponente", "votacao_topico_id", "votacao_topico_titulo", "proponente_nome",
            "titulo", "conteudo_texto", "link_complemento", "prioridade", "respostas_possiveis", "unidade_pessoa_id", "resposta", "dh_resposta", "condominio_id"
    };

    public VotingItemTable(CoreDataSource factory, SchemaHelper openHelper) {
        super(openHelper);
        this.factory = factory;
    }

    private CoreDataSource factory;

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE votacao_item(" +
                baseColumnsSql() +
                "votacao_id TEXT NULL," +
                "pessoa_id_proponente TEXT NULL," +
                "votacao_topico_id TEXT NULL," +
                "votacao_topico_titulo TEXT NULL," +
                "proponente_nome TEXT NULL, " +
                "titulo TEXT NOT NULL, conteudo_texto TEXT NOT NULL, link_complemento TEXT NULL, prioridade TEXT NULL, " +
                "respostas_possiveis TEXT NULL," +
                "unidade_pessoa_id TEXT NULL," +
                "resposta TEXT NULL," +
                "dh_resposta TEXT NULL," +
                "condominio_id TEXT NULL" +
                ");");

    }

    /**
     * Databases at version 187 or older get the condominio_id column.
     */
    public static void upgrade(SQLiteDatabase sqLiteDatabase, int oldversion, int newVersion) {
        // createTable already declares condominio_id, so this only matters for databases created
        // at those older versions. Adding a column that already exists makes SQLite reject the
        // ALTER.
        if (oldversion <= 187) {
            sqLiteDatabase.execSQL("ALTER TABLE votacao_item ADD COLUMN condominio_id TEXT");
        }
    }

    /**
     * Consulta os achados na tabela com o filtro informado
     */
    private List queryItems(String filter, String[] params, String limit) {
        List<VotingItem> votingList = new ArrayList<>();
        SQLiteDatabase db = readableDatabase();
        try {
            Cursor cursor = db.query("votacao_item", withBaseColumns(columns), filter, params, null, null, "prioridade ASC", limit);
            try {
                while (cursor.moveToNext()) {
                    // The item is built with the row's uuid, and base loadFields then sets the
                    // uuid again along with the id and date.
                    VotingItem entity = new VotingItem(factory, readString(cursor, "_uuid"));
                    loadFields(entity, cursor);
                    votingList.add(entity);
                }
            } finally {
                cursor.close();
            }
        } finally {
            releaseDatabase(db);
        }
        return votingList;
    }

    /**
     * Some fields go to differently named columns: result text goes to link_complemento and unit
     * name to unidade_pessoa_id. loadFields reads them back into the matching setters, so both
     * methods must change together.
     */
    private void putValues(VotingItem item, ContentValues values) {
        super.putBaseValues(item, values);

        values.put("votacao_id", item.getVoteId());
        values.put("pessoa_id_proponente", item.getProponentId());
        values.put("votacao_topico_id", item.getTopicId());
        values.put("votacao_topico_titulo", item.getTopicTitle());
        values.put("prioridade", item.getPriority());
        values.put("titulo", item.getTitle());
        values.put("conteudo_texto", item.getContent());
        values.put("proponente_nome", item.getProponentName());
        values.put("link_complemento", item.getResultText());
        values.put("respostas_possiveis", item.getResponseOptionsText());
        values.put("unidade_pessoa_id", item.getUnitName());
        values.put("resposta", item.getResponse());
        // A null response date is stored as "".
        values.put("dh_resposta", formatDate(item.getResponseDate(), true));
        values.put("condominio_id", item.getCondominioId());
    }

    @Override
    protected long insert(BaseEntity entity) {
        VotingItem item = (VotingItem) entity;

        SQLiteDatabase db = writableDatabase();
        try {
            ContentValues values = new ContentValues();
            item.setDate(new Date());

            putValues(item, values);

            // titulo and conteudo_texto are NOT NULL, so an item without a title or content throws
            // an SQLException here.
            long id = db.insertOrThrow("votacao_item", null, values);
            item.setDbId(id);
            return id;
        } finally {
            releaseDatabase(db);
        }
    }

    @Override
    protected void loadFields(BaseEntity entity, Cursor cursor) {
        super.loadFields(entity, cursor);

        VotingItem item = (VotingItem) entity;

        item.setVoteId(readString(cursor, "votacao_id"));

        item.setTopicId(readString(cursor, "votacao_topico_id"));
        item.setTopicTitle(readString(cursor, "votacao_topico_titulo"));

        item.setContent(readString(cursor, "conteudo_texto"));

        item.setTitle(readString(cursor, "titulo"));
        // readInt returns null when the column is missing.
        item.setPriority(readInt(cursor, "prioridade"));
        item.setProponentName(readString(cursor, "proponente_nome"));
        item.setResultText(readString(cursor, "link_complemento"));
        item.setProponentId(readString(cursor, "pessoa_id_proponente"));

        item.setResponseOptions(readString(cursor, "respostas_possiveis"));

        item.setUnitName(readString(cursor, "unidade_pessoa_id"));
        item.setResponse(readString(cursor, "resposta"));
        item.setResponseDate(readDate(cursor, "dh_resposta"));
        item.setCondominioId(readString(cursor, "condominio_id"));
    }

    @Override
    protected boolean update(BaseEntity entity) {
        VotingItem item = (VotingItem) entity;

        SQLiteDatabase db = writableDatabase();

        try {
            ContentValues values = new ContentValues();
            item.setDate(new Date());

            putValues(item, values);

            // The row is matched by _id. The method returns false when nothing was updated.
            int count = db.update("votacao_item", values, "_id = ?", new String[]{String.valueOf(item.getDbId())});
            return count > 0;
        } finally {
            releaseDatabase(db);
        }
    }

    /**
     * Limited to one row. It returns null when the uuid is not found.
     */
    public VotingItem findByUuid(String uuid) {
        List<VotingItem> items = queryItems("_uuid=?", new String[]{uuid}, "1");
        return items.size() > 0 ? items.get(0) : null;
    }

    /**
     * Returns every item of the vote, in priority order.
     */
    public List findByVotingId(String voteId) {
        return queryItems("votacao_id=?", new String[]{voteId}, null);
    }

    /**
     * Does not set the id itself, because insert already stores the new rowid on the item.
     */
    public long saveItem(VotingItem item) {
        long key = item.getDbId();
        if (item.isNew()) {
            key = insert(item);
        } else {
            update(item);
        }
        return key;
    }
}
