package app.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds only the schema for grupo_pessoa. The constructor passes no schema helper.
 */
public abstract class PersonGroupTable extends TableHandler {
    private static final String[] columns = new String[]{
            "nome",
            "sigla",
            "cor",
    };


    /**
     * Cria a tabela
     */
    public static void createTable(SQLiteDatabase db) {
        // Has no IF NOT EXISTS, so the upgrade for oldVer ≤ 178 requires that grupo_pessoa does
        // not exist yet.
        db.execSQL("CREATE TABLE grupo_pessoa(" +
                baseColumnsSql() +
                "nome TEXT NOT NULL, " +
                "sigla TEXT NOT NULL," +
                "cor TEXT NOT NULL);");
    }

    /**
     * Método principal para modificações na tabela
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVer, int newVer){
        // inclui a tabela de grupo de pessoas
        if(oldVer <= 178) createTable(db);
    }

    protected PersonGroupTable() {
        super(null);
    }
}
