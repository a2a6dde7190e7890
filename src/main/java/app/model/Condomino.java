/*
 * Holds a resident's link to a unit and condominium, filled from the backend's detail JSON
 * (fillFromJson), from a shared payload (applyPayload) or from another instance (copyFrom), and
 * turns its generation keys into access codes. Raw parameter and configuration JSON strings are
 * parsed into two tree maps when set, and the configuration flags then choose the code scheme in
 * buildCodeForDate. The panic-aware builders derive a code from both the main key and the panic
 * key, and when the two collide they retry with a new counter or return null. isAccessTypeFull
 * picks which of the two codes is returned. A set server field overrides the global server URL for
 * API calls.
 */
package app.model;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import app.qrcode.QrCodeGenerator;
import app.remote.RemoteServer;
import app.security.CodeGenerator;
import app.util.JsonFormatter;
import app.util.JsonWrapper;
import app.util.StringUtils;
import app.util.TextHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class Condomino extends BaseEntity {
	public Condomino(CoreDataSource appContext) {
		super();
		this.appContext = appContext;
	}

	/**
	 * Appends the fixed client path to a base URL; getApiUrl builds the same string from the
	 * entity's own server or the global one.
	 */
	public static String buildApiUrl(String serverUrl) {
		return serverUrl + "/api/v1/client/condomino/";
	}

	/**
	 * Filled from parametrosRaw by setParametrosRaw and read through getBoolean.
	 */
	private Map parametrosMapTree = new TreeMap();
	/**
	 * Filled from configuracoes by setConfiguracoes. ConfigReader reads it as sections of string
	 * values, such as CONVITES for the code scheme flags.
	 */
	private Map configuracoesMapTree = new TreeMap();

	private String primaryIdentifier;
	private String secondaryIdentifier;
	private String tertiaryIdentifier;
	private Date birthDate;
	private String rg;
	private String cpf;
	private String cnh;

	private String longitude;
	private String latitude;
	private String logradouro;
	private String condominioId;
	private String torreId;
	private String unidadeId;

	private String unitGroup;
	private String condominioNome;
	private String condominioCodigo;
	private String torreNome;
	private String subcondominioNome;
	private String unidadeIdentificacao;
	private String unidadeNumero;

	public void setRg(String rg) {
		this.rg = rg;
	}

	public int getCardNumber() {
		return cardNumber;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getUnitGroup() {
		return unitGroup;
	}

	public void setExtraField(String s) {

		extraField = s;
	}

	public void setLatitude(String lat) {
		this.latitude = lat;
	}

	public void setCardNumber(int cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void setLogradouro(String logradouro) {

		this.logradouro = logradouro;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getRg() {
		return rg;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setCnh(String cnh) {
		this.cnh = cnh;
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	public Location getLocation() {
		// Double.valueOf throws on a null or non-numeric coordinate, and any such failure yields
		// null instead of a Location. The provider name is left empty.
		try {
			Location result = new Location("");
			result.setLatitude(Double.valueOf(getLatitude()));
			result.setLongitude(Double.valueOf(getLongitude()));
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	public String getLogradouro() {
		return logradouro;
	}

	public String getPin() {
		return pin;
	}

	public String getCnh() {
		return cnh;
	}

	public String getGeneratedKey() {
		return CodeGenerator.generateKeyedCode(getGenerationKey(), new Date(), 1L, 15);
	}

	public int getTipoVinculoId() {
		return tipoVinculoId;
	}

	public boolean isActive() {
		// True when no date is set, when the date is before the fixed cutoff, or when the server's
		// flag (unlimited) is on. The cutoff uses the deprecated Date(year minus 1900, zero-based
		// month, day) constructor in the default time zone.
		return (getDate() == null || getDate().before(new Date(120, 9, 1)) || unlimited);
	}

	public boolean hasPanicoChave() {
		// Also checks for the empty string, though setPanicoChaveGeracao already maps an empty
		// value to null.
		return panicoChaveGeracao != null && !"".equals(panicoChaveGeracao);
	}

	public String getUnidadeId() {
		return unidadeId;
	}

	public boolean isAdmin() {
		return admin;
	}

	public String getDocumentos() {
		// Joins the documents that are present in RG, CPF, CNH order with ", " between them. For
		// example, only rg "1" and cnh "2" give "RG: 1, CNH: 2". With none set, the placeholder
		// text is returned.
		StringBuilder sb = new StringBuilder();
		if (!TextHelper.isNullOrEmpty(rg)) {
			sb.append("RG: ");
			sb.append(rg);
		}
		if (!TextHelper.isNullOrEmpty(cpf)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("CPF: ");
			sb.append(cpf);
		}
		if (!TextHelper.isNullOrEmpty(cnh)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("CNH: ");
			sb.append(cnh);
		}
		if (sb.length() == 0) {
			sb.append("Não cadastrado");
		}
		return sb.toString();
	}

	public String getPanicoInstrucoes() {
		return panicoInstrucoes;
	}

	public String getCondominioId() {
		return condominioId;
	}

	public String getPanicoChaveGeracao() {
		return panicoChaveGeracao;
	}

	public String getCondominioCodigo() {
		return condominioCodigo;
	}

	public String getCondominioNome() {
		return condominioNome;
	}

	public String getPrefixo() {
		return prefixo;
	}

	public String getServidorUrl(Context context) {
		// A non-blank per-condominium server wins; otherwise the globally configured URL from
		// RemoteServer is used.
		String servidor = getServidor();
		if (!StringUtils.isBlank(servidor)) {
			return servidor;
		} else {
			return RemoteServer.getServerUrl(context);
		}
	}

	public String getServidor() {
		return servidor;
	}

	public String getApiUrl(Context context) {
		String apiUrl = null;
		String servidor = getServidor();
		if (!StringUtils.isBlank(servidor)) {
			// Same choice as getServidorUrl, with the client API path appended.
			apiUrl = servidor + "/api/v1/client/condomino/";
		} else {
			apiUrl = RemoteServer.getServerUrl(context) + "/api/v1/client/condomino/";
		}
		return apiUrl;
	}

	//------------------------------------------------------
	//Metodos principais
	//------------------------------------------------------

	/**
	 * Retorna o codigo gerado para o condomino escolhido.
	 *
	 * @return o codigo de acesso ou null em caso de falha.
	 */
	public String buildCodeForDate(Date date) {
		// The QRCODE_NUMERICO flag in the CONVITES section of the configuration picks the numeric
		// sequence. When the flag is missing or false, the date-suffixed code is built.
		if (hasQrCodeNumerico()) {
			return buildCodeSequence(date);
		} else {
			return buildCodeByDate(date);
		}
	}

	public boolean getBoolean(String key, boolean def) {
		// Only sees values loaded by the last setParametrosRaw; a missing key gives def.
		return toBoolean(parametrosMapTree.get(key), def);
	}

	private Boolean toBoolean(Object o, boolean def) {
		// Numbers count as true when their int value is positive, so 0.5 truncates to 0 and gives
		// false. Other values are compared as text against true, S, 1, T and Y, ignoring case, and
		// any other text gives false rather than def.
		if (o == null) {
			return def;
		} else if (o instanceof Boolean) {
			return (Boolean) o;
		} else if (o instanceof Number) {
			return ((Number) o).intValue() > 0;
		} else {
			String s = String.valueOf(o);
			return "true".equalsIgnoreCase(s) || "S".equalsIgnoreCase(s) || "1".equalsIgnoreCase(s)
					|| "T".equalsIgnoreCase(s) || "Y".equalsIgnoreCase(s);
		}
	}

	private String buildCodeSequence(Date date) {
		// Both generators share the condominium code and the resident code and differ only in the
		// key.
		QrCodeGenerator generator = new QrCodeGenerator(getCondominioCodigo(), getCodigo(), getGenerationKey());
		if (getPanicoChaveGeracao() != null) {
			QrCodeGenerator aPanico = new QrCodeGenerator(getCondominioCodigo(), getCodigo(), getPanicoChaveGeracao());
			String k = "ERRO";
			String panico_k = "ERRO";

			// tenta até 99x
			for (int i = 1; i <= 99; i++) {
				k = generator.generate(2, date, null, i, 20);
				panico_k = aPanico.generate(2, date, null, i, 20);

				if (!k.equals(panico_k)) {
					break;
				}
			}

			// Limited access (accessType 2) returns the panic code; any other type returns the
			// main code.
			return !isAccessTypeFull() ? panico_k : k;
		} else {
			// Without a panic key there is nothing to collide with, so counter 1 is used directly.
			return generator.generate(2, date, null, 1, 20);
		}
	}

	public String buildCodeLegacy(Date date, int length) {
		// gera primeiro o código da chave de pânico e depois o da chave principal; se forem iguais, retorna null

		String k = "";
		String panicCode = "";
		if (getPanicoChaveGeracao() != null) {
			panicCode = CodeGenerator.generateCode(getPanicoChaveGeracao(), date, length);
		}
		k = CodeGenerator.generateCode(getGenerationKey(), date, length);
		// panicCode stays "" without a panic key, so null comes only from equal codes, including an empty
		// main code.
		if (panicCode.equals(k)) {
			return null;
		} else {
			return isAccessTypeFull() ? k : panicCode;
		}
	}

	public String buildCode(Date date, String suffix, int length) {
		String k = "";
		String panicCode = "";
		if (getPanicoChaveGeracao() != null) {
			// Works like buildCodeLegacy, except that the suffix is appended to both keys before
			// generation. Equal codes give null.
			panicCode = CodeGenerator.generateKeyedCode(getPanicoChaveGeracao() + suffix, date, length, 12);
		}
		k = CodeGenerator.generateKeyedCode(getGenerationKey() + suffix, date, length, 12);
		if (panicCode.equals(k)) {
			return null;
		} else {
			return isAccessTypeFull() ? k : panicCode;
		}
	}

	private String buildCodeByDate(Date date) {
		String retorno = null;

		// The suffix uses the default locale and time zone. It serves both as key material and as
		// the visible prefix of the result.
		String suffix = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
		// Tries counters 1 to 99. The first counter whose main and panic codes differ produces the
		// suffix, a dot, the counter, a dot and then the code, so suffix S with counter 1 gives
		// S.1. followed by the code. If every counter collides, null is returned.
		for (int i = 1; i <= 99; i++) {
			String k = "";
			String panicCode = "";
			if (getPanicoChaveGeracao() != null) {
				panicCode = CodeGenerator.generateKeyedCode(getPanicoChaveGeracao() + suffix, date, i, 14);
			}

			k = CodeGenerator.generateKeyedCode(getGenerationKey() + suffix, date, i, 14);
			if (!panicCode.equals(k)) {
				retorno = suffix + "." + i + ".";
				// Para acesso limitado, usa o código da chave de pânico
				retorno += isAccessTypeFull() ? k : panicCode;
				break;
			}
		}

		return retorno;
	}

	/**
	 * uuid, dbId, date, torreId, accessType and the local flags are not copied, so this entity
	 * keeps its identity and local state. The server's data, its "ativo" flag (unlimited)
	 * included, is copied.
	 */
	public void copyFrom(Condomino antigo) {
		// atualiza todos os dados que possam ter mudado
		setCodigo(antigo.getCodigo());
		setPrefixo(antigo.getPrefixo());
		setGenerationKey(antigo.getGenerationKey());
		setPanicoChaveGeracao(antigo.getPanicoChaveGeracao());
		setPanicoInstrucoes(antigo.getPanicoInstrucoes());
		setNome(antigo.getNome());
		setNomeReduzido(antigo.getNomeReduzido());
		setPhoneHome(antigo.getPhoneHome());
		setMobile(antigo.getMobile());
		setEmailPrincipal(antigo.getEmailPrincipal());
		setEmailAlternativo(antigo.getEmailAlternativo());
		setCodigoPessoa(antigo.getCodigoPessoa());
		setUnidadeId(antigo.getUnidadeId());
		setUnidadeIdentificacao(antigo.getUnidadeIdentificacao());
		setSubcondominioNome(antigo.getSubcondominioNome());
		setTorreNome(antigo.getTorreNome());
		setCondominioCodigo(antigo.getCondominioCodigo());
		setLatitude(antigo.getLatitude());
		setLongitude(antigo.getLongitude());
		setLogradouro(antigo.getLogradouro());
		setParametrosRaw(antigo.getParametrosRaw());
		setConfiguracoes(antigo.getConfiguracoes());
		setServidor(antigo.getServidor());
		// Reads the field directly rather than isActive(), so the date cutoff is not folded into
		// the copied flag.
		setUnlimited(antigo.unlimited);
		setPessoaId(antigo.getPessoaId());
		setTipoVinculoId(antigo.getTipoVinculoId());
		setCpf(antigo.getCpf());
		setRg(antigo.getRg());
		setCnh(antigo.getCnh());
		setPin(antigo.getPin());
		setCondominioId(antigo.getCondominioId());
		setCondominioNome(antigo.getCondominioNome());
		setAdmin(antigo.isAdmin());
	}

	public String getGeneratedCodeWithLength(boolean forQR, int codeLength) {
		return buildGeneratedCode(forQR, codeLength, new Date());
	}

	public String buildGeneratedCode(boolean forQR, int codeLength, Date date) {
		// Inactive residents get the fixed text INATIVO before any key check. A missing resident
		// code or generation key gives null.
		if (!isActive()) {
			return "INATIVO";
		}
		if (TextHelper.isNullOrEmpty(getCodigo()) || TextHelper.isNullOrEmpty(generationKey)) {
			return null;
		}

		// gera o código numérico
		codeLength -= getCodigo().length();
		String result = CodeGenerator.generateNumericCode(generationKey, date, codeLength + getCodigo().length(),
				Math.max(codeLength, 6), false);
		if (result.length() > codeLength) {
			// pega somente a quantidade necessária
			result = result.substring(0, codeLength);
		}
		if (forQR) {
			result = getCodigo() + result;
		}

		return result;
	}

	/**
	 * Retorna o código gerado com tamanho 8.
	 */
	public String getGeneratedCode(boolean incluirPrefixo) {
		// The flag is passed as forQR, so true puts the resident code inside the 8 characters
		// instead of adding it to them.
		return getGeneratedCodeWithLength(incluirPrefixo, 8);
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public void applyPayload(String payload, String payloadType, boolean applyPanic) {
		// Type P is a URL query string; every other type, null included, goes to the legacy
		// separator-delimited format.
		if ("P".equals(payloadType)) {
			applyQueryLink(payload, applyPanic);
		} else {
			applyLegacyPayload(payload, applyPanic);
		}
	}

	private void applyQueryLink(String payload, boolean applyPanic) {
		// Saved first because applyUri overwrites both keys, with null when the parameters are
		// absent.
		String oldGenerationKey = getGenerationKey();
		String oldPanicKey = getPanicoChaveGeracao();

		// The placeholder scheme and host only make Uri.parse treat the payload as a query string;
		// only the query parameters are read.
		applyUri(Uri.parse("http://link.example?" + payload));
		// Without applyPanic the stored keys stay as they were, as in the legacy format.
		if (!applyPanic) {
			setGenerationKey(oldGenerationKey);
			setPanicoChaveGeracao(oldPanicKey);
		}
	}

	public void applyUri(Uri uri) {
		// Every field is overwritten, so an absent parameter clears it to null. An absent au
		// leaves the uuid null, and BaseEntity.getUuid then generates a random one on the next
		// read.
		setCondominioCodigo(uri.getQueryParameter("cc"));
		setTorreNome(uri.getQueryParameter("tn"));
		setUnidadeIdentificacao(uri.getQueryParameter("ui"));
		setUuid(uri.getQueryParameter("au"));
		setCodigo(uri.getQueryParameter("ac"));
		setNome(uri.getQueryParameter("an"));
		setPrefixo(uri.getQueryParameter("ap"));
		setGenerationKey(uri.getQueryParameter("agk"));
		setPanicoChaveGeracao(uri.getQueryParameter("apk"));
		setPin(uri.getQueryParameter("pin"));
	}

	/**
	 * Preenche os atributos a partir da string gerada no objeto para detalhamento
	 * do condômino, gerado no backend, em JSON.
	 */
	public boolean fillFromJson(JsonWrapper json) {
		boolean result = false;
		try {
			// Reads the unidade_pessoa, pessoa, unidade, torre, subcondominio and condominio
			// objects in that order. Any exception stops the fill and returns false, and the
			// fields already set stay in place.
			JsonWrapper jsonUnidadePessoa = json.getObject("unidade_pessoa");
			setUuid(jsonUnidadePessoa.getString("id"));
			setCodigo(jsonUnidadePessoa.getString("codigo"));
			setTipoVinculoId(jsonUnidadePessoa.getInteger("tipo_vinculo_id"));
			// The server's ativo flag lands in unlimited, which isActive combines with the date
			// check.
			setUnlimited(jsonUnidadePessoa.getBoolean("ativo"));
			setGenerationKey(jsonUnidadePessoa.getString("chave_geracao"));
			setPrefixo(jsonUnidadePessoa.getString("prefixo"));
			setPanicoChaveGeracao(jsonUnidadePessoa.getString("panico_chave_geracao"));
			setPanicoInstrucoes(jsonUnidadePessoa.getString("panico_instrucoes"));
			// A missing card number becomes 0 before it reaches the int setter.
			setPreImpressoCardNumber(jsonUnidadePessoa.getInteger("pre_impresso_cartao_num") == null ? 0 : jsonUnidadePessoa.getInteger("pre_impresso_cartao_num"));
			setPreImpressoDate(jsonUnidadePessoa.getDate("pre_impresso_dh_emissao"));

			JsonWrapper jsonPessoa = json.getObject("pessoa");
			setPessoaId(jsonPessoa.getString("id"));
			setNome(jsonPessoa.getString("nome"));
			setNomeReduzido(jsonPessoa.getString("nome_reduzido"));
			setEmailPrincipal(jsonPessoa.getString("email_principal"));
			setEmailAlternativo(jsonPessoa.getString("email_alternativo"));
			setMobile(jsonPessoa.getString("telefone_celular"));
			setPhoneHome(jsonPessoa.getString("telefone_fixo"));
			setBirthDate(parseDate(jsonPessoa.getString("data_nascimento")));
			setRg(jsonPessoa.getString("rg"));
			setCpf(jsonPessoa.getString("cpf"));
			setCnh(jsonPessoa.getString("cnh"));
			// codigo is optional for the person; when it is absent, the previous codigoPessoa is
			// kept.
			if (jsonPessoa.has("codigo")) {
				setCodigoPessoa(jsonPessoa.getInteger("codigo"));
			}
			setAdmin(jsonPessoa.getBoolean("admin"));

			JsonWrapper jsonUnidade = json.getObject("unidade");
			setUnidadeId(jsonUnidade.getString("id"));
			setUnidadeIdentificacao(jsonUnidade.getString("identificacao"));
			setUnidadeNumero(jsonUnidade.getString("numero"));

			JsonWrapper jsonTorre = json.getObject("torre");
			setTorreId(jsonTorre.getString("id"));
			setTorreNome(jsonTorre.getString("nome"));

			JsonWrapper jsonSubcondominio = json.getObject("subcondominio");
			setSubcondominioNome(jsonSubcondominio.getString("nome"));

			JsonWrapper jsonCondominio = json.getObject("condominio");
			setCondominioId(jsonCondominio.getString("id"));
			setCondominioCodigo(jsonCondominio.getString("codigo"));
			setCondominioNome(jsonCondominio.getString("nome"));
			setCondominioNomeReduzido(jsonCondominio.getString("nome_reduzido"));
			setLogradouro(jsonCondominio.getString("logradouro"));
			setLatitude(jsonCondominio.getString("latitude"));
			setLongitude(jsonCondominio.getString("longitude"));
			// Setting these also rebuilds the parameter and configuration maps, and with them the
			// flags that pick the code scheme.
			setParametrosRaw(jsonCondominio.getString("parametros"));
			setConfiguracoes(jsonCondominio.getString("configuracoes"));
			setServidor(jsonCondominio.getString("servidor"));

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setUnlimited(boolean b) {
		this.unlimited = b;
	}

	/**
	 * The stored "ativo" column holds isActive() as of the save, which is the server's flag
	 * (unlimited) once the fixed cutoff has passed, so reloading restores unlimited.
	 */
	public void setActive(boolean active) {
		this.unlimited = active;
	}

	public boolean isOnline() {
		return online;
	}

	public String getInstrucoesAcesso() {
		return instrucoesAcesso;
	}

	public boolean isAcessoCpf() {
		return acessoCpf;
	}

	public void setAcessoCpf(boolean acessoCpf) {
		this.acessoCpf = acessoCpf;
	}

	public void setTipoVinculoId(int ativo) {
		this.tipoVinculoId = ativo;
	}

	public void setUnidadeNumero(String string) {
		this.unidadeNumero = string;
	}

	public void setUnidadeIdentificacao(String string) {
		this.unidadeIdentificacao = string;
	}

	public String getSubcondominioNome() {
		return subcondominioNome;
	}

	public void setSubcondominioNome(String string) {
		this.subcondominioNome = string;
	}

	public String getTorreNome() {
		return torreNome;
	}


	public void setTorreNome(String string) {
		this.torreNome = string;
	}

	public void setTorreId(String torreId) {
		this.torreId = torreId;
	}

	public void setCondominioId(String string) {
		this.condominioId = string;

	}

	public void setCondominioCodigo(String string) {
		this.condominioCodigo = string;

	}

	public void setCondominioNome(String string) {
		this.condominioNome = string;

	}

	public void setCondominioNomeReduzido(String string) {
		this.condominioNomeReduzido = string;
	}

	public String getCondominioNomeReduzido() {
		return condominioNomeReduzido;
	}

	public void setUnidadeId(String string) {
		this.unidadeId = string;

	}

	public String getUnidadeIdentificacao() {
		return unidadeIdentificacao;
	}

	public String getGenerationKey() {
		return generationKey;
	}

	public void setGenerationKey(String generationKey) {
		// Empty keys are stored as null so the null checks in the code builders treat an empty key
		// as no key. For example, an empty panic key makes buildCodeSequence take the
		// single-generator branch.
		this.generationKey = (generationKey == null || "".equals(generationKey)) ? null : generationKey;
	}

	public void setPanicoChaveGeracao(String panicoChaveGeracao) {
		this.panicoChaveGeracao = (panicoChaveGeracao == null || "".equals(panicoChaveGeracao)) ? null : panicoChaveGeracao;
	}

	public void setPanicoInstrucoes(String panicoInstrucoes) {
		this.panicoInstrucoes = panicoInstrucoes;
	}

	public void setPreImpressoCardNumber(int i) {
		preImpressoCardNumber = i;
	}

	public void setPreImpressoDate(Date date) {
		preImpressoDate = date;
	}

	public void setValueByKind(int kind, String valor) {
		// Kind 3 sets the tertiary identifier, kind 2 the secondary, and any other kind the
		// primary. A secondary equal to the current primary is dropped to null, so the primary
		// should be set first: setting secondary "A" after primary "A" stores null, while the
		// reverse order keeps both.
		switch (kind) {
			case 3:
				tertiaryIdentifier = valor;
				break;

			case 2:
				//Se o secundario for o mesmo que o primario, então zera
				if (valor != null && valor.equals(primaryIdentifier)) {
					secondaryIdentifier = null;
				} else {
					secondaryIdentifier = valor;
				}
				break;

			default:
				primaryIdentifier = valor;
		}
	}

	public String getValueByKind(int kind) {
		switch (kind) {
			case 3:
				return tertiaryIdentifier;
			case 2:
				return secondaryIdentifier;
			default:
				return primaryIdentifier;
		}
	}

	public int getAccessType() {
		return accessType;
	}

	public void setAccessType(int accessType) {
		this.accessType = accessType;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getEmailPrincipal() {
		return emailPrincipal;
	}

	public String getEmailAlternativo() {
		return emailAlternativo;
	}

	public int getCodigoPessoa() {
		return codigoPessoa;
	}

	public String getNome() {
		return nome;
	}

	public String getNomeReduzido() {
		return nomeReduzido;
	}

	public String getMobile() {
		return mobile;
	}

	public String getPhoneHome() {
		return phoneHome;
	}

	public String getPhotoPath(Context context) {
		return TipoVinculoHelper.getPath(context, tipoVinculoId);
	}

	public String getCodigo() {
		return codigo;
	}

	public String getConfiguracoes() {
		return configuracoes;
	}

	public String getParametrosRaw() {
		return parametrosRaw;
	}

	public void setEmailAlternativo(String s) {
		this.emailAlternativo = s;
	}

	public void setCpf(String s) {
		this.cpf = s;
	}

	public void setBirthDate(Date birthDate) {

		this.birthDate = birthDate;
	}

	public String getCpf() {
		return cpf;
	}

	public void setEmailPrincipal(String s) {
		this.emailPrincipal = s;
	}

	public boolean isVip() {
		return vip;
	}

	public void setPrefixo(String string) {
		this.prefixo = string;

	}

	public String getPessoaId() {
		return pessoaId;
	}

	public void setPessoaId(String pessoaId) {
		this.pessoaId = pessoaId;
	}

	public void setMobile(String s) {
		this.mobile = s;

	}

	public void setCodigo(String string) {
		this.codigo = string;

	}

	public void setPhoneHome(String s) {
		this.phoneHome = s;
	}

	public void setCodigoPessoa(Integer integer) {
		// A null value becomes 0 because the field is an int.
		this.codigoPessoa = integer == null ? 0 : integer;
	}

	public void setNomeReduzido(String string) {
		this.nomeReduzido = string;

	}

	public void setNome(String string) {
		this.nome = string;

	}

	public String getLatitude() {
		return latitude;
	}

	public void setCoordinates(String coordinates) {
		// Expects "latitude;longitude". Any other number of parts, such as a value without ";",
		// leaves both coordinates unchanged.
		String coords[] = coordinates.split(";");
		if (coords.length == 2) {
			this.latitude = coords[0];
			this.longitude = coords[1];
		}
	}

	public void setParametrosRaw(String string) {
		parametrosRaw = string;
		// The map is cleared first so keys from an earlier string never survive. A null or empty
		// string leaves the map empty, and a parse failure prints the stack trace and keeps
		// whatever was loaded before it failed.
		parametrosMapTree.clear();
		if (!TextHelper.isNullOrEmpty(string)) {
			try {
				JsonWrapper map = new JsonWrapper(string);
				// carrega os parâmetros
				Iterator<String> it = map.keys();
				if (it != null) {
					while (it.hasNext()) {
						String key = it.next();
						parametrosMapTree.put(key, map.getValue(key));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setConfiguracoes(String string) {
		this.configuracoes = string;
		// Cleared first as well, so an empty string leaves no configuration flags set.
		configuracoesMapTree.clear();
		if (!TextHelper.isNullOrEmpty(string)) {
			// decodifica o mapa de configurações
			JsonFormatter.parseToMap(string, configuracoesMapTree);
		}
	}

	public void setServidor(String string) {
		servidor = string;
	}

	public boolean usesPool() {
		// Both flags are read from the CONVITES section and default to false when the section or
		// key is missing.
		return ConfigReader.readBoolean(configuracoesMapTree, "CONVITES", "USE_POOL", false);
	}

	public boolean hasQrCodeNumerico() {
		return ConfigReader.readBoolean(configuracoesMapTree, "CONVITES", "QRCODE_NUMERICO", false);
	}

	public void applyLegacyPayload(String payload, boolean applyPanic) {
		// Fields are separated by the unit separator character, quoted so split treats it
		// literally. Only type 1 is handled: positions 1 to 12 hold the uuid, the names, the
		// prefix, the two keys, the condominium name, the street, "lat;lon" coordinates, the
		// subcondominium, the tower and the unit. Other types change nothing.
		String[] split = payload.split(Pattern.quote("\u001f"));
		if (split.length > 1) {
			String tipo = split[0];
			if ("1".equals(tipo)) {
				setUuid(split[1]);
				setNome(split[2]);
				setNomeReduzido(split[3]);
				setPrefixo(split[4]);
				// The keys at positions 5 and 6 are only taken when applyPanic is set.
				if (applyPanic) {
					setGenerationKey(split[5]);
					setPanicoChaveGeracao(split[6]);
				}
				setCondominioNome(split[7]);
				setLogradouro(split[8]);
				setCoordinates(split[9]);
				setSubcondominioNome(split[10]);
				setTorreNome(split[11]);
				setUnidadeIdentificacao(split[12]);
			}
		}
	}

	public boolean isAccessTypeFull() {
		// The default 0 and every value except 2 count as full access; 2 makes the code builders
		// return the panic-key code.
		return accessType != 2;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Name: ");
		sb.append(nome);
		sb.append("\nApelido: ");
		sb.append(nomeReduzido);
		sb.append("\nTelefone fixo: ");
		sb.append(phoneHome);
		sb.append("\nTelefone celular: ");
		sb.append(mobile);
		sb.append("\nEmail principal: ");
		sb.append(emailPrincipal);
		sb.append("\nEmail alternativo: ");
		sb.append(emailAlternativo);
		sb.append("\nData de nascimento: ");
		sb.append(birthDate);
		sb.append("\nCPF: ");
		sb.append(cpf);
		sb.append("\nRG: ");
		sb.append(rg);
		sb.append("\nAnotações: ");
		sb.append(anotacoes);
		return sb.toString();
	}

	/**
	 * Resident code. buildGeneratedCode counts it within the code length and prepends it for QR
	 * codes.
	 */
	private String codigo;

	private String nome;

	private String nomeReduzido;
	private String prefixo;
	private String generationKey;
	private String panicoChaveGeracao;
	private String panicoInstrucoes;
	private int preImpressoCardNumber;
	private Date preImpressoDate;

	// contatos
	private String emailPrincipal;
	private String emailAlternativo;
	private String mobile;
	private String phoneHome;

	private String pin;
	private CoreDataSource appContext;
	private int cardNumber;
	private int tipoVinculoId;
	private String pessoaId;
	private String condominioNomeReduzido;
	private boolean enabled;
	private String extraField;
	private String parametrosRaw;
	private String configuracoes;
	private String servidor;
	/**
	 * Not copied by copyFrom, nor filled from JSON or payloads; only setAccessType changes it.
	 */
	private int accessType = 0;
	private String anotacoes;
	/**
	 * The server's ativo flag, set by setUnlimited and by setActive when the stored column is
	 * loaded.
	 */
	private boolean unlimited;
	private boolean vip;
	private boolean admin;
	private int codigoPessoa;
	private boolean online;
	private String instrucoesAcesso;
	/**
	 * Starts true until setAcessoCpf changes it.
	 */
	private boolean acessoCpf = true;
}
