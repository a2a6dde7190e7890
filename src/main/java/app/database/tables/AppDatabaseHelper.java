/*
 * Builds the app's SQLite database file through a single shared helper. Table creation and
 * upgrades always run the SchemaHelper steps first, through the super calls, and then add this
 * app's own tables and migrations. CondominioTable, AuthorizerTable and the voting tables are set
 * up here.
 */
package app.database.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class AppDatabaseHelper extends SchemaHelper {

    /**
     * Process-wide single helper; getInstance fills it on first use.
     */
    private static AppDatabaseHelper instance;

    public AppDatabaseHelper(Context context) {
        // The file name is fixed, so every instance of this class opens the same database file.
        super(context, "app_data_10.db");
    }

    /**
     * Synchronized so that concurrent first calls create only one helper; the context from the
     * first call is the one kept.
     */
    public static synchronized SchemaHelper getInstance(Context context) {

        if (instance == null) {
            instance = new AppDatabaseHelper(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The super call runs first, so the shared tables exist before the app-specific ones are
        // created.
        super.onCreate(db);
        AuthorizerTable.createTable(db);
        EventTable.createTable(db);
        AccessRequestTable.createTable(db);
        CondominioTable.createTable(db);
        MessageDao.createTable(db);
        VotingTable.createTable(db);
        VotingItemTable.createTable(db);
        UpdateQueueDao.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The shared migrations run before the app-specific ones. CondominioTable.upgradeTable
        // also runs inside the super call, so it is reached twice in one upgrade.
        super.onUpgrade(db, oldVersion, newVersion);

        AuthorizerTable.upgradeTable(db, oldVersion, newVersion);
        EventTable.upgradeTable(db, oldVersion, newVersion);
        CondominioTable.upgradeTable(db, oldVersion, newVersion);
        MessageDao.addEidColumn(db, oldVersion, newVersion);
        VotingTable.upgrade(db, oldVersion, newVersion);
        VotingItemTable.upgrade(db, oldVersion, newVersion);
        UpdateQueueDao.upgradeSchema(db, oldVersion, newVersion);
    }

}
