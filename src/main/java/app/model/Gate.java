/*
 * Models a gate's equipment record, filled from a JSON object whose keys are read one by one into
 * fields. Connection settings come from the JSON "conexoes" object into a two-level sorted map.
 * findSetting answers from that map first and otherwise asks the data source, which reads the
 * stored connection table. Child devices are loaded from the data source on first use and then
 * cached, and the data source given to the constructor is what both fallbacks use.
 */
package app.model;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.util.JsonWrapper;

public class Gate extends BaseEntity {
    private int sid;
    private String name;
    private boolean visible;
    private String notes;
    private boolean fixedPosition;
    private String operationMode;
    private String latitude;
    private String longitude;
    private String locationName;
    private CoreDataSource dataSource;
    private List children;
    private String runtimeKey;
    private String slaveKey;
    private String tokenData;
    private String privateHost;
    private String code;
    /**
     * Maps a section name to a TreeMap of key to value, both sorted by key; only loadFromJson
     * fills it.
     */
    private Map connections = new TreeMap();
    private String condominiumId;
    private String condominiumCode;
    private String condominiumName;
    private String maintenanceKey;
    private String privateCertificate;
    /**
     * Fixed at three entries, so getSlot and setSlot accept indexes 0 to 2 and throw
     * ArrayIndexOutOfBoundsException beyond that.
     */
    private String[] slots = new String[3];
    private Date startDate;
    private Date endDate;

    /**
     * This data source backs findSetting's fallback and the lazy child list.
     */
    public Gate(CoreDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Creates the inner map on first use of a section; a repeated key in the same section
     * overwrites the earlier value.
     */
    private void putConnection(String setting, String key, String value) {
        if (!this.connections.containsKey(setting)) {
            this.connections.put(setting, new TreeMap());
        }
        Map settings = (Map) this.connections.get(setting);
        settings.put(key, value);
    }

    public int getSid() {
        return sid;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Returns false after printing any exception. Fields set before the failure keep their new
     * values, so a false result can leave the gate partly filled.
     */
    public boolean loadFromJson(JsonWrapper json) {
        try {
            this.setUuid(json.getString("id"));
            this.setSid(json.getInteger("sid"));
            this.setCode(json.getString("codigo"));
            this.setName(json.getString("nome"));
            this.setNotes(json.getString("observacoes"));
            this.setOperationMode(json.getString("modo_operacao"));
            this.setMaintenanceKey(json.getString("chave_manutencao"));
            this.setLocationName(json.getString("localizacao"));
            this.setLatitude(json.getString("latitude"));
            this.setLongitude(json.getString("longitude"));
            this.setFixedPosition(json.getBoolean("posicao_fixa"));
            this.setCondominiumId(json.getString("condominio_id"));
            this.setCondominiumName(json.getString("condominio_nome"));
            this.setCondominiumCode(json.getString("condominio_codigo"));
            this.setVisible(json.getBoolean("visivel", true));
            // These five fields change only when their key is present, so loading into an existing
            // gate keeps earlier values for absent keys.
            if (json.has("ultimate_alrp_sdk_runtime_key")) {
                this.setRuntimeKey(json.getString("ultimate_alrp_sdk_runtime_key"));
            }
            if (json.has("ultimate_alrp_sdk_token_data")) {
                this.setTokenData(json.getString("ultimate_alrp_sdk_token_data"));
            }
            if (json.has("ultimate_alrp_sdk_slave_key")) {
                this.setSlaveKey(json.getString("ultimate_alrp_sdk_slave_key"));
            }
            if (json.has("certificado_privado")) {
                this.setPrivateCertificate(json.getString("certificado_privado"));
            }
            if (json.has("host_privado")) {
                this.setPrivateHost(json.getString("host_privado"));
            }
            // Entries are added to the existing map, which is never cleared here, so a second load
            // merges with the first. All values are read as strings.
            JsonWrapper settings = json.getObject("conexoes");
            if (settings != null) {
                Iterator settingIterator = settings.keys();
                while (settingIterator.hasNext()) {
                    String secKey = (String) settingIterator.next();
                    JsonWrapper section = settings.getObject(secKey);
                    Iterator keyIterator = section.keys();
                    while (keyIterator.hasNext()) {
                        String paramKey = (String) keyIterator.next();
                        this.putConnection(secKey, paramKey, section.getString(paramKey));
                    }
                }
            }
            return true;
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return false;
    }

    public String getSlot(int slot) {
        return this.slots[slot];
    }

    public String getRuntimeKey() {
        return this.runtimeKey;
    }

    public String getSlaveKey() {
        return this.slaveKey;
    }

    public String getTokenData() {
        return this.tokenData;
    }

    public void setPrivateCertificate(String privateCertificate) {
        this.privateCertificate = privateCertificate;
    }

    public void setMaintenanceKey(String maintenanceKey) {
        this.maintenanceKey = maintenanceKey;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCondominiumCode(String condominiumCode) {
        this.condominiumCode = condominiumCode;
    }

    public void setCondominiumName(String condominiumName) {
        this.condominiumName = condominiumName;
    }

    public void setCondominiumId(String condominiumId) {
        this.condominiumId = condominiumId;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setPrivateHost(String privateHost) {
        this.privateHost = privateHost;
    }

    public void setLatitude(String value) {
        this.latitude = value;
    }

    public void setLocationName(String value) {
        this.locationName = value;
    }

    public void setLongitude(String value) {
        this.longitude = value;
    }

    public void setOperationMode(String operationMode) {
        this.operationMode = operationMode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setFixedPosition(boolean fixedPosition) {
        this.fixedPosition = fixedPosition;
    }

    public String getOperationMode() {
        return operationMode;
    }

    public String getLocationName() {
        return locationName;
    }

    public boolean isFixedPosition() {
        return fixedPosition;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setSlot(int index, String value) {
        this.slots[index] = value;
    }

    public void setRuntimeKey(String runtimeKey) {
        this.runtimeKey = runtimeKey;
    }

    public void setSlaveKey(String slaveKey) {
        this.slaveKey = slaveKey;
    }

    public void setTokenData(String tokenData) {
        this.tokenData = tokenData;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getPrivateCertificate() {
        return this.privateCertificate;
    }

    public String getMaintenanceKey() {
        return this.maintenanceKey;
    }

    public String getCode() {
        return this.code;
    }

    public String getCondominiumCode() {
        return this.condominiumCode;
    }

    public String getCondominiumName() {
        return this.condominiumName;
    }

    public String getCondominiumId() {
        return this.condominiumId;
    }

    /**
     * A key found in memory wins, even when its value is null; otherwise the data source is
     * queried on every call, with no caching. Example: after a load with section "net" holding
     * "host", findSetting("net", "host") needs no query, while findSetting("net", "port") does.
     */
    public String findSetting(String section, String key) {
        if (this.connections.containsKey(section)) {
            Map settings = (Map) this.connections.get(section);
            if (settings.containsKey(key)) {
                return (String) settings.get(key);
            }
        }
        return this.dataSource.findSetting(this, section, key);
    }

    /**
     * Returns the live map, so changes the caller makes affect findSetting.
     */
    public Map getConnections() {
        return this.connections;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    public Date getEndDate() {
        return this.endDate;
    }

    /**
     * Linear search that returns the first child with that sid, or null; the call triggers the
     * lazy child load.
     */
    public NetworkDevice findChildBySid(int sid) {
        for (Object obj : this.getChildren()) {
            NetworkDevice device = (NetworkDevice) obj;
            if (device.getSid() == sid) {
                return device;
            }
        }
        return null;
    }

    /**
     * Prints the uuid, then the name, then the uuid again.
     */
    @Override
    public String toString() {
        return this.getUuid() + ": " + this.name + ", " + this.getUuid();
    }

    /**
     * Loaded once per instance, so later changes in storage are not seen by this gate.
     */
    public List getChildren() {
        if (this.children == null) {
            this.children = this.dataSource.loadChildren(this);
        }
        return this.children;
    }

    public String getPrivateHost() {
        return privateHost;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Only the uuid is set, from code; the code field itself stays null until setCode.
     */
    public Gate(CoreDataSource dataSource, String code) {
        this.dataSource = dataSource;
        this.setUuid(code);
    }
}
