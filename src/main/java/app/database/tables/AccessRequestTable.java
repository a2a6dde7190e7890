/*
 * Maps AccessRequest entities to and from the solicitacao_acesso SQLite table, using the shared
 * helpers in TableHandler. Writes arrive through TableHandler.save, which calls insert or update
 * here. Both stamp the entity's update date, fill ContentValues through putValues and run against
 * the writable database. Reads build their column list with withBaseColumns, create an
 * AccessRequest bound to the shared CoreDataSource and fill it through loadFields. Dates are
 * written as text by formatDate and parsed back by readDate, so the two must agree on format.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model.AccessRequest;
import app.model.BaseEntity;
import app.model.CoreDataSource;

public class AccessRequestTable extends TableHandler {

    /**
     * Entity-specific columns used by the finders. withBaseColumns puts _id, _uuid and the update
     * column in front of them, so they must not be listed here. Each name must also exist in
     * createTable, or the query fails on an unknown column.
     */
    private final static String[] columns = {
            "unidade_uuid",
            "equipamento_uuid",
            "unidade_pessoa_uuid", "dh_geracao",
            "dt_validade", "convidado_nome", "convidado_documento", "convidado_veiculo_placa", "convidado_telefone",
            "convidado_email", "convite_motivo", "observacoes", "situacao", "dh_solicitacao", "dh_resposta",
            "motivo_resposta", "senha"
    };

    public AccessRequestTable(CoreDataSource factory, SchemaHelper openHelper) {
        super(openHelper);
        this.factory = factory;
    }

    /**
     * Passed to every AccessRequest that the finders build.
     */
    private CoreDataSource factory;

    /**
     * Writes the base columns first and then each field under its column name. Dates go through
     * formatDate, so a null date is stored as an empty string, not SQL NULL. That also means the
     * NOT NULL dh_geracao column accepts an entity with no generation date.
     */
    private void putValues(AccessRequest access, ContentValues values) {

        super.putBaseValues(access, values);

        values.put("unidade_pessoa_uuid", access.getPhotoUrl());

        values.put("unidade_uuid", access.getUnitId());

        values.put("dh_geracao", formatDate(access.getGeneratedAt(), true));

        values.put("dt_validade", formatDate(access.getValidUntil(), false));
        values.put("convidado_nome", access.getGuestName());
        values.put("convidado_telefone", access.getGuestPhone());
        values.put("convidado_email", access.getGuestEmail());
        values.put("convidado_documento", access.getGuestDocument());
        values.put("convidado_veiculo_placa", access.getGuestPlate());
        values.put("convite_motivo", access.getInviteReason());
        values.put("situacao", access.getSyncStatus());

        // dh_solicitacao takes the same generation date as dh_geracao, so lastRequestDate
        // effectively reports the newest generation time.
        values.put("dh_solicitacao", formatDate(access.getGeneratedAt(), true));

        values.put("dh_resposta", formatDate(access.getResponseAt(), true));

        values.put("motivo_resposta", access.getResponseNote());

        values.put("dh_solicitacao", formatDate(access.getGeneratedAt(), true));

        values.put("dh_resposta", formatDate(access.getResponseAt(), true));

        values.put("motivo_resposta", access.getResponseNote());

        values.put("observacoes", access.getNotes());

        values.put("equipamento_uuid", access.getEquipmentId());

        // On read, loadFields turns the literal text "null" in this column back into a null
        // password.
        values.put("senha", access.getPassword(false));
    }

    /**
     * Matches the row by _id, so the entity must already carry its database id. The date is
     * stamped before putValues so that _atualizacao records this write. The method returns false
     * when no row has that id.
     */
    private boolean updateRequest(AccessRequest access) {
        SQLiteDatabase db = writableDatabase();
        try {
            ContentValues values = new ContentValues();
            access.setDate(new Date());
            putValues(access, values);
            int count = db.update("solicitacao_acesso", values, "_id = ?", new String[]{String.valueOf(access.getDbId())});
            return count > 0;
        } finally {
            releaseDatabase(db);
        }
    }

    /**
     * insertOrThrow raises an SQLException on a constraint failure instead of returning -1. For
     * example, a null unit id, equipment id or status breaks a NOT NULL column. The new rowid is
     * stored back on the entity.
     */
    private long insertRequest(AccessRequest access) {
        SQLiteDatabase db = writableDatabase();
        try {
            ContentValues values = new ContentValues();
            access.setDate(new Date());
            putValues(access, values);
            long id = db.insertOrThrow("solicitacao_acesso", null, values);
            access.setDbId(id);
            return id;
        } finally {
            releaseDatabase(db);
        }
    }

    /**
     * baseColumnsSql ends with a comma and a space, so the specific columns are appended directly
     * after it.
     */
    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE solicitacao_acesso(" +
                baseColumnsSql() +
                "unidade_uuid TEXT NOT NULL, dh_geracao TEXT NOT NULL, " +
                "convidado_nome TEXT NULL, convidado_telefone TEXT NULL, convidado_email TEXT NULL, " +
                "convidado_documento TEXT NULL, convidado_veiculo_placa TEXT NULL, convite_motivo TEXT NULL, " +
                "observacoes TEXT NULL, situacao TEXT NOT NULL, " +
                "dh_solicitacao TEXT NULL, unidade_pessoa_uuid TEXT NULL, dt_validade TEXT NULL, " +
                "dh_resposta TEXT NULL, motivo_resposta TEXT NULL, senha TEXT NULL, " +
                "equipamento_uuid TEXT NOT NULL" +
                ");");
    }

    @Override
    protected long insert(BaseEntity entity) {
        return insertRequest((AccessRequest) entity);
    }

    /**
     * Every column is read by name. A column absent from the cursor yields null and a logged
     * warning, not an exception.
     */
    @Override
    protected void loadFields(BaseEntity entity, Cursor cursor) {
        super.loadFields(entity, cursor);
        AccessRequest access = (AccessRequest) entity;
        access.setPhotoUrl(readString(cursor, "unidade_pessoa_uuid"));
        access.setUnitId(readString(cursor, "unidade_uuid"));
        access.setEquipmentId(readString(cursor, "equipamento_uuid"));
        access.setGeneratedAt(readDate(cursor, "dh_geracao"));
        access.setGuestName(readString(cursor, "convidado_nome"));
        access.setGuestPhone(readString(cursor, "convidado_telefone"));
        access.setGuestEmail(readString(cursor, "convidado_email"));
        access.setGuestDocument(readString(cursor, "convidado_documento"));
        access.setGuestPlate(readString(cursor, "convidado_veiculo_placa"));
        access.setInviteReason(readString(cursor, "convite_motivo"));
        access.setSyncStatus(readString(cursor, "situacao"));
        access.setResponseAt(readDate(cursor, "dh_resposta"));
        access.setResponseNote(readString(cursor, "motivo_resposta"));
        access.setNotes(readString(cursor, "observacoes"));
        access.setValidUntil(readDate(cursor, "dt_validade"));
        String senha = readString(cursor, "senha");
        // The text "null" and SQL NULL both end up as a null password.
        access.setPassword("null".equals(senha) ? null : senha);

        access.setPhotoUrl(readString(cursor, "unidade_pessoa_uuid"));

    }

    @Override
    protected boolean update(BaseEntity entity) {
        return updateRequest((AccessRequest) entity);
    }


    /**
     * Only the first matching row is used. The cursor is closed on both branches before the
     * database is released.
     */
    public AccessRequest findById(long id) {
        SQLiteDatabase db = readableDatabase();
        try {
            String where = "_id = ?";
            String[] singleParam = {String.valueOf(id)};
            Cursor cursor = db.query("solicitacao_acesso", withBaseColumns(columns), where, singleParam, null, null, null, null);
            if (cursor.moveToNext()) {
                AccessRequest access = new AccessRequest(factory);
                loadFields(access, cursor);
                cursor.close();
                return access;
            } else
                cursor.close();
            return null;
        } finally {
            releaseDatabase(db);
        }
    }

    public AccessRequest findByUuid(String uuid) {
        SQLiteDatabase db = readableDatabase();
        try {
            String where = "_uuid = ?";
            String[] singleParam = {uuid};
            Cursor cursor = db.query("solicitacao_acesso", withBaseColumns(columns), where, singleParam, null, null, null, null);
            if (cursor.moveToNext()) {
                AccessRequest access = new AccessRequest(factory);
                loadFields(access, cursor);
                cursor.close();
                return access;
            } else
                cursor.close();
            return null;
        } finally {
            releaseDatabase(db);
        }
    }

    /**
     * Rows are ordered by dh_geracao descending. The text pattern yyyy-MM-dd HH:mm:ss sorts in
     * chronological order, and empty strings from null dates sort last.
     */
    public List findAll() {
        SQLiteDatabase db = readableDatabase();
        try {
            Cursor cursor = db.query("solicitacao_acesso", withBaseColumns(columns), null, null, null, null, "dh_geracao DESC", null);
            List<AccessRequest> accessList = new ArrayList<>();
            while (cursor.moveToNext()) {
                AccessRequest access = new AccessRequest(factory);
                loadFields(access, cursor);
                accessList.add(access);
            }
            cursor.close();
            return accessList;
        } finally {
            releaseDatabase(db);
        }
    }

    /**
     * Counts rows whose situacao is one of the two listed values. It returns 0 when none match.
     */
    public int countPending(boolean foto) {
        SQLiteDatabase db = readableDatabase();
        try {
            String where = "situacao IN (? , ?) ";
            String[] params = {"AGUARDANDO", "NAO ENVIADA"};
            Cursor cursor = db.query("solicitacao_acesso", withBaseColumns(columns), where, params, null, null, null, null);

            if (cursor.moveToNext()) {
                cursor.close();
                return cursor.getCount();
            } else
                cursor.close();
            return 0;
        } finally {
            releaseDatabase(db);
        }
    }


    /**
     * Fetches only dh_solicitacao, newest first with a limit of 1, so the most recent request date
     * for that key is returned. It returns null when no row matches.
     */
    public Date lastRequestDate(String pessoaUuid) {
        SQLiteDatabase db = readableDatabase();
        try {
            String where = "unidade_pessoa_uuid = ?";
            String[] snapshotParams = {pessoaUuid};
            Cursor cursor = db.query("solicitacao_acesso", new String[]{"dh_solicitacao"}, where, snapshotParams, null, null, "dh_solicitacao DESC", "1");
            if (cursor.moveToNext()) {
                Date dhSolicitacao = readDate(cursor, "dh_solicitacao");
                cursor.close();
                return dhSolicitacao;
            } else
                cursor.close();
            return null;
        } finally {
            releaseDatabase(db);
        }
    }

}
