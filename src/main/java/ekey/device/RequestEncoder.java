package ekey.device;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the command bytes sent to a device, the same over BLE and over TCP: a run of
 * tag-length-value records. Each record is the tag's one-byte code from BleProtocol.lookupCode,
 * one length byte (0 to 255), then the value as UTF-8 text. The records are AC (the action), SS
 * (the device's session sid, decimal), SI (the request's session id, decimal), then one per data
 * entry in the map's order. Entries whose tag has no code, or whose value is null, are left out.
 * Example: action "AB", session sid 1001, session id 0 and {SE=1234} give
 * 01 02 41 42, 04 04 31 30 30 31, 37 01 30, 09 04 31 32 33 34.
 */
public abstract class RequestEncoder {
    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * The session id of a request that has none of its own.
     */
    public static int getDefaultSessionId() {
        return 0;
    }

    /**
     * A new session id for a request, counting up from 1 in this process.
     */
    public static int nextId() {
        return lastId.incrementAndGet();
    }

    public static byte[] encode(KeyDevice device, String action, Map data, int sessionId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putRecord(out, "AC", action);
        putRecord(out, BleProtocol.TAG_SS, String.valueOf(device.getSessionSid()));
        putRecord(out, BleProtocol.TAG_SI, String.valueOf(sessionId));
        if (data != null) {
            for (Iterator i = data.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                putRecord(out, String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
        }
        return out.toByteArray();
    }

    /**
     * The body of a TCP 'A' frame, in the same layout as encode.
     */
    public static byte[] encodeCommand(KeyDevice device, String command, Map data, int sessionId) {
        return encode(device, command, data, sessionId);
    }

    /**
     * A value over 255 bytes doesn't fit the length byte and throws IllegalArgumentException.
     */
    private static void putRecord(ByteArrayOutputStream out, String tag, String value) {
        byte code = BleProtocol.lookupCode(tag);
        if (code == 0 || value == null)
            return;
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 255)
            throw new IllegalArgumentException("Valor longo demais para a tag " + tag + ": " + bytes.length + " bytes");
        out.write(code);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }
}
