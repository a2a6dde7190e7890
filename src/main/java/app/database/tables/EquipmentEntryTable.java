/*
 * Holds the schema of the equipamento_entrada table: a static createTable, and an upgradeTable
 * that runs it for databases at version 93 or earlier.
 */
package app.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public abstract class EquipmentEntryTable extends TableHandler {
    private static final String[] columns = new String[]{
            "descricao",
            "equipamento_id",
            "equipamento_dispositivo_id",
            "tipo",
    };


    /**
     * Cria a tabela
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS equipamento_entrada(" +
                baseColumnsSql() +
                "descricao TEXT NULL, " +
                "tipo TEXT NULL, " +
                "equipamento_id TEXT NULL, " +
                "equipamento_dispositivo_id TEXT NULL);");

        // registra no log
        Log.i("TableHandler", "Tabela criada: equipamento_entrada");
    }

    /**
     * Método principal para modificações na tabela
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVer, int newVer) {
        // Because the CREATE uses IF NOT EXISTS, running it for any oldVer up to 93 leaves an
        // existing table as it is.
        if(oldVer <= 93) createTable(db);
    }

    /**
     * Instances get no schema helper, since the constructor passes null to TableHandler.
     */
    protected EquipmentEntryTable() {
        super(null);
    }
}
