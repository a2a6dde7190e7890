package wifi.p2p;

/*
    Cabeçalho do pacote (8 bytes):
    'A' 'I' TIPO TAMANHO(2 bytes) 0x01 0x00 0x00
 */
public abstract class PacketHeader {
    /**
     * Body length from bytes 3 and 4, high byte first: 0x01 0x2C gives 300. Returns -1 when the
     * marker or byte 5 differs.
     */
    public static int parseDataLength(byte[] header) {
        if (header[0] == 0x41 && header[1] == 0x49 && header[5] == 0x01) {
            return (header[3] & 0xFF)*256 + (header[4] & 0xFF);
        }
        return -1;
    }

    public static byte[] buildHeader(char type, byte[] data) {
        // Bodies over 65535 bytes do not fit the two length bytes.
        return new byte[] { 0x41, 0x49, (byte)type, (byte)(data.length / 256), (byte)(data.length % 256), 0x01, 0x00, 0x00 };
    }
}
