/*
 * Represents one condominium vote: its title, notice, type and opening, closing and publishing
 * times, filled by loadFromJson. Status is derived on each call by comparing those times with the
 * current clock. The voting items are loaded lazily through the data source and cached.
 */
package app.model;

import app.util.JsonWrapper;

import java.util.Date;
import java.util.List;

public class Vote extends BaseEntity {
	
	private String condominioId;
	private String subCondominioId;
	private String title;
	private String summary;
	private String notice;
	private Date openedAt;
	private Date closedAt;
	private Date publishedAt;
	private String type;
	private String number;
	private boolean virtual;
	
	private CoreDataSource dataSource;
	private List items;

	/**
	 * Sets no data source. getItems needs one whenever its list is not yet loaded, and only the
	 * constructor taking a CoreDataSource provides it.
	 */
	public Vote(String condominioId, String votacaoId) {
		this.setUuid(votacaoId);
		this.setCondominioId(condominioId);
	}

	public void setClosedAt(Date dateTimeFromString) {
		this.closedAt = dateTimeFromString;
	}

	public void setPublishedAt(Date dateTimeFromString) {
		this.publishedAt = dateTimeFromString;
		
	}

	public void setNotice(String string) {
		this.notice = string;
	}

	public void setNumber(String string) {
		this.number = string;
	}

	public void setSubCondominioId(String string) {
		this.subCondominioId = string;
	}

	public void setType(String string) {
		this.type = string;
	}

	public void setTitle(String string) {
		this.title = string;
	}

	public void setSummary(String string) {
		this.summary = string;
	}

	public void setVirtual(boolean booleanValue) {
		this.virtual = booleanValue;
	}

	public String getCondominioId() {
		return condominioId;
	}

	public Date getOpenedAt() {
		return openedAt;
	}

	public Date getClosedAt() {
		return closedAt;
	}

	public Date getPublishedAt() {
		return publishedAt;
	}

	public String getNotice() {
		return notice;
	}

	/**
	 * Asks the data source for the items of this vote's uuid on the first call and keeps the list.
	 * A null result is not kept, so the next call asks again.
	 */
	public List getItems() {
		if (items == null)
			items = dataSource.loadVotingItems(getUuid());
			
		
		return items;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Requires both openedAt and closedAt to be set. A vote not yet open reads "Em breve", one
	 * open but not closed reads "Em votação", and any other reads "Encerrada". For example, opened
	 * an hour ago and closing tomorrow gives "Em votação".
	 */
	public String getStatusLabel() {
		if (this.openedAt.after(new Date()))
			return "Em breve";
		else if (this.closedAt.after(new Date()))
			return "Em votação";
		else return "Encerrada";
	}

	/**
	 * Applies the same checks as getStatusLabel but maps them to numbers: not yet open is 2, open
	 * is 1 and closed is 3.
	 */
	public int getStatusCode() {
		if (this.openedAt.after(new Date()))
			return 2;
		else if (this.closedAt.after(new Date()))
			return 1;
		else return 3;
	}

	public String getSubCondominioId() {
		return subCondominioId;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public boolean isVirtual() {
		return virtual;
	}

	/**
	 * Reads each key without a presence check and replaces the uuid with "votacao_id". Any getter
	 * that throws ends the load with false, and fields set before it keep their new values.
	 */
	public boolean loadFromJson(JsonWrapper obj) {
		try {
			this.setUuid(obj.getString("votacao_id"));
			this.setCondominioId(obj.getString("condominio_id"));
			this.setTitle(obj.getString("titulo"));
			this.setType(obj.getString("tipo"));
			this.setSubCondominioId(obj.getString("subcondominio_id"));
			this.setNotice(obj.getString("edital"));
			this.setOpenedAt(obj.getDate("dh_abertura"));
			this.setPublishedAt(obj.getDate("dh_publicacao"));
			this.setClosedAt(obj.getDate("dh_fechamento"));
			this.setNumber(obj.getString("numero"));
			this.setVirtual(obj.getBoolean("votacao_virtual"));				
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setCondominioId(String condominioId) {
		this.condominioId = condominioId;
	}

	public void setOpenedAt(Date dateTimeFromString) {
		this.openedAt = dateTimeFromString;
		
	}

	public Vote(CoreDataSource dataSource, String votacaoId) {
		this.dataSource = dataSource;
		this.setUuid(votacaoId);
	}	

}
