package app.model;

import java.util.Date;

/**
 * Named, coded record whose equality and hash depend only on the uuid, so two instances with the
 * same uuid count as one in sets and as map keys.
 */
public class KeyedRecord extends BaseEntity {
    private String name;
    private String code;
    private Date queuedAt;

    @Override
    public boolean equals(Object obj) {
        // The other object's uuid must be non-null here, and this object's uuid must be non-null
        // in hashCode, or a NullPointerException follows. Objects of other types fall back to
        // BaseEntity's equals.
        if (obj instanceof KeyedRecord) {
            return ((KeyedRecord) obj).getUuid().equals(getUuid());
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return getUuid().hashCode();
    }

    public Date getQueuedAt() {
        return queuedAt;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setQueuedAt(Date queuedAt) {
        this.queuedAt = queuedAt;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }
}
