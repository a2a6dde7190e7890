package app.security;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Access codes derived from an account's generation key (chave_geracao, or the panic key): the
 * HMAC-SHA256 of the day ("yyyyMMdd") and a counter, keyed by the generation key, read as a number
 * and written with the requested count of digits. The same key, day and counter always give the
 * same code, so whoever holds the key can check it.
 */
public abstract class CodeGenerator {

	/** length decimal digits for key, the day of date and counter. */
	public static String generateKeyedCode(String key, Date date, long counter, int length) {
		return encode(key, date, counter, length, 10);
	}

	/** The daily guest password: six digits for key, the day of date and counter. */
	public static String generateCode(String key, Date date, int counter) {
		return generateKeyedCode(key, date, counter, 6);
	}

	/**
	 * digits characters for key, the day of date and counter: decimal digits, or upper-case
	 * letters and digits when alphanumeric.
	 */
	public static String generateNumericCode(String key, Date date, int counter, int digits, boolean alphanumeric) {
		return encode(key, date, counter, digits, alphanumeric ? 36 : 10);
	}

	private static String encode(String key, Date date, long counter, int length, int radix) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
			byte[] hash = mac.doFinal((day + ":" + counter).getBytes(StandardCharsets.UTF_8));
			BigInteger value = new BigInteger(1, hash).mod(BigInteger.valueOf(radix).pow(length));
			StringBuilder code = new StringBuilder(value.toString(radix).toUpperCase(Locale.US));
			while (code.length() < length)
				code.insert(0, '0');
			return code.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Falha ao gerar o código", e);
		}
	}
}
