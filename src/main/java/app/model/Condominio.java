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
	/**
	 * The uuid is set explicitly here rather than left to lazy generation.
	 */
	public Condominio(String uuid) {
		super();
		setUuid(uuid);
	}

	private String code;
	private String name;
	private String detail;
	private String type;
	private String status;
	private String author;
	private List attachments = new ArrayList();

	private String paramsJson;
	private String config;
	private Map parameters = new TreeMap();
	private Map configMap = new TreeMap();


	public String getAuthor() {
		return author;
	}

	public String getConfig() {
		return config;
	}

	public String getStatus() {
		return status;
	}

	public String getType() {
		return type;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getParamsJson() {
		return paramsJson;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setConfig(String config) {
		this.config = config;
		// Parses into the existing map without clearing it. A blank value leaves configMap
		// untouched.
		if (!StringUtils.isBlank(config)) {
			JsonFormatter.parseToMap(config, configMap);
		}
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String toString() {
		return getUuid() + ": " + name + ", " + detail;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParamsJson(String paramsJson) {
		this.paramsJson = paramsJson;
		// Cleared before loading, so empty or unparsable JSON leaves no parameters while
		// paramsJson keeps the raw text.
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
				// A parse failure keeps whatever keys were loaded before it.
				e.printStackTrace();
			}
		}
	}
}
