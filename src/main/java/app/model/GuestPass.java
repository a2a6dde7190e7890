/*
 * Models one guest pass: the invited guest, a validity date and time window, access and exit
 * times, device and equipment codes, a password and a set of photo files on disk. loadFromJson
 * fills it from a server record, and GuestPassPayloadBuilder reads it back through the getters to
 * send it. Photos live in a TreeMap from picture index to file path. Within this class only
 * setPhotoPath changes that map, deleting any replaced file from disk, and the array, map and
 * directory loaders all go through it. The data source resolves the unit lazily and supplies the
 * context for the photo directory.
 */
package app.model;

import android.content.Context;

import app.util.JsonWrapper;
import app.util.StorageDirs;
import app.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class GuestPass extends BaseEntity {

	private Date generatedAt;
	private Date validUntilDate;
	private String validFromTime;
	private String validToTime;
	private String guestName;
	private String notes;
	private String status;
	private String guestDocument;
	private String guestCpf;
	private String guestCnh;
	private String guestPhone;
	private String guestEmail;
	private String guestVehiclePlate;
	private String inviteReason;
	private Date accessAt;
	private Date exitAt;
	private int counter;
	
	private String unitPersonId;
	private String visitorPersonId;
	private String password;
	private String eventId = null;
	private TimeSlot event;
	
	/**
	 * Server-side id read from "sid". When it is null, GuestPassPayloadBuilder sends the full
	 * record; otherwise it sends "id" plus the guest and status fields.
	 */
	private String syncId;
	
	private String verificationMode;
	
	private String sendMethod;
	
	private String unitId;
	
	private String directoryId;
	private Date cancelledAt;
	private String guestRg;
	private String externalKey;
	private String equipmentId;
	private String equipmentDeviceId;
	private String equipmentEventCode;
	private String cachedLabel;
	private Date confirmedAccessAt;
	private Date confirmedExitAt;
	private String accessType;
	private boolean syncPending = false;
	private boolean active = false;
	private boolean expired = false;
	private Integer poolIndex;
	private String poolValue;
	
	

	private CoreDataSource dataSource;
	private Date updatedAt;
	private String operatorPersonId;
	private String extraInfo;
	private Condomino unit;
	/**
	 * Picture index to file path, kept sorted by index.
	 */
	private Map photoPaths = new TreeMap();
	private String sourceSystem;
	private int entryDeviceSid;
	private int exitDeviceSid;
	private String auxiliaryCode;
	private String accessCode;
	private String accessDirection;
	private String motivoLiberacaoManual;
	private String prisma;
	

	/**
	 * Defaults the verification mode to "S" and the access direction to "I". loadFromJson replaces
	 * the mode only when "modo_verificacao" is present and never sets the direction.
	 */
	public GuestPass(CoreDataSource dataSource) {
		this.dataSource = dataSource;
		this.verificationMode = "S";
		this.accessDirection = "I";
		

	}

	/**
	 * Builds <"senha" storage dir>/<generation day as yyyyMMdd>/<uuid> and creates it if it is
	 * missing. The directory uses the data source's context, not the argument. Locale.US keeps the
	 * day digits ASCII on any device locale. getGeneratedAt stamps the current time when none is
	 * set, so the folder date stays fixed after the first call.
	 */
	private File buildPhotoDir(Context context) {
		String dayDir = new SimpleDateFormat("yyyyMMdd", Locale.US).format(getGeneratedAt());
		File baseDir = StorageDirs.getStorageDir(dataSource.getContext(), "senha");
		File photoDir = new File(baseDir + File.separator + dayDir + File.separator + getUuid());
		if(!photoDir.exists()) {
			photoDir.mkdirs();
		}
		return photoDir;
	}
	
	// Keeps the leading characters and the last one, masking the rest
	public static String maskValue(String str) {
		// Null yields six asterisks and anything under five characters yields five, so short
		// values reveal nothing.
		if (str == null) return "******";
		else if (str.length() < 5) return "*****";
		else {		
			// The prefix length is min(3, length - 5). "12345" keeps no prefix and gives "****5",
			// "1234567" keeps two characters and gives "12****7", and "123456789" keeps three and
			// gives "123****9".
			StringBuilder sb = new StringBuilder(str.substring(0, Math.min(3,  str.length() - 5)));
			sb.append("****");
			
			// The length is at least five here, so x is length - 1 and only the last character is
			// appended.
			int x = Math.max(str.length() - 1, 0);
			int l = str.length();
			sb.append(str.substring(x, l));
			return sb.toString();
		}
	}
	
	public Date getConfirmedExitAt() {
		return confirmedExitAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}
	public String getDirectoryId() {
		return directoryId;
	}

	public void setDirectoryId(String directoryId) {
		this.directoryId = directoryId;
	}

	public void setGeneratedAt(Date generatedAt) {
		this.generatedAt = generatedAt;
	}
	public int getEntryDeviceSid() {
		return entryDeviceSid;
	}

	public void setEntryDeviceSid(int entryDeviceSid) {
		this.entryDeviceSid = entryDeviceSid;
	}

	public void setCancelledAt(Date cancelledAt) {
		this.cancelledAt = cancelledAt;
	}
	public int getExitDeviceSid() {
		return exitDeviceSid;
	}

	public void setExitDeviceSid(int exitDeviceSid) {
		this.exitDeviceSid = exitDeviceSid;
	}

	public void setExitAt(Date exitAt) {
		this.exitAt = exitAt;
	}
	public String getGuestDocument() {
		return guestDocument;
	}

	public void setGuestDocument(String guestDocument) {
		this.guestDocument = guestDocument;
	}

	public void setConfirmedExitAt(Date dateTimeFromString) {
		this.confirmedExitAt = dateTimeFromString;
	}
	public Date getValidUntil() {
		return validUntilDate;
	}

	public void setValidUntil(Date validUntilDate) {
		this.validUntilDate = validUntilDate;
	}
	public String getGuestEmail() {
		return guestEmail;
	}

	public void setGuestEmail(String guestEmail) {
		this.guestEmail = guestEmail;
	}
	public String getEquipmentDeviceId() {
		return equipmentDeviceId;
	}

	public void setEquipmentDeviceId(String equipmentDeviceId) {
		this.equipmentDeviceId = equipmentDeviceId;
	}

	public String getEquipmentEventCode() {
		return equipmentEventCode;
	}

	public void setEquipmentEventCode(String equipmentEventCode) {
		this.equipmentEventCode = equipmentEventCode;
	}
	public String getEquipmentId() {
		return equipmentId;
	}

	public void setEquipmentId(String equipmentId) {
		this.equipmentId = equipmentId;
	}

	public String getEventId() {
		return eventId;
	}

	public Map getPhotoPaths() {
		return photoPaths;
	}

	public String getValidToTime() {
		return validToTime;
	}

	public String getValidFromTime() {
		return validFromTime;
	}

	/**
	 * Keeps eventId in step with the event's uuid. A null event clears the object but leaves any
	 * earlier eventId, so hasEvent can stay true.
	 */
	public void setEvent(TimeSlot event) {
		this.event = event;
		if (event != null) this.setEventId(event.getUuid());
	}

	public String getSendMethod() {
		return sendMethod;
	}

	public void setEventId(String string) {
		this.eventId = string;
	}

	public String getVerificationMode() {
		return verificationMode;
	}

	/**
	 * Does nothing if the index already holds the same path. Otherwise the file at a non-blank
	 * previous path is deleted from disk before the entry is replaced, or removed when the new
	 * path is blank. Replacing or clearing an index therefore also removes the old photo file.
	 */
	public void setPhotoPath(String photoPath, int pictureIndex) {
		String oldPhotoPath = (String) photoPaths.get(pictureIndex);
		if (!StringUtils.isBlank(oldPhotoPath)) {
			if (oldPhotoPath.equals(photoPath)) return;
			File oldFile = new File(oldPhotoPath);
			if (oldFile.exists()) oldFile.delete();
		}
		if (StringUtils.isBlank(photoPath)) photoPaths.remove(pictureIndex);
		else photoPaths.put(pictureIndex, photoPath);
	}

	public String getMotivoLiberacaoManual() {
		return motivoLiberacaoManual;
	}

	/**
	 * Entries with null values are skipped, so this never clears an index. Keys may be numbers or
	 * numeric text; a non-numeric key makes Integer.parseInt throw NumberFormatException part way
	 * through the map.
	 */
	public void setPhotoPathsFromMap(Map array) {
		for (Map.Entry entry : (Set<Map.Entry>) array.entrySet()) {
			if (entry.getValue() == null) continue;
			setPhotoPath(entry.getValue() == null ? null : String.valueOf(entry.getValue()), entry.getKey() instanceof Number ? ((Number) entry.getKey()).intValue() : Integer.parseInt(String.valueOf(entry.getKey())));
		}
		
	}

	public String getInviteReason() {
		return inviteReason;
	}

	/**
	 * A null array clears every index and deletes each file. Otherwise the names go to indexes 1,
	 * 2, 3 and so on in array order. Indexes above the array length keep their old entries: a map
	 * holding 1 to 3 given two names still keeps entry 3.
	 */
	public void setPhotoPathsFromArray(String[] photoNames) {
		if (photoNames == null) {
			// iterate over a copy, setPhotoPath modifies the map
			for (Integer key : new ArrayList<Integer>((Set<Integer>) photoPaths.keySet()))
				setPhotoPath(null, key);
		}
		else {			
			int i = 1;
			for (String photoName : photoNames) {
				setPhotoPath(photoName, i++);
			}
		}
	}

	public String getGuestRg() {
		return this.guestRg;
	}

	public void setGuestName(String guestName) {
		this.guestName = guestName;
	}

	public String getSourceSystem() {
		return sourceSystem;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Unmasked, the stored password is returned. Masked, an access type of H, E, T, R or B gives a
	 * fixed label in its place. For other types, a password already wrapped in asterisks, such as
	 * the "***" placeholder set by loadFromJson, is returned unchanged, and any other password
	 * goes through maskValue.
	 */
	public String getDisplayPassword(boolean masked) {
		if (!masked) return password;
		else if ("H".equals(this.getAccessType())) return "*DIÁRIA*";
		else if ("E".equals(this.getAccessType())) return "*E-KEY*";
		else if ("T".equals(this.getAccessType())) return "*TAG NFC*";
		else if ("R".equals(this.getAccessType())) return "*TAG RFID*";
		else if ("B".equals(this.getAccessType())) return "*BIOMETRIA*";
		else if (masked) {
			if (this.password != null && this.password.startsWith("*") && this.password.endsWith("*")) return this.password;
			else return maskValue(this.password);
		}
		else return password;
	}

	public void setOperatorPersonId(String operatorPersonId) {
		// Treats the text "null" and the empty string as no operator and stores null.
		this.operatorPersonId = "null".equals(operatorPersonId) || "".equals(operatorPersonId) ? null : operatorPersonId;
	}

	public String getPassword() {
		return password;
	}

	public void setExtraInfo(String extraInfo) {
		// Caps the text at 8192 characters, so 10000 characters are cut to the first 8192; null
		// passes through unchanged.
		this.extraInfo = extraInfo != null && extraInfo.length() > 8192 ? extraInfo.substring(0, 8192) : extraInfo;
	}

	public String getSyncId() {
		return syncId;
	}

	public void setGuestVehiclePlate(String guestVehiclePlate) {
		this.guestVehiclePlate = guestVehiclePlate;
	}

	public boolean isExpired() {
		return this.expired;
	}

	public void setPoolIndex(Integer poolIndex) {
		this.poolIndex = poolIndex;
	}

	public String getStatus() {
		return status;
	}

	public void setPoolValue(String poolValue) {
		this.poolValue = poolValue;
	}

	public String getAccessDirection() {
		return accessDirection;
	}

	public void setGuestRg(String guestRg) {
		this.guestRg = guestRg;
		
	}

	public String getGuestPhone() {
		return this.guestPhone;
	}

	public void setSourceSystem(String sourceSystem) {
		this.sourceSystem = sourceSystem;
	}

	public String getAccessType() {
		return accessType;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * True when either the id or the event object is set, so a pass loaded with only "evento_id"
	 * counts.
	 */
	public boolean hasEvent() {
		return this.eventId != null || this.event != null;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	public String getNotes() {
		return notes;
	}

	public String getVisitorPersonId() {
		return visitorPersonId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Looks the unit up through the data source on first request and caches it. A null result is
	 * not cached, so the lookup repeats on each call while unitPersonId is set.
	 */
	public Condomino getUnit() {
		if (this.unit == null && unitPersonId != null) this.unit = dataSource.findAccessByUuid(unitPersonId);
		return this.unit;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setAccessDirection(String accessDirection) {
		this.accessDirection = accessDirection;
	}

	public String getUnitPersonId() {
		return unitPersonId;
	}

	/**
	 * File.list returns null when the directory cannot be listed, and the null then clears every
	 * photo through setPhotoPathsFromArray. Otherwise each name becomes a full path, and indexes
	 * from 1 follow the order File.list gives, which is not guaranteed to be sorted.
	 */
	public void loadPhotos(Context appContext) {
		File photoDir = buildPhotoDir(appContext);
		String[] photoNames = photoDir.list();
		if (photoNames != null)
			for (int i = 0; i < photoNames.length; i++)
				photoNames[i] = new File(photoDir, photoNames[i]).getPath();
		this.setPhotoPathsFromArray(photoNames);
	}

	public void setGuestPhone(String phone) {
		this.guestPhone = phone;
	}

	public String getExternalKey() {
		return externalKey;
	}

	public void setAccessType(String accessType) {
		this.accessType = accessType;
	}

	public String getCachedLabel() {
		return cachedLabel;
	}
	
	/**
	 * Returns true once every key is handled and false if any read or parse throws, leaving fields
	 * set before the failure in place. Keys checked with isMissingOrNull are skipped when absent
	 * or null; keys checked with has are copied even when their value is null.
	 */
	public boolean loadFromJson(JsonWrapper obj) {
		try {
			// "lid" takes precedence over "id" when both are present.
			if (!obj.isMissingOrNull("lid"))
				this.setUuid(obj.getString("lid"));
			else if  (!obj.isMissingOrNull("id"))
				this.setUuid(obj.getString("id"));
			
			if (!obj.isMissingOrNull("sid"))
				this.setSyncId(obj.getString("sid"));
			
			if (!obj.isMissingOrNull("dh_geracao"))
				this.setGeneratedAt(parseDate(obj.getString("dh_geracao")));
				
			if (!obj.isMissingOrNull("dt_validade"))
				this.setValidUntil(parseDate(obj.getString("dt_validade")));
			
			if (!obj.isMissingOrNull("hr_validade_inicio"))
				this.setValidFromTime(obj.getString("hr_validade_inicio"));

			if (!obj.isMissingOrNull("hr_validade_fim"))
				this.setValidToTime(obj.getString("hr_validade_fim"));
			
			if (!obj.isMissingOrNull("convidado_nome"))
				this.setGuestName(obj.getString("convidado_nome"));
			
			if (!obj.isMissingOrNull("convidado_documento"))
				this.setGuestDocument(obj.getString("convidado_documento"));
			
			if (!obj.isMissingOrNull("convidado_cpf"))
				this.setGuestCpf(obj.getString("convidado_cpf"));
			
			if (!obj.isMissingOrNull("convidado_cnh"))
				this.setGuestCnh(obj.getString("convidado_cnh"));
			
			if (!obj.isMissingOrNull("convidado_telefone"))
				this.setGuestPhone(obj.getString("convidado_telefone"));
			
			if (!obj.isMissingOrNull("convidado_email"))
				this.setGuestEmail(obj.getString("convidado_email"));
			
			if (!obj.isMissingOrNull("convidado_veiculo_placa"))
				this.setGuestVehiclePlate(obj.getString("convidado_veiculo_placa"));
			
			if (!obj.isMissingOrNull("convite_motivo"))
				this.setInviteReason(obj.getString("convite_motivo"));
			
			if (!obj.isMissingOrNull("situacao"))
				this.setStatus(obj.getString("situacao"));
			
			if (!obj.isMissingOrNull("dh_acesso"))
				this.setAccessAt(parseDate(obj.getString("dh_acesso")));
			
			if (!obj.isMissingOrNull("dh_saida"))
				this.setExitAt(parseDate(obj.getString("dh_saida")));
			
			if (!obj.isMissingOrNull("contador"))
				this.setCounter(obj.getInteger("contador"));
			
			if (!obj.isMissingOrNull("unidade_pessoa_id")) 
				this.setUnitPersonId(obj.getString("unidade_pessoa_id"));
			
			if (!obj.isMissingOrNull("pessoa_id_visitante")) 
				this.setVisitorPersonId(obj.getString("pessoa_id_visitante"));
			
			if (!obj.isMissingOrNull("senha")) 
				this.setPassword(obj.getString("senha"));
			
			// Runs after "senha" is read, so a pass with a missing or blank password gets the
			// "***" placeholder. getDisplayPassword(true) returns that placeholder unmasked
			// because it starts and ends with an asterisk.
			if (StringUtils.isBlank(this.getDisplayPassword(false)))
				this.setPassword("***");
			
			if (!obj.isMissingOrNull("evento_id")) 
				this.setEventId(obj.getString("evento_id"));
			
			//dh_atualizacao
			this.setUpdatedAt(parseDate(obj.getString("dh_atualizacao")));
			
			if (obj.has("forma_envio"))
				this.setSendMethod(obj.getString("forma_envio"));
			
			if (obj.has("equipamento_id"))
				this.setEquipmentId(obj.getString("equipamento_id"));
			
			if (obj.has("pessoa_id_operador"))
				this.setOperatorPersonId(obj.getString("pessoa_id_operador"));
			
			if (obj.has("modo_verificacao"))
				this.setVerificationMode(obj.getString("modo_verificacao"));
			
			if (obj.has("anotacoes"))
				this.setNotes(obj.getString("anotacoes"));
			
			// These two keys are read with no presence check, so getString's result for a missing
			// key is stored.
			this.setUnitId(obj.getString("unidade_id"));
			this.setDirectoryId(obj.getString("diretorio_id"));
			
			if (obj.has("motivo_liberacao_manual"))
				this.setMotivoLiberacaoManual(obj.getString("motivo_liberacao_manual"));
			
			if (!obj.isMissingOrNull("dh_acesso_confirmado"))
				this.setConfirmedAccessAt(parseDate(obj.getString("dh_acesso_confirmado")));
			
			if (!obj.isMissingOrNull("dh_saida_confirmada"))
				this.setConfirmedExitAt(parseDate(obj.getString("dh_saida_confirmada")));
			
			if (!obj.isMissingOrNull("tipo"))
				this.setAccessType(obj.getString("tipo"));
			
			if (!obj.isMissingOrNull("dispositivo_sid"))
				this.setEntryDeviceSid(obj.getInteger("dispositivo_sid"));
			
			if (!obj.isMissingOrNull("dispositivo_sid_saida"))
				this.setExitDeviceSid(obj.getInteger("dispositivo_sid_saida"));
			
			if (!obj.isMissingOrNull("equipamento_dispositivo_id"))
				this.setEquipmentDeviceId(obj.getString("equipamento_dispositivo_id"));
			
			if (!obj.isMissingOrNull("equipamento_evento_codigo"))
				this.setEquipmentEventCode(obj.getString("equipamento_evento_codigo"));

			if (!obj.isMissingOrNull("chave_externa"))
				this.setExternalKey(obj.getString("chave_externa"));
			
			if (!obj.isMissingOrNull("pool_index"))
				this.setPoolIndex(obj.getInteger("pool_index"));
			
			if (!obj.isMissingOrNull("pool_value"))
				this.setPoolValue(obj.getString("pool_value"));
			
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public int getCounter() {
		return counter;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setVisitorPersonId(String visitorPersonId) {
		this.visitorPersonId = visitorPersonId;
	}

	public String getAccessCode() {
		return accessCode;
	}

	/**
	 * Keeps unitPersonId in step with the unit's uuid, so getUnit and the payload agree. A null
	 * unit leaves the earlier id.
	 */
	public void setUnit(Condomino unit) {
		this.unit = unit;
		if (unit != null) this.unitPersonId = unit.getUuid();
	}

	public String getGuestCnh() {
		return guestCnh;
	}

	public void setUnitPersonId(String unitPersonId) {
		this.unitPersonId = unitPersonId;
	}

	public String getGuestCpf() {
		return guestCpf;
	}

	public void setExternalKey(String externalKey) {
		this.externalKey = externalKey;
	}

	public String getAuxiliaryCode() {
		return auxiliaryCode;
	}

	public void setCounter(int contador) {
		this.counter = contador;
	}

	public Date getAccessAt() {
		return accessAt;
	}

	public void setAccessCode(String accessCode) {
		this.accessCode = accessCode;
	}

	public Date getConfirmedAccessAt() {
		return confirmedAccessAt;
	}

	public void setGuestCnh(String guestCnh) {
		this.guestCnh = guestCnh;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setGuestCpf(String guestCpf) {
		this.guestCpf = guestCpf;
	}

	public Date getGeneratedAt() {
		// Stamps the current time on first read when no generation date is set. Later reads, the
		// photo folder and the payload's "dh_geracao" then all see the same non-null value.
		if (generatedAt == null) this.generatedAt = new Date();
		return generatedAt;
	}

	public void setAuxiliaryCode(String auxiliaryCode) {
		this.auxiliaryCode = auxiliaryCode;
	}

	public Date getCancelledAt() {
		return cancelledAt;
	}

	public void setAccessAt(Date accessAt) {
		this.accessAt = accessAt;
	}

	public Date getExitAt() {
		return exitAt;
	}

	public void setConfirmedAccessAt(Date dateTimeFromString) {
		this.confirmedAccessAt = dateTimeFromString;
	}

	public String getOperatorPersonId() {
		return operatorPersonId;
	}

	public String getGuestName() {
		return guestName;
	}

	public String getGuestVehiclePlate() {
		return guestVehiclePlate;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public Integer getPoolIndex() {
		return poolIndex;
	}

	public String getPoolValue() {
		return poolValue;
	}

	public void setValidFromTime(String validFromTime) {
		this.validFromTime = validFromTime;
	}

	public void setValidToTime(String validToTime) {
		this.validToTime = validToTime;
	}

	public void setInviteReason(String inviteReason) {
		this.inviteReason = inviteReason;
	}

	public void setSendMethod(String sendMethod) {
		this.sendMethod = sendMethod;
	}

	public void setVerificationMode(String verificationMode) {
		this.verificationMode = verificationMode;
	}

	public void setMotivoLiberacaoManual(String motivoLiberacaoManual) {
		this.motivoLiberacaoManual = motivoLiberacaoManual;
	}

	public String getPrisma() {
		return prisma;
	}

	public void setPrisma(String prisma) {
		this.prisma = prisma;
	}
}
