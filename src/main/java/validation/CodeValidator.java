package validation;

/**
 * Tells a usable access code from the placeholders stored for invalid keys ("000000", "0ekey0").
 */
public abstract class CodeValidator {

	/** True for a code of digits only that is not all zeros. */
	public static boolean isValidCode(String code) {
		if (code == null || code.isEmpty())
			return false;
		boolean nonZero = false;
		for (int i = 0; i < code.length(); i++) {
			char c = code.charAt(i);
			if (c < '0' || c > '9')
				return false;
			nonZero |= c != '0';
		}
		return nonZero;
	}
}
