package activation;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.model.Condomino;

/**
 * Offline activation codes: a QR with one account, readable only with its activation protocol
 * and PIN. The text is "CONDOMINO-ATIVACAO|protocol|payload type|data", where data is Base64 of a
 * 12-byte IV followed by the AES-GCM encryption of the payload under a key derived from the PIN
 * (PBKDF2, salted with the protocol). The payload is what Condomino.applyPayload reads, e.g. type
 * "P" with "cc=1234&ac=567890&au=...&an=...&tn=...&ui=...&agk=...".
 */
public final class ActivationCodes {
    private static final String PREFIX = "CONDOMINO-ATIVACAO";
    private static final String SEPARATOR = "|";

    private ActivationCodes() {
    }

    private static String[] split(String code) {
        if (code == null) {
            return null;
        }
        String[] parts = code.split("\\" + SEPARATOR, -1);
        if (parts.length != 4 || !PREFIX.equals(parts[0]) || !parts[1].matches("\\d{4}-\\w+") || parts[3].isEmpty()) {
            return null;
        }
        return parts;
    }

    private static SecretKey key(String protocol, String pin) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), protocol.getBytes(StandardCharsets.UTF_8), 10000, 128);
        byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeySpec(raw, "AES");
    }

    public static boolean isValidCode(String code) {
        return split(code) != null;
    }

    /** The protocol the code belongs to, or null when the text is not an activation code. */
    public static String extractProtocol(String code) {
        String[] parts = split(code);
        return parts == null ? null : parts[1];
    }

    /**
     * The account in the code, or null when the code is not for this protocol or the PIN does not
     * open it. The generation keys are applied only when applyKeys is set.
     */
    public static Condomino parse(String code, String protocol, String pin, boolean applyKeys) {
        String[] parts = split(code);
        if (parts == null || pin == null || !parts[1].equals(protocol)) {
            return null;
        }
        try {
            byte[] data = Base64.decode(parts[3], Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(protocol, pin), new GCMParameterSpec(128, data, 0, 12));
            String payload = new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
            Condomino condomino = new Condomino(null);
            condomino.applyPayload(payload, parts[2], applyKeys);
            return condomino;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Writes an activation code for the payload; the inverse of parse. */
    public static String build(String payload, String payloadType, String protocol, String pin) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(protocol, pin), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
        return PREFIX + SEPARATOR + protocol + SEPARATOR + payloadType + SEPARATOR + Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
