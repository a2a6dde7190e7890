/*
 * Stores guest passes in the SQLite table senha and maps each row to a GuestPass and back.
 * createTable builds the current schema, and upgradeTable adds the columns and indexes that older
 * databases lack. Every read goes through findBy: it loads the base columns first, then the four
 * extra columns in a separate query. Most list queries select only uuids and resolve each one
 * through findByUuid, so they share the session cache that insert also fills. Writes go through
 * save, which chooses insert or update, and both build their values with putValues.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import app.model.BaseEntity;
import app.model.Condomino;
import app.model.CoreDataSource;
import app.model.GuestPass;
import app.util.DateConversions;
import app.util.JsonFormatter;
import app.util.StringUtils;
import app.util.TextHelper;

public class PasscodeTable extends TableHandler {
	/**
	 * Every column name of the table: the union of BASE_COLUMNS and EXTRA_COLUMNS.
	 */
	private static final String[] COLUMNS = new String[] { "_id", "_uuid", "operador_uuid", "dh_geracao", "dt_validade", "hr_validade_inicio", "hr_validade_fim", "convidado_nome", "unidade_pessoa_uuid", "unidade_uuid", "diretorio_uuid", "visitante_uuid", "convidado_documento", "convidado_cpf", "convidado_cnh", "convidado_rg", "convidado_veiculo_placa", "convidado_telefone", "convidado_email", "convite_motivo", "situacao", "dh_acesso", "dh_saida", "contador", "autorizador_uuid", "evento_uuid", "senha", "modo_envio", "modo_verificacao", "motivo_liberacao_manual", "situacao_sincronizacao", "senha_id_servidor", "dh_ocultar", "tipo", "prisma", "ocultar", "contato_uri", "equipamento_id", "dispositivo_sid", "dispositivo_sid_saida", "recurso_uuid", "dh_acesso_confirmado", "dh_saida_confirmada", "anotacoes", "payload", "equipamento_dispositivo_uuid", "equipamento_evento_codigo", "chave_externa", "pool_index", "pool_value", "fotos" };
	/**
	 * Columns read by the first findBy query and mapped by loadFields; a new column must be added
	 * here and to loadFields to be read back.
	 */
	private static final String[] BASE_COLUMNS = new String[] { "_id", "_uuid", "operador_uuid", "dh_geracao", "dt_validade", "hr_validade_inicio", "hr_validade_fim", "convidado_nome", "unidade_pessoa_uuid", "unidade_uuid", "diretorio_uuid", "visitante_uuid", "convidado_documento", "convidado_cpf", "convidado_cnh", "convidado_rg", "convidado_veiculo_placa", "convidado_telefone", "convidado_email", "convite_motivo", "situacao", "dh_acesso", "dh_saida", "contador", "autorizador_uuid", "evento_uuid", "senha", "modo_envio", "modo_verificacao", "motivo_liberacao_manual", "situacao_sincronizacao", "senha_id_servidor", "dh_ocultar", "tipo", "prisma", "ocultar", "contato_uri", "equipamento_id", "dispositivo_sid", "dispositivo_sid_saida", "recurso_uuid", "dh_acesso_confirmado", "dh_saida_confirmada", "equipamento_dispositivo_uuid", "equipamento_evento_codigo", "pool_index", "pool_value" };
	/**
	 * Columns loaded on their own by loadExtras, so that a failure there does not stop the base
	 * fields from loading.
	 */
	private static final String[] EXTRA_COLUMNS = new String[] { "anotacoes", "payload", "chave_externa", "fotos" };

	/**
	 * Shared session map, keyed by pass uuid; findByUuid casts it to ConcurrentMap, so it must be
	 * one.
	 */
	private static Map CACHE = CacheMaps.sessionCache;

	/**
	 * Passed to every GuestPass this table builds, and gives loadExtras the context for loading
	 * photos.
	 */
	private final CoreDataSource factory;

	public PasscodeTable(CoreDataSource factory, BaseDatabaseHelper dbHelper) {
		super(dbHelper);
		this.factory = factory;
	}

	public static void createTable(SQLiteDatabase db) {
		// The column set must match BASE_COLUMNS plus EXTRA_COLUMNS. New rows default to sync
		// state 'I' and type 'S', but putValues always writes tipo itself, with "N" when the pass
		// has no type.
		String query = "CREATE TABLE senha(" + baseColumnsSql() + "autorizador_uuid TEXT NULL, evento_uuid TEXT NULL, dh_geracao TEXT NOT NULL, dt_validade TEXT NOT NULL, hr_validade_inicio TEXT,hr_validade_fim TEXT," +
				"convidado_nome TEXT NULL, unidade_uuid TEXT NULL, diretorio_uuid TEXT NULL, unidade_pessoa_uuid TEXT NULL, visitante_uuid TEXT NULL, " +
				"convidado_telefone TEXT NULL, convidado_email TEXT NULL, operador_uuid TEXT NULL, convidado_cpf TEXT, convidado_cnh TEXT, convidado_rg TEXT, convidado_documento TEXT NULL, convidado_veiculo_placa TEXT NULL, " +
				"convite_motivo TEXT NULL, situacao TEXT NOT NULL, dh_acesso TEXT NULL, dh_saida TEXT NULL, contador INTEGER NOT NULL, senha TEXT NOT NULL, " +
				"modo_verificacao TEXT, motivo_liberacao_manual TEXT NULL, "
				+ "modo_envio TEXT NULL, situacao_sincronizacao TEXT NOT NULL DEFAULT 'I', senha_id_servidor TEXT NULL, dh_ocultar TEXT NULL,prisma TEXT NULL,tipo TEXT NOT NULL DEFAULT 'S',ocultar TEXT NULL, contato_uri TEXT NULL," +
				"equipamento_id TEXT NULL,equipamento_dispositivo_uuid TEXT NULL, equipamento_evento_codigo TEXT NULL, chave_externa TEXT NULL, dispositivo_sid INT, dispositivo_sid_saida INT, recurso_uuid TEXT NULL, dh_acesso_confirmado TEXT NULL, dh_saida_confirmada TEXT NULL, anotacoes TEXT NULL, payload TEXT NULL, pool_index INT NULL, pool_value TEXT, fotos TEXT);";
		db.execSQL(query);
	}

	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps add up: each block runs when oldVersion is at or below its threshold, so a
		// database from an early version runs them all in order. For example, oldVersion 100 skips
		// every block up to the one at 100 and starts at the diretorio_uuid block.
		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE senha ADD COLUMN contato_uri TEXT");
		}
		if (oldVersion <= 12) {
			db.execSQL("ALTER TABLE senha ADD COLUMN dispositivo_sid INT");
			db.execSQL("ALTER TABLE senha ADD COLUMN recurso_uuid TEXT");
		}
		if (oldVersion <= 13) {
			db.execSQL("ALTER TABLE senha ADD COLUMN dispositivo_sid_saida INT");
		}
		if (oldVersion <= 17) {
			db.execSQL("ALTER TABLE senha ADD COLUMN dh_acesso_confirmado TEXT");
			db.execSQL("ALTER TABLE senha ADD COLUMN dh_saida_confirmada TEXT");
		}
		if (oldVersion <= 26) {
			db.execSQL("ALTER TABLE senha ADD COLUMN visitante_uuid TEXT");
		}
		if (oldVersion <= 29) {
			db.execSQL("ALTER TABLE senha ADD COLUMN anotacoes TEXT");
		}
		if (oldVersion <= 95) {
			db.execSQL("ALTER TABLE senha ADD COLUMN payload TEXT");
		}
		if (oldVersion < 100) {
			db.execSQL("ALTER TABLE senha ADD COLUMN hr_validade_inicio TEXT");
			db.execSQL("ALTER TABLE senha ADD COLUMN hr_validade_fim TEXT");
		}
		if (oldVersion <= 103) {
			db.execSQL("ALTER TABLE senha ADD COLUMN diretorio_uuid TEXT");
		}
		if (oldVersion <= 106) {
			db.execSQL("ALTER TABLE senha ADD COLUMN equipamento_id TEXT");
		}
		if (oldVersion <= 120) {
			db.execSQL("ALTER TABLE senha ADD COLUMN equipamento_dispositivo_uuid TEXT");
			db.execSQL("ALTER TABLE senha ADD COLUMN equipamento_evento_codigo TEXT");
			db.execSQL("ALTER TABLE senha ADD COLUMN chave_externa TEXT");
		}
		if (oldVersion <= 124) {
			// A unique index cannot be built while two rows share a _uuid, so any error is
			// swallowed here; the block at version 157 tries the same index again.
			try {
				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS senha_uuid_idx ON senha(_uuid)");
				db.execSQL("CREATE INDEX IF NOT EXISTS senha_dtvalidade_idx ON senha(dt_validade)");
			} catch (Exception exc) {
				// Ignora, será criado em versão posterior.
			}
		}
		if (oldVersion <= 126) {
			db.execSQL("ALTER TABLE senha ADD COLUMN pool_index INT");
		}
		if (oldVersion <= 127) {
			// Drops and recreates the dt_validade index, so it exists even if the attempt at
			// version 124 failed.
			db.execSQL("DROP INDEX IF EXISTS senha_dtvalidade_idx");
			db.execSQL("CREATE INDEX IF NOT EXISTS senha_dtvalidade_idx ON senha(dt_validade)");
		}
		if (oldVersion <= 136) {
			db.execSQL("ALTER TABLE senha ADD COLUMN convidado_cpf TEXT");
			db.execSQL("ALTER TABLE senha ADD COLUMN convidado_cnh TEXT");
		}
		if (oldVersion <= 137) {
			db.execSQL("ALTER TABLE senha ADD COLUMN fotos TEXT");
		}
		if (oldVersion <= 154) {
			// A database that already has pool_value would fail this ALTER, so the error is
			// ignored.
			try {
				db.execSQL("ALTER TABLE senha ADD COLUMN pool_value TEXT");
			} catch (Exception exc) {
				//Ignorando, a coluna pode já existir.
			}
		}
		if (oldVersion <= 155) {
			try {
				db.execSQL("CREATE INDEX IF NOT EXISTS senha_evento_dispositivo_idx ON senha(equipamento_dispositivo_uuid, equipamento_evento_codigo, dt_validade, dh_geracao)");
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		if (oldVersion <= 157) {
			try {
				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS senha_uuid_idx ON senha(_uuid)");
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		if (oldVersion <= 166) {
			try {
				db.execSQL("CREATE INDEX IF NOT EXISTS senha_visitante_dt_tipo_geracao_idx ON senha(visitante_uuid, tipo, dt_validade, dh_geracao)");
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		if (oldVersion <= 167) {
			try {
				db.execSQL("CREATE INDEX IF NOT EXISTS senha_pool_dt_idx ON senha(dt_validade, pool_index)");
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		if (oldVersion <= 172) {
			try {
				db.execSQL("ALTER TABLE senha ADD COLUMN convidado_rg TEXT");
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/**
	 * Passes matching the clause, newest first. limit of zero or less means no LIMIT. Each uuid is
	 * loaded through findByUuid, which costs one more lookup per row unless the pass is cached.
	 */
	private List<GuestPass> queryUuids(String whereClause, String[] whereArgs, int limit) {
		List<GuestPass> result = new ArrayList<>();
		SQLiteDatabase db = readableDatabase();
		try {
			// Sorts on the latest known moment. NULLIF turns empty strings into NULL, so COALESCE
			// falls through to the next column: a row with dh_saida '' and a set dh_acesso sorts
			// by dh_acesso, and a pass never used sorts by dh_geracao, or by dt_validade if that
			// is empty too.
			final String orderBy = "COALESCE(NULLIF(dh_saida, ''), NULLIF(dh_acesso, ''), NULLIF(dh_geracao, ''), dt_validade)";
			final String strLimit = limit > 0 ? String.valueOf(limit) : null;

			Cursor cr = db.query("senha", new String[] { "_uuid" }, whereClause, whereArgs, null, null, orderBy + " DESC", strLimit);
			try {
				while (cr.moveToNext()) {
					result.add(findByUuid(cr.getString(0)));
				}
			} finally {
				cr.close();
			}
		} finally {
			releaseDatabase(db);
		}
		return result;
	}

	/**
	 * Fills values for insert and update. An expired pass writes only the base values and the two
	 * sync columns, so an update keeps its stored details as last written.
	 */
	private void putValues(GuestPass guestPass, ContentValues values) {
		super.putBaseValues(guestPass, values);

		if (!guestPass.isExpired()) {
			values.put("autorizador_uuid", guestPass.getUnitPersonId());

			if (guestPass.getEventId() != null) {
				values.put("evento_uuid", guestPass.getEventId());
			}

			values.put("unidade_uuid", guestPass.getUnitId());
			values.put("diretorio_uuid", guestPass.getDirectoryId());
			values.put("unidade_pessoa_uuid", guestPass.getUnitPersonId());
			// The true flag writes date and time. dt_validade is written without the time, and the
			// date-only lookups below compare against that form.
			values.put("dh_geracao", formatDate(guestPass.getGeneratedAt(), true));
			values.put("dt_validade", formatDate(guestPass.getValidUntil(), false));
			values.put("hr_validade_inicio", guestPass.getValidFromTime());
			values.put("hr_validade_fim", guestPass.getValidToTime());
			values.put("operador_uuid", guestPass.getOperatorPersonId());
			values.put("convidado_nome", guestPass.getGuestName());
			values.put("convidado_telefone", guestPass.getGuestPhone());
			values.put("convidado_email", guestPass.getGuestEmail());
			values.put("convidado_documento", guestPass.getGuestDocument());
			values.put("convidado_cpf", guestPass.getGuestCpf());
			values.put("convidado_cnh", guestPass.getGuestCnh());
			values.put("convidado_rg", guestPass.getGuestRg());
			values.put("convidado_veiculo_placa", guestPass.getGuestVehiclePlate());
			values.put("convite_motivo", guestPass.getInviteReason());
			values.put("situacao", guestPass.getStatus());
			values.put("dh_acesso", formatDate(guestPass.getAccessAt(), true));
			values.put("dh_saida", formatDate(guestPass.getExitAt(), true));
			values.put("contador", guestPass.getCounter());
			values.put("senha", guestPass.getPassword());
			values.put("modo_envio", guestPass.getSendMethod());
			values.put("modo_verificacao", guestPass.getVerificationMode());
			values.put("motivo_liberacao_manual", guestPass.getMotivoLiberacaoManual());
			values.put("dh_ocultar", formatDate(guestPass.getCancelledAt(), true));
			values.put("prisma", guestPass.getPrisma());
			// A pass with no access type is stored as "N", the type searchNormal looks for.
			values.put("tipo", guestPass.getAccessType() == null ? "N" : guestPass.getAccessType());
			// ocultar holds "1" for an active pass; loadFields reads it back the same way.
			values.put("ocultar", guestPass.isActive() ? "1" : "0");
			values.put("contato_uri", guestPass.getAccessCode());
			values.put("recurso_uuid", guestPass.getSourceSystem());
			values.put("dh_acesso_confirmado", formatDate(guestPass.getConfirmedAccessAt(), true));
			values.put("dh_saida_confirmada", formatDate(guestPass.getConfirmedExitAt(), true));
			values.put("visitante_uuid", guestPass.getVisitorPersonId());
			values.put("anotacoes", guestPass.getNotes());
			values.put("equipamento_id", guestPass.getEquipmentId());
			values.put("dispositivo_sid", guestPass.getEntryDeviceSid());
			values.put("dispositivo_sid_saida", guestPass.getExitDeviceSid());
			values.put("payload", guestPass.getExtraInfo());
			values.put("equipamento_dispositivo_uuid", guestPass.getEquipmentDeviceId());
			values.put("equipamento_evento_codigo", guestPass.getEquipmentEventCode());
			values.put("chave_externa", guestPass.getExternalKey());
			values.put("pool_index", guestPass.getPoolIndex());
			values.put("pool_value", guestPass.getPoolValue());
			// Photo paths are stored as JSON and read back by loadExtras.
			values.put("fotos", JsonFormatter.toJson(guestPass.getPhotoPaths()));
		}

		values.put("senha_id_servidor", guestPass.getSyncId());
		// Written for expired passes too, so sync progress is saved even when the other fields are
		// not.
		values.put("situacao_sincronizacao", guestPass.getAccessDirection());
	}

	/**
	 * First row whose fieldName equals fieldValue, or null. fieldName goes into the SQL as text,
	 * and the callers pass only "_id" or "_uuid".
	 */
	private GuestPass findBy(String fieldName, String fieldValue) {
		GuestPass result = null;
		SQLiteDatabase db = readableDatabase();
		try {
			Cursor cr = db.query("senha", withBaseColumns(BASE_COLUMNS), fieldName + " = ?", new String[] {
					fieldValue
			}, null, null, null, "1");

			try {
				if (cr.moveToNext()) {
					result = new GuestPass(factory);
					loadFields(result, cr);
				}
			} finally {
				cr.close();
			}

			// The extras query finds the row again by the uuid it just read, so it works the same
			// whether the lookup was by _id or by _uuid.
			if (result != null) {
				//Executa em bloco separado para não interromper o carregamento base, caso algo ocorra.
				try {
					cr = db.query("senha", withBaseColumns(EXTRA_COLUMNS), "_uuid = ?", new String[] {
							result.getUuid()
					}, null, null, null, "1");

					try {
						if (cr.moveToNext()) {
							loadExtras(result, cr);
						}
					} finally {
						cr.close();
					}
				} catch (Exception exc) {
					// The pass is still returned with its base fields; notes, payload, external
					// key and photos stay as the constructor left them.
					Log.e("SenhaTable", String.format("Falha ao carregar dados extras da senha: %s", result.getUuid()), exc);
				}
			}

		} finally {
			releaseDatabase(db);
		}
		return result;
	}

	/**
	 * Photos come from the fotos JSON when it is present and parses into the map. When it is blank
	 * or does not parse, the pass loads its photos from the context instead.
	 */
	private void loadExtras(GuestPass guestPass, Cursor cr){
		guestPass.setNotes(readString(cr, "anotacoes"));
		guestPass.setExtraInfo(readString(cr, "payload"));
		guestPass.setExternalKey(readString(cr, "chave_externa"));

		TreeMap photos = new TreeMap();
		String json = readString(cr, "fotos");

		if (!StringUtils.isBlank(json) && JsonFormatter.parseToMap(json, photos)) {
			guestPass.setPhotoPathsFromMap(photos);
		} else {
			guestPass.loadPhotos(factory.getContext());
		}
	}

	/**
	 * Builds the optional filter for queryUuids. With a type given, the clause is "(tipo = ?) AND
	 * (field = ?)" and the args are in the same order, type first. A null fieldName leaves no
	 * WHERE clause, so every row matches.
	 */
	private List<GuestPass> queryByField(String fieldName, String fieldValue, int limit, String tipo) {
		String whereClause = null;
		String[] whereArgs = null;

		if (fieldName != null) {
			whereClause = (tipo == null) ? "" : "(tipo = ?) AND ";
			whereClause += " (" + fieldName + " = ?)";

			whereArgs = (tipo == null) ? new String[] { fieldValue } : new String[] { tipo, fieldValue };
		}
		return queryUuids(whereClause, whereArgs, limit);
	}

	public GuestPass findById(long id) {
		return findBy("_id", String.valueOf(id));
	}

	/**
	 * Counts the passes of one type for one day authorized by the given condomino. The date is
	 * formatted without time, so it matches dt_validade exactly; condomino must not be null.
	 */
	public int countByTypeAndDate(Condomino condomino, Date date, String type) {
		SQLiteDatabase db = readableDatabase();
		int count = 0;
		try {
			Cursor cr = db.query("senha", new String[] { "COUNT(1)" }, "(tipo = ?) AND (dt_validade = ?) AND (autorizador_uuid = ?)",
					new String[] {
							type, formatDate(date, false), condomino.getUuid()
					},
					null, null, null, null);
			try {
				if (cr.moveToNext()) {
					count = cr.getInt(0);
				}
			} finally {
				cr.close();
			}
		} finally {
			releaseDatabase(db);
		}

		return count;
	}

	/**
	 * Passes of the given event whose ocultar is "0", in whatever order SQLite returns them, each
	 * resolved through the cache.
	 */
	public List listByEvento(String sessionId) {
		List result = new ArrayList();
		SQLiteDatabase db = readableDatabase();
		try {
			Cursor cr = db.query("senha", new String[] { "_uuid" }, "evento_uuid = ? AND ocultar =? ", new String[] {
					sessionId, "0"
			}, null, null, null, null);
			try {
				while (cr.moveToNext()) {
					result.add(findByUuid(cr.getString(0)));
				}
			} finally {
				cr.close();
			}
		} finally {
			releaseDatabase(db);
		}
		return result;
	}

	public List<GuestPass> listVisible(int limit, String tipo) {
		// Rows with ocultar "0", optionally of one type, newest first.
		return queryByField("ocultar", "0", limit, tipo);
	}

	/*
		Este método aceita filtrar dataFim e dataInicio como dt_validade.
	 */
	public List listFiltered(int limit, String tipo, String convidado, Date dataInicio, Date dataFim, boolean listarSemEvento) {
		// Each condition and its argument are added together, so the placeholders and whereArgs
		// stay in the same order. ocultar = "0" is always the first condition.
		List<String> whereClause = new ArrayList<>();
		List<String> whereArgs = new ArrayList<>();

		whereClause.add("(ocultar = ?)");
		whereArgs.add("0");

		if (tipo != null) {
			whereClause.add("(tipo = ?)");
			whereArgs.add(tipo);
		}

		if (!StringUtils.isBlank(convidado)) {
			whereClause.add("(UPPER(convidado_nome) LIKE UPPER(?))");
			// The name is trimmed and wrapped in %, so " ana " matches any guest name containing
			// "ana". UPPER on both sides makes the match ignore case.
			whereArgs.add("%" + convidado.trim() + "%");
		}

		// The bounds are formatted like dt_validade (date only) and compared as text.
		if (dataInicio != null) {
			whereClause.add("(dt_validade >= ?)");
			whereArgs.add(DateConversions.formatOrEmpty(dataInicio, "yyyy-MM-dd"));
		}

		if (dataFim != null) {
			whereClause.add("(dt_validade <= ?)");
			whereArgs.add(DateConversions.formatOrEmpty(dataFim, "yyyy-MM-dd"));
		}

		if (!listarSemEvento) {
			// When listarSemEvento is false, only passes with no event are listed; when true, the
			// event is not filtered at all.
			whereClause.add("(evento_uuid IS NULL)");
		}

		return queryUuids(TextHelper.join(whereClause, " AND "), whereArgs.toArray(new String[0]), limit);
	}

	/**
	 * Type "N" passes for the given day whose password contains the typed text. password must not
	 * be null.
	 */
	public List searchNormal(Date date, String password) {
		// Turns the user's * wildcard into SQL %. With the outer % added below, "12*4" becomes
		// "%12%4%" and matches "0012394".
		String pwd = password.replaceAll(Pattern.quote("*"), "%");
		List result = new ArrayList();

		SQLiteDatabase db = readableDatabase();
		try {
			Cursor cr = db.query("senha", new String[] { "_uuid" }, "(tipo = 'N') AND (dt_validade = ?) AND (senha LIKE ?)",
					new String[] {
							formatDate(date, false), "%" + pwd + "%"
					},
					null, null, null, null);
			try {
				while (cr.moveToNext()) {
					result.add(findByUuid(cr.getString(0)));
				}
			} finally {
				cr.close();
			}
		} finally {
			releaseDatabase(db);
		}
		return result;
	}

	/**
	 * Only found passes are cached, so a missing uuid hits the database on every call. The cache
	 * is the shared session map, keyed by uuid; a pass loaded by two threads at once is kept once,
	 * and both get the kept one.
	 */
	public GuestPass findByUuid(String uuid) {
		// A cached pass is returned as is, without checking the database again, so changes written
		// outside save stay unseen until the session map is cleared.
		GuestPass result = (GuestPass)CACHE.get(uuid);
		if (result == null) {
			result = findBy("_uuid", uuid);
			if (result != null) {
				GuestPass kept = (GuestPass)((ConcurrentMap)CACHE).putIfAbsent(result.getUuid(), result);
				result = kept != null ? kept : result;
			}
		}
		return result;
	}

	/**
	 * Chooses insert or update from isNew. It returns the new row id after an insert and the
	 * existing id after an update.
	 */
	public long save(GuestPass guestPass) {
		long result = guestPass.getDbId();
		if (guestPass.isNew()) {
			result = insert(guestPass);
		} else {
			update(guestPass);
		}
		return result;
	}

	@Override
	protected long insert(BaseEntity model) {
		long result = 0;
		SQLiteDatabase db = writableDatabase();

		try {
			ContentValues values = new ContentValues();
			GuestPass guestPass = (GuestPass)model;
			// Stamps the pass before its values are built, so the stamp is saved with the row.
			guestPass.setDate(new Date());
			putValues(guestPass, values);
			// insertOrThrow throws on failure, so a pass that fails to insert gets no id and is
			// not cached.
			result = db.insertOrThrow("senha", null, values);
			guestPass.setDbId(result);
			// The stored pass is the one findByUuid serves, so a registration answer lands on it.
			CACHE.put(guestPass.getUuid(), guestPass);
		} finally {
			releaseDatabase(db);
		}
		return result;
	}

	@Override
	protected void loadFields(BaseEntity model, Cursor cr) {
		super.loadFields(model, cr);

		GuestPass guestPass = (GuestPass)model;
		// Read by index with no guard, so these three columns must be in the cursor; BASE_COLUMNS
		// includes them.
		int situacaoindex = cr.getColumnIndex("situacao");
		int modoenvioindex = cr.getColumnIndex("modo_envio");
		int eventoindex = cr.getColumnIndex("evento_uuid");

		guestPass.setUnitId(readString(cr, "unidade_uuid"));
		guestPass.setDirectoryId(readString(cr, "diretorio_uuid"));
		guestPass.setGeneratedAt(readDate(cr, "dh_geracao"));
		guestPass.setValidUntil(readDate(cr, "dt_validade"));
		guestPass.setValidFromTime(readString(cr, "hr_validade_inicio"));
		guestPass.setValidToTime(readString(cr, "hr_validade_fim"));
		guestPass.setGuestName(readString(cr, "convidado_nome"));
		guestPass.setGuestPhone(readString(cr, "convidado_telefone"));
		guestPass.setGuestEmail(readString(cr, "convidado_email"));
		guestPass.setGuestDocument(readString(cr, "convidado_documento"));
		guestPass.setGuestCpf(readString(cr, "convidado_cpf"));
		guestPass.setGuestCnh(readString(cr, "convidado_cnh"));
		guestPass.setGuestRg(readString(cr, "convidado_rg"));
		guestPass.setGuestVehiclePlate(readString(cr, "convidado_veiculo_placa"));
		guestPass.setInviteReason(readString(cr, "convite_motivo"));
		guestPass.setStatus(cr.getString(situacaoindex));
		guestPass.setAccessAt(readDate(cr, "dh_acesso"));
		guestPass.setExitAt(readDate(cr, "dh_saida"));
		guestPass.setCounter(readInt(cr, "contador"));
		String password = readString(cr, "senha");
		// A password stored as the text "null" is read back as a real null.
		guestPass.setPassword("null".equals(password) ? null :password);
		guestPass.setSendMethod(cr.getString(modoenvioindex));
		guestPass.setEventId(cr.getString(eventoindex));
		guestPass.setVerificationMode(readString(cr, "modo_verificacao"));
		guestPass.setMotivoLiberacaoManual(readString(cr, "motivo_liberacao_manual"));
		guestPass.setOperatorPersonId(readString(cr, "operador_uuid"));
		guestPass.setSyncId(readString(cr, "senha_id_servidor"));
		guestPass.setAccessDirection(readString(cr, "situacao_sincronizacao"));
		guestPass.setUnitPersonId(readString(cr, "unidade_pessoa_uuid"));
		guestPass.setPrisma(readString(cr, "prisma"));
		guestPass.setAccessType(readString(cr, "tipo"));
		guestPass.setCancelledAt(readDate(cr, "dh_ocultar"));
		String accessHiddenStr = readString(cr, "ocultar");
		// Mirrors putValues: "1" means active, and any other value, including NULL, means
		// inactive.
		guestPass.setActive("1".equals(accessHiddenStr));
		guestPass.setAccessCode(readString(cr, "contato_uri"));
		guestPass.setEquipmentId(readString(cr, "equipamento_id"));
		guestPass.setEntryDeviceSid(readInt(cr, "dispositivo_sid"));
		guestPass.setExitDeviceSid(readInt(cr, "dispositivo_sid_saida"));
		guestPass.setSourceSystem(readString(cr, "recurso_uuid"));
		guestPass.setConfirmedAccessAt(readDate(cr, "dh_acesso_confirmado"));
		guestPass.setConfirmedExitAt(readDate(cr, "dh_saida_confirmada"));
		guestPass.setVisitorPersonId(readString(cr, "visitante_uuid"));
		guestPass.setEquipmentDeviceId(readString(cr, "equipamento_dispositivo_uuid"));
		guestPass.setEquipmentEventCode(readString(cr, "equipamento_evento_codigo"));

		guestPass.setPoolIndex(readInt(cr, "pool_index"));
		guestPass.setPoolValue(readString(cr, "pool_value"));
	}

	@Override
	protected boolean update(BaseEntity model) {
		boolean result = false;
		SQLiteDatabase db = writableDatabase();
		try {
			ContentValues values = new ContentValues();
			GuestPass guestPass = (GuestPass)model;
			// Updates the stamp on each save, just as insert does.
			guestPass.setDate(new Date());
			putValues(guestPass, values);
			result = db.update("senha", values, "_id = ?", new String[] { String.valueOf(guestPass.getDbId()) }) > 0;
		} finally {
			releaseDatabase(db);
		}
		return result;
	}
}
