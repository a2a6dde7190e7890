/*
 * Holds one item with a name, description, optional numeric values, and creation and sent dates. A
 * null sent date marks the item as not yet sent, which getSyncStatusText reports as a Portuguese
 * label. One constructor sets only the identifier and leaves the uuid unset, and the other sets
 * only the uuid.
 */
package app.model;

import java.util.Date;

public class SyncItem extends BaseEntity {
    private String name;
    private String description;
    private Date sentDate;
    private Date createdDate;
    /**
     * Boxed, so either value can be null to mean no value, rather than defaulting to 0.
     */
    private Double value;
    private Double secondaryValue;
    private String identifier;
    private String code;

    public SyncItem(String identifier) {
        setIdentifier(identifier);
    }

    public SyncItem(CoreDataSource coreDataSource, String uuid) {
        setUuid(uuid);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Date getSentDate() {
        return sentDate;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Double getValue() {
        return value;
    }

    public Double getSecondaryValue() {
        return secondaryValue;
    }

    public String getIdentifier() {
        return identifier;
    }

    public CharSequence getSyncStatusText() {
        // Only sentDate decides the text: null gives "Não enviado" and any date gives "Enviado".
        return getSentDate() == null ? "Não enviado" : "Enviado";
    }

    public String getCode() {
        return code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public void setSecondaryValue(Double secondaryValue) {
        this.secondaryValue = secondaryValue;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
