package app.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Rotating numeric access codes for QR images: the person's code followed by a time-based
 * challenge (HMAC-SHA1 over the current time period, truncated as in RFC 4226/6238) keyed by the
 * person's seed, so a reader that knows the seed can check it.
 */
public final class KeyGenerator {
    private KeyGenerator() {
    }

    /**
     * The challenge has the given number of digits and changes every periodMinutes minutes.
     */
    public static String generate(String seed, int personCode, int digits, int periodMinutes) {
        long period = System.currentTimeMillis() / (periodMinutes * 60000L);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(seed.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(period).array());
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            int challenge = binary % (int) Math.pow(10, digits);
            return String.format(Locale.US, "%d%0" + digits + "d", personCode, challenge);
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA1 indisponível", e);
        }
    }
}
