package app.model;

/**
 * An equipment connection setting. Its id, code and name are separate fields, apart from the uuid kept by
 * BaseEntity.
 */
public class ConnectionSetting extends BaseEntity {
    private CoreDataSource dataSource;
    private String id;
    private String name;
    private String code;
    private String operationMode;

    public ConnectionSetting(CoreDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return this.code;
    }

    public String getOperationMode() {
        return this.operationMode;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setOperationMode(String operationMode) {
        this.operationMode = operationMode;
    }

    @Override
    public String toString() {
        // Prints the uuid, then the code, then the uuid again.
        return this.getUuid() + ": " + this.code + ", " + this.getUuid();
    }
}
