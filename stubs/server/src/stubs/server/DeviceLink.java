/*
 * Part of the condominium server stand-in (stubs/server): hands a gate command on to the access
 * device stand-in over TCP, in the app's Wi-Fi frame (8-byte header 'A' 'I' <type> <len hi>
 * <len lo> 0x01 0x00 0x00, then the body). The command goes as an 'A' frame whose body is a
 * tag-length-value list (one byte tag code as in ekey.device.BleProtocol.lookupCode, one byte
 * length, UTF-8 value): AC = action, then each params[XX] entry under its tag. The reply body is
 * the device's "<1|0>|<code>|<message>" text.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DeviceLink {
    private static final Map<String, Integer> TAG_CODES = new LinkedHashMap<>();

    static {
        String[] tags = {"AC", "1", "SS", "4", "DS", "5", "DI", "6", "ad", "7", "SN", "8", "SE", "9",
                "PN", "10", "PA", "11", "AU", "15", "D1", "21", "T1", "31", "T2", "36", "SI", "55",
                "EI", "56", "CP", "110", "CM", "111", "CC", "112"};
        for (int i = 0; i < tags.length; i += 2) {
            TAG_CODES.put(tags[i], Integer.valueOf(tags[i + 1]));
        }
    }

    public final String host;
    public final int port;

    public DeviceLink(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static byte[] encode(String action, Map<String, String> params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putTag(out, "AC", action);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            putTag(out, entry.getKey(), entry.getValue());
        }
        return out.toByteArray();
    }

    private static void putTag(ByteArrayOutputStream out, String tag, String value) {
        Integer code = TAG_CODES.get(tag);
        if (code == null || value == null) {
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        int length = Math.min(bytes.length, 255);
        out.write(code);
        out.write(length);
        out.write(bytes, 0, length);
    }

    /** Sends one 'A' frame and returns the reply text. */
    public String send(byte[] body) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 2000);
            socket.setSoTimeout(7500);
            byte[] frame = new byte[8 + body.length];
            frame[0] = 0x41;
            frame[1] = 0x49;
            frame[2] = 'A';
            frame[3] = (byte) (body.length / 256);
            frame[4] = (byte) (body.length % 256);
            frame[5] = 0x01;
            System.arraycopy(body, 0, frame, 8, body.length);
            OutputStream out = socket.getOutputStream();
            out.write(frame);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[8];
            in.readFully(header);
            if (header[0] != 0x41 || header[1] != 0x49 || header[5] != 0x01) {
                throw new IOException("Cabeçalho inválido do dispositivo");
            }
            byte[] reply = new byte[(header[3] & 0xFF) * 256 + (header[4] & 0xFF)];
            in.readFully(reply);
            return new String(reply, StandardCharsets.UTF_8);
        }
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
