/*
 * Converts between JSON text and plain Java values in both directions. Parsing uses minimal-json:
 * parseToMap reads the top-level object, and populateMap and toJavaValue recurse so objects become
 * TreeMaps, arrays become ArrayLists and scalars become Long, Double, String or Boolean. Writing
 * is built by hand: toJsonEscaped branches on runtime type and recurses through the list, array
 * and map writers, with quote escaping every text value and map key.
 */
package app.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject.Member;
import com.eclipsesource.json.JsonValue;

public abstract class JsonFormatter {

	/** Parser JSON para java */
	private static final boolean populateMap(JsonValue e, Map map) {
		// Trata um objecto
		for (Member m : e.asObject()) {
			JsonValue value = m.getValue();
			// Each value is converted recursively before it is put, so a key repeated in the
			// source keeps its last value.
			map.put(m.getName(), toJavaValue(value));
		}
		return true;
	}

	/** JsonParser pra Java objects */
	private static final Object toJavaValue(JsonValue e) {
		// Tipos "simples"
		if (e.isNull())
			return null;
		// A whole number such as 42 fits asLong and becomes a Long; for 1.5 asLong throws, so the
		// catch returns the Double 1.5.
		if (e.isNumber()) {
			try {
				return e.asLong();
			} catch (Exception e2) {
				return e.asDouble();
			}
		}
		if (e.isString())
			return e.asString();

		// Objecto
		if (e.isObject()) {
			// Nested objects use a TreeMap, so their keys come out sorted when written back by
			// mapToJson.
			TreeMap map = new TreeMap();
			populateMap(e, map);
			return map;
		}

		// Array
		if (e.isArray()) {
			List list = new ArrayList();
			for (JsonValue element : e.asArray())
				list.add(toJavaValue(element));
			return list;
		}

		if (e.isBoolean()) {
			return e.asBoolean();
		}

		return null;
	}

	/**
	 * Returns true only when the text parses to an object; a top-level array or scalar returns
	 * false with the map untouched. On a parse error the map gets the raw text under _JSON and the
	 * message under ERROR.
	 */
	public static final boolean parseToMap(String json, Map map) {
		try {
			JsonValue e = Json.parse(json);
			if (e.isObject())
				return populateMap(e, map);
		} catch (Exception s) {
			map.put("_JSON", json);
			map.put("ERROR", s.getMessage());
			s.printStackTrace();
		}
		return false;

	}

	public static String toJson(Object json) {
		return toJsonEscaped(json, false);
	}

	public static String toJsonEscaped(Object json, boolean escapeUnicode) {
		if (json == null)
			return "null";
		// Object[] is tested before List and Map, and any other type falls through to a quoted
		// String.valueOf, so a Date becomes its toString text in quotes.
		if (json instanceof Integer)
			return String.valueOf(json);
		if (json instanceof Long)
			return String.valueOf(json);
		if (json instanceof Double)
			return String.valueOf(json);
		if (json instanceof BigDecimal)
			return String.valueOf(json);
		if (json instanceof Number)
			return String.valueOf(json);
		if (json instanceof Boolean)
			return ((Boolean) json) ? "true" : "false";
		if (json instanceof Object[])
			return arrayToJson(((Object[]) json), escapeUnicode);
		if (json instanceof List)
			return listToJson(((List) json), escapeUnicode);
		if (json instanceof Map)
			return mapToJson(((Map) json), escapeUnicode);

		return quote(String.valueOf(json), escapeUnicode);
	}

	private static final String quote(String json, boolean unicodeEscape) {
		// Backslashes are doubled first, because doing it later would also double the backslash
		// that each of the following escapes adds.
		String filtered = StringUtils.replaceAll(json, "\\", "\\\\");
		filtered = StringUtils.replaceAll(filtered, "\n", "\\n");
		filtered = StringUtils.replaceAll(filtered, "\r", "\\r");
		filtered = StringUtils.replaceAll(filtered, "\t", "\\t");
		filtered = StringUtils.replaceAll(filtered, "\f", "\\f");
		filtered = StringUtils.replaceAll(filtered, "\b", "\\b");
		filtered = StringUtils.replaceAll(filtered, "\"", "\\\"");
		StringBuilder bFilter;

		if (unicodeEscape) {
			bFilter = new StringBuilder();
			bFilter.append("\"");
			for (char c : filtered.toCharArray()) {
				// With escaping on, only 0x20 to 0x7f stay as they are; others become four
				// lowercase hex digits after a backslash-u, so é (0xe9) gives 00e9.
				if (c >= 0x20 && c <= 0x7f)
					bFilter.append(c);
				else {
					bFilter.append("\\u");
					bFilter.append(String.format("%04x", (int) c));
				}
			}
		} else {
			bFilter = new StringBuilder();
			bFilter.append("\"");
			bFilter.append(filtered);
		}

		bFilter.append("\"");
		return bFilter.toString();
	}

	protected static String listToJson(List list, boolean unicodeEscape) {
		StringBuilder b = new StringBuilder();
		b.append("[");
		// Objectos na lista
		for (Object item : list.toArray()) {
			// Null items are dropped, so 1, null, 2 is written as [1, 2]; the length check works
			// because only the bracket precedes the first item.
			if (item == null)
				continue;
			if (b.length() > 1)
				b.append(", ");
			b.append(toJsonEscaped(item, unicodeEscape));
		}
		b.append("]");
		return b.toString();
	}

	private static String mapToJson(Map map, boolean unicodeEscape) {
		StringBuilder b = new StringBuilder();
		b.append("{");
		// Unlike lists, null map values are kept and written as null. Keys are written as quoted
		// text, so an Integer key 1 becomes "1".
		for (Object key : map.keySet()) {
			if (b.length() > 1)
				b.append(", ");
			Object value = map.get(key);
			String jValue = toJsonEscaped(value, unicodeEscape);
			b.append(toJsonEscaped(String.valueOf(key), unicodeEscape));
			b.append(": ");
			b.append(jValue);
		}
		b.append("}");
		return b.toString();
	}

	private static String arrayToJson(Object[] list, boolean unicodeEscape) {
		StringBuilder b = new StringBuilder();
		b.append("[");
		// Objectos na lista
		for (Object item : list) {
			// Same null skipping and separator rule as listToJson, but items go through toJson.
			if (item == null)
				continue;
			if (b.length() > 1)
				b.append(", ");
			b.append(toJson(item));
		}
		b.append("]");
		return b.toString();
	}
}
