/*
 * Reads values from a two-level map in which each section name maps to a map of keys to string
 * values. readString falls back to the default when the section, the key or the value is missing,
 * and readBoolean maps a few yes-like words to true.
 */
package app.model;

import java.util.Map;

public abstract class ConfigReader {
	public static String readString(Map configMap, String section, String key, String defaultValue) {
		String result = defaultValue;
		if (configMap.containsKey(section)) {
			Map secao = (Map) configMap.get(section);
			if (secao.containsKey(key)) {
				result = (String) secao.get(key);
				if (result == null) {
					result = defaultValue;
				}
			}
		}
		return result;
	}

	public static boolean readBoolean(Map map, String section, String key, boolean aDefault) {
		String tmp = readString(map, section, key, null);
		Boolean result = null;
		if (tmp == null) {
			result = aDefault;
		} else {
			// Any other text, such as "no" or "2", gives false rather than the default.
			result = "TRUE".equalsIgnoreCase(tmp) || "YES".equalsIgnoreCase(tmp) || "Y".equalsIgnoreCase(tmp)
					|| "SIM".equalsIgnoreCase(tmp) || "S".equalsIgnoreCase(tmp) || "1".equalsIgnoreCase(tmp);
		}
		return result;
	}
}
