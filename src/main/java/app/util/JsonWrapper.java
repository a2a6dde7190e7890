/*
 * Wraps one org.json object or array and keeps the JSON text it came from for toString. Each
 * constructor sets exactly one of jsonObject and jsonArray; the keyed getters read jsonObject,
 * while length and getObject(int) read jsonArray. Lookups report an absent key or a wrongly typed
 * value as null, false or a given default instead of throwing, and nested values come back wrapped
 * again.
 */
package app.util;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe pra facilitar algumas coisas.
 */
public class JsonWrapper {
	private final String json;
	private JSONArray jsonArray;

	private JSONObject jsonObject;

	public JsonWrapper(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
		json = jsonArray.toString();
	}

	public JsonWrapper(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
		json = jsonObject.toString();
	}

	public JsonWrapper(String json) throws JSONException {
		this.json = json;
		// Only a leading [ selects the array form; anything else, even whitespace before a
		// bracket, is parsed as an object.
		if (json.startsWith("["))
			jsonArray = new JSONArray(json);
		else
			this.jsonObject = new JSONObject(json);
	}

	public static JsonWrapper tryParse(String json) {
		try {
			return new JsonWrapper(json);
		} catch (Exception e) {
			return null;
		}
	}

	public JsonWrapper getArray(String key) {
		if (!jsonObject.has(key))
			return null;
		try {
			return new JsonWrapper(jsonObject.getJSONArray(key));
		} catch (Exception e) {
			return null;
		}
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		if (!jsonObject.has(key))
			return defaultValue;
		try {
			return jsonObject.getBoolean(key);
		} catch (Exception e) {
			try {
				// A non-boolean value is retried as an int: 1 gives true, any other number false,
				// and anything else the default.
				return jsonObject.getInt(key) == 1 ? true : false;
			} catch (JSONException e1) {
				return defaultValue;
			}
		}
	}

	public Date getDate(String key) {
		if (!jsonObject.has(key))
			return null;
		try {
			String str = jsonObject.getString(key);
			return DateTimeUtils.parseDate(str);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public Double getDouble(String key) {
		if (!jsonObject.has(key))
			return null;
		try {
			return jsonObject.getDouble(key);
		} catch (JSONException e) {
			return null;
		}
	}

	public Integer getInteger(String key) {
		if (!jsonObject.has(key))
			return null;
		try {
			return jsonObject.getInt(key);
		} catch (JSONException e) {
			return null;
		}
	}

	public JsonWrapper getObject(int i) {
		try {
			return new JsonWrapper(jsonArray.getJSONObject(i));
		} catch (Exception e) {
			return null;
		}
	}

	public Iterator keys() {
		return jsonObject == null ? null : jsonObject.keys();
	}

	public JsonWrapper getObject(String key) {
		if (!jsonObject.has(key))
			return null;
		try {
			String json = jsonObject.getJSONObject(key).toString();
			return new JsonWrapper("" + json);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getString(String key) {
		if (!jsonObject.has(key))
			return null;
		try {
			String value = jsonObject.getString(key);
			// The literal text null and the empty string both read as a missing value.
			if (value.equals("null") || value.isEmpty())
				return null;
			return value;
		} catch (JSONException e) {
			return null;
		}
	}

	public Object getValue(String key) {
		if (!jsonObject.has(key))
			return null;
		try {
			return jsonObject.get(key);
		} catch (Exception e) {
			return null;
		}
	}

	public boolean has(String key) {
		return jsonObject != null && jsonObject.has(key);
	}

	public boolean isMissingOrNull(String key) {
		// Also true when the value is the text null, empty, or not readable by getString.
		return jsonObject == null || !jsonObject.has(key) || TextHelper.isNullOrEmpty(getString(key));
	}

	public int length() {
		return jsonArray.length();
	}

	@Override
	public String toString() {
		return json;
	}
}
