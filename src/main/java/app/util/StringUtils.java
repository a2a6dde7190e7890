/*
 * Small string helpers: blank checks, ASCII digit tests, literal replacement and digit extraction.
 */
package app.util;

/**
 * Métodos de processamento de String
 */
public abstract class StringUtils {
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * Substitui todas as ocorrências de 'replace' por 'with', sem usar regex.
	 */
	public final static String replaceAll(String s, String replace, String with) {
		int l = 0;
		int c = s.indexOf(replace, l);

		if (c == -1)
			return s;

		int nl = replace.length();
		int el = with.length();
		int increment = el - nl;

		StringBuilder b = new StringBuilder(s.length() + increment);
		// Matches are found left to right without overlap, so replacing aa with b in aaa gives ba.
		while (c != -1) {
			b.append(s.substring(l, c));
			b.append(with);
			l = c + nl;
			c = s.indexOf(replace, l);
		}

		return b.append(s.substring(l)).toString();
	}

	public static String extractDigits(String text) {
		// Blank input gives null; otherwise only ASCII digits are kept, so (21) 555-12 becomes
		// 2155512, and text without digits gives an empty string.
		if (isBlank(text))
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (isDigit(c))
				sb.append(c);
		}
		return sb.toString();
	}
}
