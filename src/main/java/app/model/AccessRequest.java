/*
 * Holds one guest access request: the guest's details, a validity date, a response time and a
 * password that can be handed out masked. loadFromJson fills the fields. It copies each key only
 * when the key is present and non-null, so values set earlier, such as the sync status the
 * constructor sets, survive a record that lacks them. Masking is delegated to GuestPass.maskValue.
 * The picture path is built from the app storage directory and the uuid.
 */
package app.model;

import android.content.Context;

import app.util.JsonWrapper;
import app.util.StorageDirs;

import java.io.File;
import java.util.Date;

public class AccessRequest extends BaseEntity {
	
	public static String DENIED = "NEGADA";
	public static String AUTHORIZED = "AUTORIZADA";
	public static String CANCELLED = "CANCELADA";
	public static String RELEASED = "LIBERADA";
	public static String EXPIRED = "EXPIRADA";

	private Date generatedAt;
	private String guestName;
	private String guestDocument;
	private String guestPhone;
	private String guestEmail;
	private String inviteReason;
	private String notes;
	private String guestPlate;
	private Date validUntil;
	private String password;
	private String syncStatus;
	private String localPicturePath;
	private String responseNote;
	private Date responseAt;
	private CoreDataSource dataSource;
	private String equipmentId = null;
	private String unitId = null;
	private String photoUrl;
	
	
	/**
	 * Starts the sync status at "NAO ENVIADA"; loadFromJson replaces it only when the record has a
	 * non-null "situacao".
	 */
	public AccessRequest(CoreDataSource dataSource) {
		this.dataSource = dataSource;
		this.syncStatus = "NAO ENVIADA";
	}
	
	
	public String getUnitId() {
		return unitId;
	}


	/**
	 * Returns true once every present key has been copied and false if any read throws. Fields
	 * copied before the failing key keep their new values, so a false result can leave the object
	 * partly updated. Keys that are absent or null leave the current values untouched.
	 */
	public boolean loadFromJson(JsonWrapper obj) {
		try {
			if (!obj.isMissingOrNull("id"))
				this.setUuid(obj.getString("id"));
			
			if (!obj.isMissingOrNull("dh_geracao"))
				this.setGeneratedAt(obj.getDate("dh_geracao"));
			
			if (!obj.isMissingOrNull("convidado_nome"))
				this.setGuestName(obj.getString("convidado_nome"));
			
			if (!obj.isMissingOrNull("convidado_documento"))
				this.setGuestDocument(obj.getString("convidado_documento"));
			
			if (!obj.isMissingOrNull("convidado_telefone"))
				this.setGuestPhone(obj.getString("convidado_telefone"));
			
			if (!obj.isMissingOrNull("convidado_email"))
				this.setGuestEmail(obj.getString("convidado_email"));
			
			if (!obj.isMissingOrNull("convidado_veiculo_placa"))
				this.setGuestPlate(obj.getString("convidado_veiculo_placa"));
			
			if (!obj.isMissingOrNull("convite_motivo"))
				this.setInviteReason(obj.getString("convite_motivo"));
			
			if (!obj.isMissingOrNull("observacoes"))
				this.setNotes(obj.getString("observacoes"));
			
			if (!obj.isMissingOrNull("situacao"))
				this.setSyncStatus(obj.getString("situacao"));
			
			// The validity date arrives as text and goes through setValidUntilText and parseDate,
			// while dh_geracao and dh_resposta are converted by the wrapper's getDate.
			if (!obj.isMissingOrNull("dt_validade"))
				this.setValidUntilText(obj.getString("dt_validade"));
			
			if (!obj.isMissingOrNull("senha"))
				this.setPassword(obj.getString("senha"));
			
			if (!obj.isMissingOrNull("dh_resposta"))
				this.setResponseAt(obj.getDate("dh_resposta"));
			
			if (!obj.isMissingOrNull("equipamento_id"))
				this.setEquipmentId(obj.getString("equipamento_id"));
			
			if (!obj.isMissingOrNull("unidade_id"))
				this.setUnitId(obj.getString("unidade_id"));
			
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
		
	}

	public void setGeneratedAt(Date generatedAt) {
		this.generatedAt = generatedAt;
	}

	public void setResponseAt(Date responseAt) {
		this.responseAt = responseAt;
	}

	public void setGuestDocument(String guestDocument) {
		this.guestDocument = guestDocument;
	}

	/**
	 * Parses the text with the inherited parseDate and stores the result as is, so getValidUntil
	 * later returns whatever parseDate produced.
	 */
	public void setValidUntilText(String dateTimeFromString) {
		setValidUntil(parseDate(dateTimeFromString));
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	public void setGuestEmail(String guestEmail) {
		this.guestEmail = guestEmail;
	}

	public void setEquipmentId(String equipmentId) {
		this.equipmentId  = equipmentId;
	}

	public void setInviteReason(String inviteReason) {
		this.inviteReason = inviteReason;
	}

	public void setResponseNote(String responseNote) {
		this.responseNote = responseNote;
	}

	public void setGuestName(String guestName) {
		this.guestName = guestName;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setGuestPlate(String guestPlate) {
		this.guestPlate = guestPlate;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public void setGuestPhone(String guestPhone) {
		this.guestPhone = guestPhone;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public String getPhotoUrl() {
		return this.photoUrl;
	}

	public Date getGeneratedAt() {
		return this.generatedAt;
	}

	public Date getResponseAt() {
		return this.responseAt;
	}

	public String getGuestDocument() {
		return this.guestDocument;
	}

	public Date getValidUntil() {
		return this.validUntil;
	}

	public String getGuestEmail() {
		return this.guestEmail;
	}

	public String getEquipmentId() {
		return this.equipmentId;
	}

	public String getLocalPicturePath() {
		return this.localPicturePath;
	}

	public String getResponseNote() {
		return this.responseNote;
	}

	public String getInviteReason() {
		return this.inviteReason;
	}

	public String getGuestName() {
		return this.guestName;
	}

	public String getNotes() {
		return this.notes;
	}

	/**
	 * The position argument plays no part: every call for the same request yields the same file,
	 * named after the uuid. For example, uuid "abc" gives <access-requests storage
	 * dir>/abc-picture.jpeg. The path is returned without checking that the file exists.
	 */
	public String getPicturePath(Context context, int position) {
		File rootPath = StorageDirs.getStorageDir(context, "access-requests");
		return rootPath.getAbsolutePath() + File.separator + this.getUuid() + "-picture.jpeg";
	}

	public String getGuestPlate() {
		return this.guestPlate;
	}

	/**
	 * With b true, the stored password goes through GuestPass.maskValue, so "1234567" becomes
	 * "12****7" and null becomes six asterisks. With b false, it is returned as stored.
	 */
	public String getPassword(boolean b) {
		if (b) return GuestPass.maskValue(this.password);
		else return this.password;
	}

	public String getSyncStatus() {
		return this.syncStatus;
	}

	public String getGuestPhone() {
		return this.guestPhone;
	}
}
