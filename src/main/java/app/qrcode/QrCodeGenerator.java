package app.qrcode;

import java.util.Date;

import app.security.CodeGenerator;

/**
 * Numeric content for the resident's QR code (condominium setting CONVITES.QRCODE_NUMERICO): the
 * code type, the two-digit sequence, the resident's code and then digits from CodeGenerator over
 * the key, the condominium code and the suffix.
 */
public class QrCodeGenerator {
	private final String condominioCodigo;
	private final String codigo;
	private final String key;

	public QrCodeGenerator(String condominioCodigo, String codigo, String key) {
		this.condominioCodigo = condominioCodigo;
		this.codigo = codigo;
		this.key = key;
	}

	/**
	 * length characters (more only when the resident's code leaves fewer than six digits for the
	 * generated part). sequence runs from 1 to 99.
	 */
	public String generate(int type, Date date, String suffix, int sequence, int length) {
		String prefix = type + String.format("%02d", sequence) + (codigo == null ? "" : codigo);
		String seed = key + (condominioCodigo == null ? "" : condominioCodigo) + (suffix == null ? "" : suffix);
		int digits = Math.max(6, length - prefix.length());
		return prefix + CodeGenerator.generateKeyedCode(seed, date, sequence, digits);
	}
}
