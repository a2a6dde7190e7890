/*
 * Describes one shared area of a condominium: its type, location, and total and available
 * quantities. Every setter is private, so only loadFromJson fills it. Two derived checks read
 * those fields: whether the area has no quantity left and whether it needs special access.
 */
package app.model;

import app.util.JsonWrapper;

import java.util.Date;

public class CommonArea extends BaseEntity {
	
	private Integer quantidade_total;
	private String type;
	private String localizacao;
	private Integer quantidade_disponivel;
	private Date updatedAt;
	private String condominio_nome;
	private String descricao;
	private boolean restrictedUse;

	public CommonArea(String id) {
		this.setUuid(id);
	}

	private void setType(String tipo) {
		this.type = tipo;
	}

	private void setRestrictedUse(boolean booleanValue) {
		this.restrictedUse = booleanValue;
	}

	private void setCondominiumName(String condominio_nome) {
		this.condominio_nome = condominio_nome;
	}

	private void setDescription(String descricao) {
		this.descricao = descricao;
	}

	private void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	private void setLocation(String localizacao) {
		this.localizacao = localizacao;
	}

	private void setAvailableQuantity(Integer quantidadeDisponivel) {
		this.quantidade_disponivel = quantidadeDisponivel;
	}

	private void setTotalQuantity(Integer quantidadeTotal) {
		this.quantidade_total = quantidadeTotal;
	}

	public String getCondominiumName() {
		return this.condominio_nome;
	}

	public String getDescription() {
		return this.descricao;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public String getLocation() {
		return this.localizacao;
	}

	public Integer getAvailableQuantity() {
		return this.quantidade_disponivel;
	}

	public Integer getTotalQuantity() {
		return this.quantidade_total;
	}

	public String getType() {
		return this.type;
	}

	public boolean isRestrictedUse() {
		return this.restrictedUse;
	}

	/**
	 * True only when both quantities are null or at most zero. For example, available 0 with total
	 * 5 gives false, and available null with total 0 gives true.
	 */
	public boolean isUnavailable() {
		return (this.getAvailableQuantity() == null || this.getAvailableQuantity() <= 0) && (this.getTotalQuantity() == null || this.getTotalQuantity() <=0);
	}


	/**
	 * Reads every key without checking presence, so a getter that throws stops the load and
	 * returns false with earlier fields already replaced. The uuid given to the constructor is
	 * overwritten by "id".
	 */
	public boolean loadFromJson(JsonWrapper obj) {
		try {
			this.setUuid(obj.getString("id"));

			this.setDescription(obj.getString("descricao"));
			this.setCondominiumName(obj.getString("condominio_nome"));
			this.setType(obj.getString("tipo"));
			this.setTotalQuantity(obj.getInteger("quantidade_total"));
			this.setAvailableQuantity(obj.getInteger("quantidade_disponivel"));
			this.setLocation(obj.getString("localizacao"));
			this.setUpdatedAt(obj.getDate("dh_atualizacao"));
			this.setRestrictedUse(obj.getBoolean("uso_restrito"));				
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Either the restricted-use flag or a type matching one of the listed labels, ignoring case,
	 * is enough. Técnica is listed both with and without the accent, and a null type matches none
	 * of the labels.
	 */
	public boolean requiresSpecialAccess() {
		return this.isRestrictedUse() || "Especial".equalsIgnoreCase(this.type) || "Técnica".equalsIgnoreCase(this.type) || "Restrita".equalsIgnoreCase(this.type) || "Tecnica".equalsIgnoreCase(this.type) || "Cadeirante".equalsIgnoreCase(this.type);
	}
}
