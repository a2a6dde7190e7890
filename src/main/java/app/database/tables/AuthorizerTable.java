/*
 * Stores and loads authorizer records, held as Condomino objects, in the autorizador SQLite table.
 * createTable builds the full schema for a new database, while upgradeTable adds columns step by
 * step to older ones. Writes go through fillContentValues, which maps each entity getter to a
 * column. Reads go through loadFields, the reverse mapping, which the query methods call once per
 * cursor row. Every query and write takes a database from the inherited handler and hands it back
 * in a finally block, so release happens even when SQLite throws.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model.BaseEntity;
import app.model.Condomino;
import app.model.CoreDataSource;

public class AuthorizerTable extends TableHandler {
   /**
    * Columns requested by every query, combined with the shared base columns through
    * withBaseColumns. A column added to the table must also be listed here before queries return
    * it.
    */
   private static final String[] AUTHORIZER_COLUMNS = new String[]{"pessoa_id", "codigo", "nome", "nome_social", "cpf", "cnpj", "cnh", "pessoa_codigo", "telefone_fixo", "telefone_celular", "email", "email2", "fotografia", "fotografia2", "fotografia3", "prefixo", "chave_geracao", "panico_chave_geracao", "pin", "protocolo", "ativo", "online", "tipo_vinculo_id", "prioridade", "condominio_codigo", "condominio_uuid", "condominio_nome", "condominio_endereco", "condominio_latitude", "condominio_longitude", "condominio_parametros", "condominio_configuracoes", "condominio_servidor", "subcondominio_nome", "torre_nome", "unidade_uuid", "identificacao", "instrucoes_acesso", "modo_operacao", "panico_instrucoes", "acesso_cpf", "admin"};
   /**
    * Passed to each Condomino built from a cursor row.
    */
   private CoreDataSource repositoryFactory;

   public AuthorizerTable(CoreDataSource repositoryFactory, SchemaHelper openHelper) {
      super(openHelper);
      this.repositoryFactory = repositoryFactory;
   }

   public static void createTable(SQLiteDatabase db) {
      // The SQL fragment from baseColumnsSql is placed directly before pessoa_id, so it must end
      // with its own separator. nome, chave_geracao and identificacao are NOT NULL with no
      // default, so an entity that leaves any of them null makes insertOrThrow throw.
      db.execSQL("CREATE TABLE autorizador(" + TableHandler.baseColumnsSql() + "pessoa_id TEXT NULL, codigo TEXT NULL, nome TEXT NOT NULL, nome_social TEXT NULL, cpf TEXT NULL, cnpj TEXT NULL, cnh TEXT, pessoa_codigo INT, telefone_fixo TEXT NULL, telefone_celular TEXT NULL, email TEXT NULL, email2 TEXT NULL, fotografia TEXT NULL, fotografia2 TEXT NULL, fotografia3 TEXT NULL, chave_geracao TEXT NOT NULL, panico_chave_geracao TEXT NULL, prefixo TEXT NULL, ativo BOOL NULL, pin TEXT NULL, protocolo TEXT NULL, online BOOL NULL, tipo_vinculo_id INT NULL, prioridade INT, condominio_codigo TEXT NULL, condominio_uuid TEXT NULL, condominio_nome TEXT NULL, condominio_endereco TEXT NULL, condominio_latitude TEXT NULL, condominio_longitude TEXT NULL, condominio_parametros TEXT NULL, condominio_configuracoes TEXT NULL, condominio_servidor TEXT, subcondominio_nome TEXT NULL, torre_nome TEXT NULL, unidade_uuid TEXT NULL, identificacao TEXT NOT NULL, instrucoes_acesso TEXT NULL,modo_operacao INT NULL,panico_instrucoes TEXT NULL, acesso_cpf BOOL NOT NULL DEFAULT true, admin BOOL NULL);");
   }

   /**
    * Each block runs when the stored version is at or below its threshold, so the blocks add up.
    * For example, a database at version 40 runs the 40, 41, 42, 145 and every later block in
    * order, adding each column it lacks. newVersion is not consulted.
    */
   public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
      if (oldVersion <= 27) {
         // Failures inside these try blocks are printed and ignored, so the upgrade goes on even
         // if the column already exists.
         try {
            db.execSQL("ALTER TABLE autorizador ADD COLUMN cpf TEXT");
            db.execSQL("ALTER TABLE autorizador ADD COLUMN cnpj TEXT");
         } catch (Exception e) {
            e.printStackTrace();
         }

         Log.d("TableHandler", "Tabela atualizada campos adicionados CPF e CNPJ.");
      }

      if (oldVersion <= 32) {
         try {
            db.execSQL("ALTER TABLE autorizador ADD COLUMN pessoa_id TEXT");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (oldVersion <= 39) {
         try {
            db.execSQL("ALTER TABLE autorizador ADD COLUMN tipo_vinculo_id INT");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (oldVersion <= 40) {
         try {
            db.execSQL("ALTER TABLE autorizador ADD COLUMN fotografia TEXT");
            db.execSQL("ALTER TABLE autorizador ADD COLUMN fotografia2 TEXT");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // A block without try lets a failing ALTER throw out of upgradeTable and stops the remaining
      // steps.
      if (oldVersion <= 41) {
         db.execSQL("ALTER TABLE autorizador ADD COLUMN fotografia3 TEXT");
      }

      if (oldVersion <= 42) {
         db.execSQL("ALTER TABLE autorizador ADD COLUMN condominio_parametros TEXT");
      }

      if (oldVersion <= 145) {
         db.execSQL("ALTER TABLE autorizador ADD COLUMN condominio_configuracoes TEXT");
      }

      if (oldVersion <= 146) {
         db.execSQL("ALTER TABLE autorizador ADD COLUMN condominio_servidor TEXT");
      }

      if (oldVersion <= 147) {
         db.execSQL("ALTER TABLE autorizador ADD COLUMN prioridade INT");
      }

      if (oldVersion <= 148) {
         db.execSQL("ALTER TABLE autorizador ADD COLUMN cnh TEXT");
         db.execSQL("ALTER TABLE autorizador ADD COLUMN pessoa_codigo INT");
      }

      if (oldVersion <= 149) {
         // Giving a default to a NOT NULL column lets SQLite add it to a table that already has
         // rows, which are filled with true.
         db.execSQL("ALTER TABLE autorizador ADD COLUMN acesso_cpf BOOL NOT NULL DEFAULT true");
      }

      // A database at 146 or below already received condominio_servidor in the earlier block, so
      // this second ALTER fails there and the catch absorbs the error.
      if (oldVersion <= 151) {
         try {
            db.execSQL("ALTER TABLE autorizador ADD COLUMN condominio_servidor TEXT");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (oldVersion <= 187) {
         db.execSQL("ALTER TABLE autorizador ADD COLUMN admin BOOL");
      }
   }

   /**
    * Copies every stored field into values, starting with the shared base fields. Insert and
    * update both use it, so the two write paths store the same columns. The photo columns map to
    * kinds 1, 2 and 3, and prioridade is filled from getCardNumber.
    */
   private void fillContentValues(Condomino autorizador, ContentValues values) {
      super.putBaseValues(autorizador, values);
      values.put("pessoa_id", autorizador.getPessoaId());
      values.put("codigo", autorizador.getCodigo());
      values.put("tipo_vinculo_id", autorizador.getTipoVinculoId());
      values.put("nome", autorizador.getNome());
      values.put("nome_social", autorizador.getNomeReduzido());
      values.put("fotografia", autorizador.getValueByKind(1));
      values.put("fotografia2", autorizador.getValueByKind(2));
      values.put("fotografia3", autorizador.getValueByKind(3));
      values.put("cpf", autorizador.getCpf());
      values.put("cnh", autorizador.getCnh());
      values.put("pessoa_codigo", autorizador.getCodigoPessoa());
      values.put("telefone_fixo", autorizador.getPhoneHome());
      values.put("telefone_celular", autorizador.getMobile());
      values.put("email", autorizador.getEmailPrincipal());
      values.put("email2", autorizador.getEmailAlternativo());
      values.put("chave_geracao", autorizador.getGenerationKey());
      values.put("panico_chave_geracao", autorizador.getPanicoChaveGeracao());
      values.put("prefixo", autorizador.getPrefixo());
      values.put("ativo", autorizador.isActive());
      values.put("pin", autorizador.getPin());
      values.put("online", autorizador.isOnline());
      values.put("prioridade", autorizador.getCardNumber());
      values.put("condominio_endereco", autorizador.getLogradouro());
      values.put("condominio_latitude", autorizador.getLatitude());
      values.put("condominio_longitude", autorizador.getLongitude());
      values.put("condominio_codigo", autorizador.getCondominioCodigo());
      values.put("condominio_uuid", autorizador.getCondominioId());
      values.put("condominio_nome", autorizador.getCondominioNome());
      values.put("condominio_parametros", autorizador.getParametrosRaw());
      values.put("condominio_configuracoes", autorizador.getConfiguracoes());
      values.put("condominio_servidor", autorizador.getServidor());
      values.put("subcondominio_nome", autorizador.getSubcondominioNome());
      values.put("unidade_uuid", autorizador.getUnidadeId());
      values.put("identificacao", autorizador.getUnidadeIdentificacao());
      values.put("instrucoes_acesso", autorizador.getInstrucoesAcesso());
      values.put("torre_nome", autorizador.getTorreNome());
      // Stored as 1 when the access type is full and 2 otherwise; loadFields passes the stored
      // number back to setAccessType.
      values.put("modo_operacao", !autorizador.isAccessTypeFull() ? 2 : 1);
      values.put("panico_instrucoes", autorizador.getPanicoInstrucoes());
      values.put("acesso_cpf", autorizador.isAcessoCpf() ? 1 : 0);
      values.put("admin", autorizador.isAdmin());
   }

   @Override
   protected long insert(BaseEntity model) {
      Condomino autorizador = (Condomino)model;
      SQLiteDatabase db = this.writableDatabase();

      long insertedId;
      try {
         ContentValues values = new ContentValues();
         autorizador.setDate(new Date());
         this.fillContentValues(autorizador, values);
         long result = db.insertOrThrow("autorizador", (String)null, values);
         autorizador.setDbId(result);
         insertedId = result;
      } finally {
         this.releaseDatabase(db);
      }

      return insertedId;
   }

   @Override
   protected void loadFields(BaseEntity baseModel, Cursor data) {
      super.loadFields(baseModel, data);
      Condomino autorizador = (Condomino)baseModel;
      int iKey = data.getColumnIndex("chave_geracao");
      int iPanicoKey = data.getColumnIndex("panico_chave_geracao");
      int iPrefix = data.getColumnIndex("prefixo");
      int iTorreNome = data.getColumnIndex("torre_nome");
      int iPanicoInstrucoesAcesso = data.getColumnIndex("panico_instrucoes");
      autorizador.setPessoaId(TableHandler.readString(data, "pessoa_id"));
      autorizador.setCodigo(TableHandler.readString(data, "codigo"));
      autorizador.setNome(TableHandler.readString(data, "nome"));
      autorizador.setNomeReduzido(TableHandler.readString(data, "nome_social"));
      autorizador.setActive(this.readBoolean(data, "ativo"));
      autorizador.setCpf(TableHandler.readString(data, "cpf"));
      autorizador.setCnh(TableHandler.readString(data, "cnh"));
      autorizador.setCodigoPessoa(this.readInt(data, "pessoa_codigo"));
      autorizador.setPhoneHome(TableHandler.readString(data, "telefone_fixo"));
      autorizador.setMobile(TableHandler.readString(data, "telefone_celular"));
      autorizador.setEmailPrincipal(TableHandler.readString(data, "email"));
      autorizador.setEmailAlternativo(TableHandler.readString(data, "email2"));
      autorizador.setValueByKind(1, TableHandler.readString(data, "fotografia"));
      autorizador.setValueByKind(2, TableHandler.readString(data, "fotografia2"));
      autorizador.setValueByKind(3, TableHandler.readString(data, "fotografia3"));
      autorizador.setPrefixo(data.getString(iPrefix));
      autorizador.setGenerationKey(data.getString(iKey));
      autorizador.setPanicoChaveGeracao(data.getString(iPanicoKey));
      autorizador.setTipoVinculoId(this.readInt(data, "tipo_vinculo_id"));
      autorizador.setCardNumber(this.readInt(data, "prioridade"));
      autorizador.setUnidadeId(TableHandler.readString(data, "unidade_uuid"));
      autorizador.setUnidadeIdentificacao(TableHandler.readString(data, "identificacao"));
      autorizador.setSubcondominioNome(TableHandler.readString(data, "subcondominio_nome"));
      autorizador.setTorreNome(data.getString(iTorreNome));
      autorizador.setCondominioCodigo(TableHandler.readString(data, "condominio_codigo"));
      autorizador.setCondominioId(TableHandler.readString(data, "condominio_uuid"));
      autorizador.setCondominioNome(TableHandler.readString(data, "condominio_nome"));
      autorizador.setPin(TableHandler.readString(data, "pin"));
      autorizador.setLatitude(TableHandler.readString(data, "condominio_latitude"));
      autorizador.setLongitude(TableHandler.readString(data, "condominio_longitude"));
      autorizador.setLogradouro(TableHandler.readString(data, "condominio_endereco"));
      autorizador.setParametrosRaw(TableHandler.readString(data, "condominio_parametros"));
      autorizador.setConfiguracoes(TableHandler.readString(data, "condominio_configuracoes"));
      autorizador.setServidor(TableHandler.readString(data, "condominio_servidor"));
      autorizador.setAccessType(this.readInt(data, "modo_operacao"));
      autorizador.setPanicoInstrucoes(data.getString(iPanicoInstrucoesAcesso));
      autorizador.setAcessoCpf(this.readBoolean(data, "acesso_cpf"));
      autorizador.setAdmin(this.readBoolean(data, "admin"));
   }

   @Override
   protected boolean update(BaseEntity model) {
      Condomino autorizador = (Condomino)model;
      SQLiteDatabase db = this.writableDatabase();

      boolean updated;
      try {
         ContentValues values = new ContentValues();
         autorizador.setDate(new Date());
         this.fillContentValues(autorizador, values);
         updated = db.update("autorizador", values, "_id = ?", new String[]{String.valueOf(autorizador.getDbId())}) > 0;
      } finally {
         this.releaseDatabase(db);
      }

      return updated;
   }

   /**
    * Returns every authorizer with the highest prioridade first, breaking ties by the newest _id.
    * An empty table gives an empty list, and the cursor is closed before the database is released.
    */
   public List findAll() {
      SQLiteDatabase db = this.readableDatabase();

      List found;
      try {
         String[] columns = withBaseColumns(AUTHORIZER_COLUMNS);
         Cursor data = db.query("autorizador", columns, (String)null, (String[])null, (String)null, (String)null, "prioridade DESC, _id DESC", (String)null);
         List itens = new ArrayList();

         while(data.moveToNext()) {
            Condomino o = new Condomino(this.repositoryFactory);
            this.loadFields(o, data);
            itens.add(o);
         }

         data.close();
         found = itens;
      } finally {
         this.releaseDatabase(db);
      }

      return found;
   }

   // An id of 0 matches any row, so the highest-priority active authorizer is returned
   public Condomino findById(long id) {
      SQLiteDatabase db = this.readableDatabase();

      Condomino found;
      Condomino o;
      try {
         String[] columns = withBaseColumns(AUTHORIZER_COLUMNS);
         // Both placeholders are bound to the id as text. For id 5 the filter reads _id = '5' OR
         // ('5' = '0') and matches only row 5, while for id 0 the second test is true for every
         // row. With the limit of "1", only the first row of the ordering is kept, and null is
         // returned when nothing matches.
         Cursor data = db.query(true, "autorizador", columns, "_id = ? OR (? = '0')", new String[]{String.valueOf(id), String.valueOf(id)}, (String)null, (String)null, "ativo DESC,prioridade DESC, _id DESC", "1");
         o = null;
         if (data.moveToNext()) {
            o = new Condomino(this.repositoryFactory);
            this.loadFields(o, data);
         }

         data.close();
         found = o;
      } finally {
         this.releaseDatabase(db);
      }

      return found;
   }

   /**
    * Looks up rows whose _uuid equals the given text and loads only the first one returned, with
    * no ordering applied. Returns null when none matches.
    */
   public Condomino findByUuid(String uuid) {
      SQLiteDatabase db = this.readableDatabase();

      Condomino found;
      try {
         String[] columns = withBaseColumns(AUTHORIZER_COLUMNS);
         Cursor data = db.query(true, "autorizador", columns, "_uuid = ?", new String[]{uuid}, (String)null, (String)null, (String)null, (String)null);
         Condomino o = null;
         if (data.moveToNext()) {
            o = new Condomino(this.repositoryFactory);
            this.loadFields(o, data);
         }

         data.close();
         found = o;
      } finally {
         this.releaseDatabase(db);
      }

      return found;
   }

   /**
    * Inserts when the entity reports itself as new, and otherwise updates in place. After an
    * insert the returned id is the new row id; after an update it is the entity's existing id,
    * even if the update changed no row.
    */
   public long save(Condomino autorizador) {
      long id = autorizador.getDbId();
      if (!autorizador.isNew()) {
         this.update(autorizador);
      } else {
         id = this.insert(autorizador);
      }

      return id;
   }
}
