/*
 * Makes text safe for XML through chained StringUtils.replaceAll calls.
 */
package app.util;

public abstract class XmlEscaper {

	/** Escapes the five XML special characters. */
	public static String escape(String text) {
		if (text == null)
			return null;
		// & goes first so the & of later entities is not escaped again: "<" gives "&lt;", not
		// "&amp;lt;".
		String escaped = StringUtils.replaceAll(text, "&", "&amp;");
		escaped = StringUtils.replaceAll(escaped, "<", "&lt;");
		escaped = StringUtils.replaceAll(escaped, ">", "&gt;");
		escaped = StringUtils.replaceAll(escaped, "\"", "&quot;");
		return StringUtils.replaceAll(escaped, "'", "&apos;");
	}
}
