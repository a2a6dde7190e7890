/*
 * Holds a condominium's names, code and coordinates together with two JSON blobs, each kept both
 * raw and parsed. setParamsJson rebuilds the parameters map from the JSON object's keys, and
 * setConfig parses the configuration string into configMap. The uuid passed to the constructor is
 * its identity through BaseEntity.
 */
package app.model;

import app.util.JsonFormatter;
import app.util.JsonWrapper;
import app.util.StringUtils;
import app.util.TextHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Condominio extends BaseEntity {
	public Condominio(String uuid) {
		super();
		setUuid(uuid);
	}

	private String name;
	private String shortName;
	private String detail;
	private String longitude;
	private String latitude;
	private String code;
	private List attachments = new ArrayList();

	private String paramsJson;
	private String config;
	private Map parameters = new TreeMap();
	private Map configMap = new TreeMap();


	public String getCode() {
		return code;
	}

	public String getConfig() {
		return config;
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

	public String getShortName() {
		return shortName;
	}

	public String getParamsJson() {
		return paramsJson;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setConfig(String config) {
		this.config = config;
		// Blank input keeps the raw value but skips parsing, so configMap is not touched.
		if (!StringUtils.isBlank(config)) {
			JsonFormatter.parseToMap(config, configMap);
		}
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String toString() {
		return getUuid() + ": " + shortName + ", " + detail;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setParamsJson(String paramsJson) {
		this.paramsJson = paramsJson;
		// The map is cleared before parsing so stale keys never survive. Null or empty input
		// leaves it empty, and a parse failure prints the stack trace and keeps only the keys put
		// before the failure.
		this.parameters.clear();
		if (!TextHelper.isNullOrEmpty(paramsJson)) {
			try {
				JsonWrapper map = new JsonWrapper(paramsJson);
				// carrega os parâmetros
				Iterator<String> it = map.keys();
				if (it != null) {
					while (it.hasNext()) {
						String key = it.next();
						this.parameters.put(key, map.getValue(key));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
