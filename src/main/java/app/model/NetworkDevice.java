/*
 * Models a networked device with ids for its resource, equipment, subcondominio, tower and unit,
 * loaded from a JSON record. The linked Gate is fetched lazily through the CoreDataSource passed
 * to the constructor. loadFromRecord copies the record's values as received, keeping coordinates
 * and configuration as plain strings. getEquipment resolves equipmentId to a Gate on first use.
 */
package app.model;

import app.util.JsonWrapper;

public class NetworkDevice extends BaseEntity {
    private int sid;
    /**
     * Defaults to true when the record lacks "visivel"; active has no such default.
     */
    private boolean visible;
    private String name;
    private String description;
    private String actions;
    private String wireless;
    /**
     * Kept as the text received, and nothing here parses it into a number.
     */
    private String longitude;
    private String latitude;
    private String resourceId;
    /**
     * The key passed to findGateByUuid in getEquipment.
     */
    private String equipmentId;
    private String interfaceType;
    private String protocol;
    private String configurations;
    private String type;
    private boolean active;
    /**
     * Used only by getEquipment to resolve equipmentId.
     */
    private CoreDataSource repository;
    /**
     * Cache for getEquipment; it stays null until a lookup returns a gate.
     */
    private Gate equipment;
    private String subcondominioId;
    private String towerId;
    private String unitId;

    public NetworkDevice(CoreDataSource coreDataSource, String uuid) {
        repository = coreDataSource;
        setUuid(uuid);
    }

    public boolean isVisible() {
        return visible;
    }

    public String getWireless() {
        return wireless;
    }

    /**
     * Replaces the uuid given to the constructor with the record's "id". The sid is unboxed into
     * an int, so a null there throws. The catch then prints the trace and returns false, leaving
     * fields assigned before the failure in place.
     */
    public boolean loadFromRecord(JsonWrapper record) {
        try {
            setUuid(record.getString("id"));
            setSid(record.getInteger("sid"));
            setName(record.getString("nome"));
            setDescription(record.getString("descricao"));
            setType(record.getString("tipo"));
            setActions(record.getString("acoes"));
            setWireless(record.getString("wireless"));
            setResourceId(record.getString("recurso_id"));
            setEquipmentId(record.getString("equipamento_id"));
            setInterfaceType(record.getString("interface"));
            setProtocol(record.getString("protocolo"));
            setConfigurations(record.getString("configuracoes"));
            setLatitude(record.getString("latitude"));
            setLongitude(record.getString("longitude"));
            setActive(record.getBoolean("ativo"));
            // The two-argument getBoolean supplies true for a missing key, so a device is visible
            // unless the record says otherwise.
            setVisible(record.getBoolean("visivel", true));
            setSubcondominioId(record.getString("subcondominio_id"));
            setTowerId(record.getString("torre_id"));
            setUnitId(record.getString("unidade_id"));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setConfigurations(String configurations) {
        this.configurations = configurations;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEquipmentId(String equipmentId) {
        this.equipmentId = equipmentId;
    }

    public void setInterfaceType(String interfaceType) {
        this.interfaceType = interfaceType;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setSubcondominioId(String subcondominioId) {
        this.subcondominioId = subcondominioId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTowerId(String towerId) {
        this.towerId = towerId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setWireless(String wireless) {
        this.wireless = wireless;
    }

    public String getActions() {
        return actions;
    }

    public boolean isActive() {
        return active;
    }

    public String getConfigurations() {
        return configurations;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Looks the gate up by equipmentId on the first call and keeps it. A null result is not
     * cached, so the lookup repeats on the next call. Once a gate is found it stays, even if
     * setEquipmentId later changes the id. The repository must be non-null when this runs.
     */
    public Gate getEquipment() {
        if (equipment == null) {
            equipment = repository.findGateByUuid(equipmentId);
        }
        return equipment;
    }

    public String getEquipmentId() {
        return equipmentId;
    }

    public String getInterfaceType() {
        return interfaceType;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getResourceId() {
        return resourceId;
    }

    public int getSid() {
        return sid;
    }

    public String getSubcondominioId() {
        return subcondominioId;
    }

    public String getType() {
        return type;
    }

    public String getTowerId() {
        return towerId;
    }

    public String getUnitId() {
        return unitId;
    }

    @Override
    public String toString() {
        // A uuid of 9 and a name of Gate give "9: Gate, 9".
        return getUuid() + ": " + name + ", " + getUuid();
    }
}
