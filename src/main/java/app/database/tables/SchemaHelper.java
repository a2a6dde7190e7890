/*
 * Creates and upgrades the tables common to this family of databases, then leaves subclasses such
 * as AppDatabaseHelper to add their own through super calls. onCreate builds each table; onUpgrade
 * picks, per table, between creating it and migrating it based on the old version. It extends
 * BaseDatabaseHelper, whose own hooks run first in both paths.
 */
package app.database.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class SchemaHelper extends BaseDatabaseHelper {

    /**
     * Static, so it holds the name passed by whichever helper was constructed last.
     */
    private static String databaseName;

    public SchemaHelper(final Context context, final String uniqueDbName) {
        super(context, uniqueDbName);
        databaseName = uniqueDbName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        PasscodeTable.createTable(db);
        OccurrenceDao.createTable(db);
        OccurrenceAttachmentDao.createTable(db);
        EquipmentTable.createTable(db);
        EquipmentDeviceTable.createTable(db);
        EquipmentEntryTable.createTable(db);
        EquipmentConexaoTable.createTable(db);
        PersonGroupTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);

        PasscodeTable.upgradeTable(db, oldVersion, newVersion);

        // The occurrence table did not exist up to version 4. Upgrading from version 3 creates it,
        // while upgrading from version 10 only adds the response-date column.
        if (oldVersion <= 4) {
            OccurrenceDao.createTable(db);
        } else {
            OccurrenceDao.addResponseDateColumn(db, oldVersion, newVersion);
        }

        // Attachments follow the same rule with a threshold of 31: version 31 or earlier creates
        // the table, and later versions run its schema upgrade.
        if (oldVersion <= 31) {
            OccurrenceAttachmentDao.createTable(db);
        } else {
            OccurrenceAttachmentDao.upgradeSchema(db, oldVersion, newVersion);
        }

        // CondominioTable is migrated here even though only AppDatabaseHelper creates it; its
        // ALTER errors are caught inside upgradeTable.
        CondominioTable.upgradeTable(db, oldVersion, newVersion);
        EquipmentTable.upgradeTable(db, oldVersion, newVersion);
        EquipmentDeviceTable.upgradeTable(db, oldVersion, newVersion);
        EquipmentEntryTable.upgradeTable(db, oldVersion, newVersion);
        EquipmentConexaoTable.upgradeTable(db, oldVersion, newVersion);
        PersonGroupTable.upgradeTable(db, oldVersion, newVersion);
    }

}
