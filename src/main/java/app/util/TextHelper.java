/*
 * Text helpers for empty checks, joining a list with a separator and computing an MD5 hex digest.
 */
package app.util;

import android.text.Editable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public abstract class TextHelper {
	public static boolean isEmpty(Editable ed) {
		return ed == null || "".equals(ed.toString());
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || "".equals(value);
	}

	public static String join(List lista, String sep) {
		if (lista == null)
			return null;
		StringBuilder b = new StringBuilder();
		for (String item : (List<String>) lista) {
			if (b.length() != 0)
				b.append(sep);
			b.append(item);
		}
		return b.toString();
	}

	public static String md5(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] messageDigest = md.digest(input.getBytes());
			StringBuffer hexString = new StringBuffer();
			// OR-ing 0x100 forces three hex digits and substring(1, 3) keeps the last two, so byte
			// 0x0a becomes 0a rather than a.
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0x100 | (0xFF & messageDigest[i])).substring(1, 3));
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		// Reached only when MD5 is unavailable.
		return null;
	}
}
