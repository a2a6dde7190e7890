package app.model;

/**
 * An equipment connection setting: its attribute, type and equipmentId, apart from the uuid kept by
 * BaseEntity.
 */
public class ConnectionSetting extends BaseEntity {
    private CoreDataSource dataSource;
    private String attribute;
    private String equipmentId;
    private String type;
    private String value;

    public ConnectionSetting(CoreDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String getAttribute() {
        return this.attribute;
    }

    public String getEquipmentId() {
        return equipmentId;
    }

    public String getType() {
        return this.type;
    }

    public String getValue() {
        return this.value;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public void setEquipmentId(String equipmentId) {
        this.equipmentId = equipmentId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints the uuid, then the type, then the uuid again.
        return this.getUuid() + ": " + this.type + ", " + this.getUuid();
    }
}
