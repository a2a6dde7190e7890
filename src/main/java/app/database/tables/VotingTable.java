/*
 * Maps Vote entities to and from the votacao table through the TableHandler helpers. queryVotings
 * is the single read path and orders rows by publication date. putValues and loadFields mirror
 * each other column by column. insert and update stamp the date, fill the values and write through
 * the writable database, and saveVoting chooses between them using isNew.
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
import app.model.Vote;

public class VotingTable extends TableHandler {

    /**
     * Projection columns, which must match createTable and the column added by upgrade.
     */
    private final static String[] columns = {
            "condominio_id", "subcondominio_id", "unidade_pessoa_id",
            "tipo", "edital", "numero", "titulo", "dh_publicacao", "dh_abertura",
            "dh_fechamento", "votacao_virtual"

    };

    public VotingTable(CoreDataSource factory, SchemaHelper openHelper) {
        super(openHelper);
        this.factory = factory;
    }

    private CoreDataSource factory;

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE votacao(" +
                baseColumnsSql() +
                "unidade_pessoa_id TEXT NOT NULL, titulo TEXT NOT NULL, edital TEXT NULL," +
                "condominio_id TEXT NOT NULL, subcondominio_id TEXT NULL," +
                "tipo TEXT NULL," +
                "dh_fechamento TEXT NULL," +
                "numero TEXT NULL," +
                "dh_publicacao TEXT NULL," +
                "dh_abertura TEXT NOT NULL, votacao_virtual BOOL NOT NULL" +
                ");");
    }

    public static void upgrade(SQLiteDatabase sqLiteDatabase, int oldversion, int newVersion) {
        // Databases older than version 11 lack the column. createTable already declares
        // unidade_pessoa_id, so fresh installs never run this.
        if (oldversion < 11) {
            sqLiteDatabase.execSQL("ALTER TABLE votacao ADD COLUMN unidade_pessoa_id TEXT NULL");
        }
    }

    /**
     * Consulta os achados na tabela com o filtro informado
     */
    private List queryVotings(String filter, String[] params, String limit) {

        List<Vote> votingList = new ArrayList<>();
        SQLiteDatabase db = readableDatabase();
        try {
            Cursor cursor = db.query("votacao", withBaseColumns(columns), filter, params, null, null, "dh_publicacao DESC", limit);

            try {
                while (cursor.moveToNext()) {
                    // The uuid passed here is set again by base loadFields.
                    Vote entity = new Vote(factory, readString(cursor, "_uuid"));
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
     * The summary is stored in unidade_pessoa_id and read back by loadFields. A null opening date
     * becomes "" through formatDate, so the NOT NULL dh_abertura column still accepts it.
     */
    private void putValues(Vote entity, ContentValues values) {
        super.putBaseValues(entity, values);

        values.put("titulo", entity.getTitle());
        values.put("condominio_id", entity.getCondominioId());
        values.put("subcondominio_id", entity.getSubCondominioId());

        values.put("unidade_pessoa_id", entity.getSummary());
        values.put("dh_fechamento", formatDate(entity.getClosedAt(), true));
        values.put("edital", entity.getNotice());
        values.put("dh_abertura", formatDate(entity.getOpenedAt(), true));
        values.put("dh_publicacao", formatDate(entity.getPublishedAt(), true));

        // The declared type BOOL gives the column numeric affinity, so "1" is stored as integer 1.
        // readBoolean's check for exactly 1 then reads it as true.
        values.put("votacao_virtual", entity.isVirtual() ? "1" : "0"); //sqlite não possui tipo booleano.
        values.put("numero", entity.getNumber());
        values.put("tipo", entity.getType());
    }

    @Override
    protected long insert(BaseEntity entity) {
        Vote vote = (Vote) entity;

        SQLiteDatabase db = writableDatabase();
        try {
            ContentValues values = new ContentValues();
            vote.setDate(new Date());

            putValues(vote, values);

            // insertOrThrow raises an SQLException if titulo, condominio_id, unidade_pessoa_id or
            // votacao_virtual would be null.
            long key = db.insertOrThrow("votacao", null, values);
            vote.setDbId(key);
            return key;
        } finally {
            releaseDatabase(db);
        }
    }

    @Override
    protected void loadFields(BaseEntity entity, Cursor cursor) {
        super.loadFields(entity, cursor);

        Vote vote = (Vote) entity;

        vote.setSummary(readString(cursor, "unidade_pessoa_id"));
        vote.setTitle(readString(cursor, "titulo"));
        vote.setNotice(readString(cursor, "edital"));
        vote.setPublishedAt(readDate(cursor, "dh_publicacao"));
        vote.setOpenedAt(readDate(cursor, "dh_abertura"));
        vote.setClosedAt(readDate(cursor, "dh_fechamento"));

        vote.setNumber(readString(cursor, "numero"));
        vote.setType(readString(cursor, "tipo"));

        vote.setCondominioId(readString(cursor, "condominio_id"));
        vote.setSubCondominioId(readString(cursor, "subcondominio_id"));

        // When the column is absent the value defaults to false.
        vote.setVirtual(readBoolean(cursor, "votacao_virtual"));
    }

    @Override
    protected boolean update(BaseEntity entity) {
        Vote vote = (Vote) entity;

        SQLiteDatabase db = writableDatabase();

        try {
            ContentValues values = new ContentValues();
            vote.setDate(new Date());

            putValues(vote, values);

            // The row is matched by _id. The method returns false when no row had the vote's id.
            int count = db.update("votacao", values, "_id = ?", new String[]{String.valueOf(vote.getDbId())});
            return count > 0;
        } finally {
            releaseDatabase(db);
        }
    }

    /**
     * Limited to one row. It returns null when the uuid is not found.
     */
    public Vote findByUuid(String uuid) {
        List<Vote> votings = queryVotings("_uuid=?", new String[]{uuid}, "1");
        return votings.size() > 0 ? votings.get(0) : null;
    }

    public List findAll() {
        return queryVotings(null, null, null);
    }

    /**
     * insert already stores the new rowid on the vote, so only the returned key is updated here.
     */
    public long saveVoting(Vote vote) {
        long key = vote.getDbId();
        if (vote.isNew()) {
            key = insert(vote);
        } else {
            update(vote);
        }
        return key;
    }

}
