package app.util;

public abstract class HexUtils {

	/** Upper-case hex of the bytes, two digits each; "null" for null. */
	public static String toHex(byte[] bytes) {
		if (bytes == null)
			return "null";
		StringBuilder b = new StringBuilder(bytes.length * 2);
		for (byte value : bytes)
			b.append(String.format("%02X", value & 0xFF));
		return b.toString();
	}
}
