/*
 * Models an occurrence loaded from a JSON record, with an attachment list fetched lazily from the
 * CoreDataSource given at construction. loadFromRecord copies the record's ids, dates, texts and
 * status. getStatusLabel turns the one-letter status into a Portuguese label. Latitude, longitude
 * and details are not read from the record and change only through their setters.
 */
package app.model;

import android.content.Context;

import app.util.DateTimeUtils;
import app.util.JsonWrapper;
import app.util.TextHelper;

import java.util.Date;
import java.util.List;

public class Incident extends BaseEntity {
    private String response;
    private String details;
    private Date responseDate;
    private String type;
    private int priority;
    private String content;
    private Date endDate;
    private Date receptionDate;
    private Date occurrenceDate;
    private String protocolNumber;
    private String resourceId;
    private String condominioId;
    private String subcondominioId;
    private String towerId;
    private String unitId;
    /**
     * Data source used by getItems; it must be non-null before getItems is first called.
     */
    private CoreDataSource repository;
    /**
     * Null means the attachments have not been loaded yet; see getItems.
     */
    private List items;
    private String complainantId;
    private String involvedNames;
    private String status;
    private String typeDescription;
    private double latitude;
    private double longitude;

    /**
     * Leaves condominioId null until loadFromRecord or setCondominioId sets it.
     */
    public Incident(CoreDataSource coreDataSource, String uuid) {
        repository = coreDataSource;
        setUuid(uuid);
    }

    public Incident(CoreDataSource coreDataSource, String condominioId, String uuid) {
        repository = coreDataSource;
        setUuid(uuid);
        setCondominioId(condominioId);
    }

    public String getStatusLabel(Context context) {
        // Unknown codes come back unchanged and a null status gives null; for example "S" yields
        // "Solucionada/Acatada" and "X" yields "X".
        return "N".equals(getStatus()) ? "Não processada" : "A".equals(getStatus()) ? "Arquivada" : "I".equals(getStatus()) ? "Incluída em processo existente" : "P".equals(getStatus()) ? "Novo processo aberto" : "R".equals(getStatus()) ? "Rejeitada" : "S".equals(getStatus()) ? "Solucionada/Acatada" : getStatus();
    }

    public String getSubcondominioId() {
        return subcondominioId;
    }

    public String getTypeDescription() {
        return typeDescription;
    }

    public int getPriority() {
        return priority;
    }

    public String getTowerId() {
        return towerId;
    }

    public String getUnitId() {
        return unitId;
    }

    /**
     * Any thrown exception is printed and turned into false, and whatever fields were set before
     * it keep their values.
     */
    public boolean loadFromRecord(JsonWrapper ocorrencia) {
        try {
            // The id comes from "ocorrencia_id", not from "id" as in the other models.
            setUuid(ocorrencia.getString("ocorrencia_id"));
            setCondominioId(ocorrencia.getString("condominio_id"));
            setSubcondominioId(ocorrencia.getString("subcondominio_id"));
            setTowerId(ocorrencia.getString("torre_id"));
            setUnitId(ocorrencia.getString("unidade_id"));
            setResourceId(ocorrencia.getString("recurso_id"));

            // The complainant and content are overwritten only with non-empty values, so a value
            // set earlier survives a record where the key is blank or missing.
            if (!TextHelper.isNullOrEmpty(ocorrencia.getString("pessoa_id_reclamante")))
                setComplainantId(ocorrencia.getString("pessoa_id_reclamante"));
            if (!TextHelper.isNullOrEmpty(ocorrencia.getString("conteudo")))
                setContent(ocorrencia.getString("conteudo"));
            setInvolvedNames(ocorrencia.getString("nomes_envolvidos"));
            setReceptionDate(ocorrencia.getDate("dh_recepcao"));
            setOccurrenceDate(ocorrencia.getDate("dh_ocorrencia"));
            setProtocolNumber(ocorrencia.getString("protocolo_numero"));
            // The fields sendOccurrence posts come back under the same names.
            setType(ocorrencia.getString("pessoa_id_operador"));
            setEndDate(ocorrencia.getDate("dh_registro"));
            // The null check keeps a missing value from being unboxed into the int priority, which
            // would throw and abort the load.
            if (ocorrencia.getInteger("ocorrencia_tipo_id") != null)
                setPriority(ocorrencia.getInteger("ocorrencia_tipo_id"));
            // Same rule as for the complainant and content: a blank description does not replace
            // an earlier one.
            if (!TextHelper.isNullOrEmpty(ocorrencia.getString("tipo_ocorrencia_descricao")))
                setTypeDescription(ocorrencia.getString("tipo_ocorrencia_descricao"));
            setStatus(ocorrencia.getString("situacao"));
            setResponse(ocorrencia.getString("resposta"));
            // The response date is read as a string and parsed by DateTimeUtils, instead of
            // through getDate like the other dates.
            setResponseDate(DateTimeUtils.parseDate(ocorrencia.getString("dh_resposta")));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setCondominioId(String condominioId) {
        this.condominioId = condominioId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setOccurrenceDate(Date occurrenceDate) {
        this.occurrenceDate = occurrenceDate;
    }

    public void setReceptionDate(Date receptionDate) {
        this.receptionDate = receptionDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setResponseDate(Date responseDate) {
        this.responseDate = responseDate;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setInvolvedNames(String involvedNames) {
        this.involvedNames = involvedNames;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setComplainantId(String complainantId) {
        this.complainantId = complainantId;
    }

    public void setProtocolNumber(String protocolNumber) {
        this.protocolNumber = protocolNumber;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubcondominioId(String subcondominioId) {
        this.subcondominioId = subcondominioId;
    }

    public void setTypeDescription(String typeDescription) {
        this.typeDescription = typeDescription;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTowerId(String towerId) {
        this.towerId = towerId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    /**
     * Loads once from the repository by this uuid and keeps the list. If the repository returns
     * null, the query runs again on the next call. A later setUuid does not reset the cached list.
     */
    public List getItems() {
        if (items == null) {
            items = repository.loadIncidentAttachments(getUuid());
        }
        return items;
    }

    public String getCondominioId() {
        return condominioId;
    }

    public String getContent() {
        return content;
    }

    public Date getOccurrenceDate() {
        return occurrenceDate;
    }

    public Date getReceptionDate() {
        return receptionDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getResponseDate() {
        return responseDate;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getInvolvedNames() {
        return involvedNames;
    }

    public String getType() {
        return type;
    }

    public String getComplainantId() {
        return complainantId;
    }

    public String getProtocolNumber() {
        return protocolNumber;
    }

    public String getDetails() {
        return details;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getResponse() {
        return response;
    }

    public String getStatus() {
        return status;
    }
}
