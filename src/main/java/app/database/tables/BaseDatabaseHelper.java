/*
 * Opens the app's SQLite database at schema version 188 with write-ahead logging turned on.
 * Creation and upgrade only log here, so table work has to come from subclasses that override
 * these callbacks.
 */
package app.database.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {
   public BaseDatabaseHelper(Context context, String databaseName) {
      // Version 188 is passed to SQLiteOpenHelper. Raising it makes onUpgrade run with the stored
      // old version.
      super(context, databaseName, (SQLiteDatabase.CursorFactory)null, 188);
      // Write-ahead logging lets reads run while a write is in progress.
      this.setWriteAheadLoggingEnabled(true);
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      Log.i("BaseDatabaseHelper", "Criando o banco de dados na versão 188");
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Log.i("BaseDatabaseHelper", "Atualizando o banco de dados da versão: " + oldVersion + "para a versão " + newVersion);
   }
}
