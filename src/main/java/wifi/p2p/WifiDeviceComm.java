/*
 * Talks to a device over one lazily opened TCP socket, using 8-byte framed packets that
 * PacketHeader builds and parses. exchange is the single synchronized request and reply path: it
 * connects if needed, writes a header and a body, then reads a reply header and a body of the
 * length that header declares. sendCommand and fetchDeviceInfo each run exchange on a new thread,
 * while fetchSids runs it on the caller's thread; all of them share the socket, the connected flag
 * and host and port. An exchange that throws closes the socket, so the next call reconnects.
 */
package wifi.p2p;

import android.content.Context;
import android.util.Log;

import ekey.device.CommandResponse;
import ekey.device.CommunicationInterface;
import ekey.device.KeyDevice;
import ekey.device.RequestEncoder;
import app.util.HexUtils;
import app.util.JsonWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/*
 *  Implementação de conexão com o Dispositivo
 */
public abstract class WifiDeviceComm extends CommunicationInterface {
    private Context context;
    /**
     * Opened on first use by openSocket and reused until closeSocket or setAddress drops it.
     */
    private Socket socket;
    private String host;
    private int port;
    /**
     * Set by ensureConnected once both streams opened and cleared by closeSocket; it does not
     * follow the peer closing its end.
     */
    private boolean connected;
    /**
     * Cleared only by the constructor when host is null and set again by setAddress; isConnected
     * reports it.
     */
    private boolean enabled = true;

    private CommandResponse responseListener;

    public WifiDeviceComm(Context context, KeyDevice.InterfaceType type, KeyDevice device, String host, int port, int portApp) {
        super(device, type);

        this.context = context;
        this.host = host;

        setPort(port);

        // setPort runs before this check, so even a disabled instance gets port 50001 when 0 is
        // passed.
        if (host == null) {
            enabled = false;
            setStatus(ConnectionStatus.NOT_FOUND);
            return;
        }
        // The background request calls getDevice(), so it is started only when a device was given.
        if (device != null) {
            fetchDeviceInfo(getDevice().getSid());
        }
    }

    private void closeSocket() {
        this.connected = false;
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception e) {
            }
            this.socket = null;
        }
    }

    private String getHost() {
        return this.host;
    }

    private InputStream getInputStream() throws IOException {
        return openSocket().getInputStream();
    }

    private OutputStream getOutputStream() throws IOException {
        return openSocket().getOutputStream();
    }

    private Socket openSocket() throws IOException {
        if (this.socket == null) {
            this.socket = createSocket(getHost(), this.port);
        }
        return this.socket;
    }

    /**
     * The 7500 ms timeout applies to reads: a reply that takes longer throws
     * SocketTimeoutException, which exchange handles by closing the socket and returning null.
     */
    public static Socket createSocket(String host, int port) throws IOException {
        Socket socket = new Socket(host, port);
        socket.setSoTimeout(7500);
        return socket;
    }

    /**
     * Reads the first four bytes big-endian, ByteBuffer's default, so {0,0,1,2} gives 258; fewer
     * than four bytes throws.
     */
    public static int bytesToInt(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return buffer.getInt();
    }

    /**
     * Opening either stream opens the socket through openSocket. A refused connection returns
     * false without logging. Other failures are logged, with message (2) for IOException and (3)
     * otherwise. In each failure the socket stays null, so the next call tries again.
     */
    private boolean ensureConnected() {
        if (getHost() == null) {
            return false;
        }
        if (connected) {
            return true;
        }

        String logMessage = "Falha ao conectar com o equipamento (3).";
        Exception error = null;
        try {
            getInputStream();
            getOutputStream();
            connected = true;
        } catch (ConnectException ce) {
            connected = false;
            return connected;
        } catch (IOException ioe) {
            error = ioe;
            logMessage = "Falha ao conectar com o equipamento (2).";
        } catch (Exception e) {
            error = e;
        }
        if (connected) {
            return true;
        }
        Log.v("WiFiEKDevAbsCommIntf", logMessage, error);
        connected = false;
        return connected;
    }

    /**
     * 0 selects the default port 50001, the same port resolveSids in WifiDirectService uses.
     */
    private void setPort(int port) {
        this.port = (port == 0 ? 50001 : port);
    }

    protected void setResponseListener(CommandResponse responseListener) {
        this.responseListener = responseListener;
    }

    /**
     * A changed host or port drops the old socket reference. connected stays set, but exchange
     * reopens the socket at the new address through getOutputStream.
     */
    public void setAddress(String host, int port) {
        if (!host.equals(this.host) || this.port != port) {
            this.socket = null;
        }
        this.enabled = true;
        this.host = host;
        setPort(port);
    }

    @Override
    public boolean isConnected() {
        return enabled && getHost() != null;
    }

    @Override
    public CommandResponse sendCommand(final String command, final Map data, final int seconds, long maxWait) {
        final CommunicationInterface.ConnectionStatus statusPrior = getStatus();
        if (host == null) {
            return null;
        }
        final byte[] pktParams = RequestEncoder.encodeCommand(getDevice(), command, data, seconds);
        setStatus(ConnectionStatus.BUSY);

        // Each call waits on its own worker's reply, so a worker of an earlier command that timed
        // out cannot answer this one.
        final AtomicReference<CommandResponse> reply = new AtomicReference<>();
        Thread thread = new Thread() {
            @Override
            public void run() {
                byte[] res = exchange('A', pktParams);
                if (res != null) {
                    CommandResponse commandResponse = CommandResponse.parse(new String(res));
                    reply.set(commandResponse);
                }
            }
        };

        try {
            thread.start();

            while (maxWait > 0) {
                Thread.sleep(500);
                maxWait -= 500;
                if (reply.get() != null) {
                    return reply.get();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            setStatus(statusPrior);
        }
        return null;
    }

    @Override
    public void prepare() {
        closeSocket();
    }

    /**
     * Sends the sid with type 'I' and applies the first entry of "dispositivos". Status becomes
     * AVALIABE once the device answered, even with an empty reply, but not when an exception is
     * thrown.
     */
    public void fetchDeviceInfo(final int sid) {
        (new Thread() {
            @Override
            public void run() {
                try {
                    // The sid is sent as four big-endian bytes, so 258 goes out as {0,0,1,2}.
                    ByteBuffer b = ByteBuffer.allocate(4);
                    b.putInt(sid);
                    byte[] sidParam = b.array();
                    byte[] res = exchange('I', sidParam);
                    if (res != null && res.length > 0) {
                        String devString = new String(res);

                        JsonWrapper full = new JsonWrapper(devString);
                        JsonWrapper devees = full.getArray("dispositivos");
                        JsonWrapper dev = devees.getObject(0);

                        // touch runs here when the update reports true, and again below whenever
                        // no exception was thrown.
                        if (getDevice().updateFromJson(full, dev)) {
                            getDevice().touch();
                        }
                    }
                    if (res != null)
                        setStatus(ConnectionStatus.AVALIABE);
                    getDevice().touch();
                } catch (Exception e) {
                    Log.w("WiFiEKDevAbsCommIntf", "Erro na resposta da comunicação via WiFI", e);
                }
            }

        }).start();
    }

    /**
     * Reads the reply as consecutive big-endian four-byte sids: the 8 bytes {0,0,0,5,0,0,1,2} give
     * {5, 258}. An empty reply gives an empty array, and so does a failed exchange.
     */
    protected int[] fetchSids() {
        int[] ret;

        byte[] empty = new byte[0];
        byte[] sids = exchange('S', empty);
        if (sids == null) {
            Log.d("WiFiEKDevAbsCommIntf", "Falha ao obter os SIDs");
            return new int[0];
        }

        ret = new int[sids.length / 4];
        int p = 0;
        int i = 0;
        while (p < sids.length) {
            int e = p + 4;

            byte[] sid = Arrays.copyOfRange(sids, p, e);
            ret[i] = bytesToInt(sid);

            p = e;
            i += 1;
        }
        return ret;
    }

    /**
     * Loops because one read may fill only part of the buffer. It stops early at end of stream and
     * then returns fewer bytes than requested.
     */
    private int readFully(byte[] buffer) throws IOException {
        int total = 0;
        int read;
        while (total < buffer.length && (read = getInputStream().read(buffer, total, buffer.length - total)) > 0) {
            total += read;
        }
        return total;
    }

    /* Responsavel por enviar o comando para o equipamento */
    protected synchronized byte[] exchange(char mtype, byte[] data) {
        String message;
        try {
            if (ensureConnected()) {
                Log.i("WiFiEKDevAbsCommIntf", "Enviando dados para: " + this.host + ":" + this.port);

                // The length is split into two bytes: a 300-byte body gives 1 and 44, which
                // parseDataLength turns back into 1*256+44 = 300.
                byte[] header = PacketHeader.buildHeader(mtype, data);
                Log.d("WiFiEKDevAbsCommIntf", "sendHeader: " + HexUtils.toHex(header) + " >> " + HexUtils.toHex(data));

                getOutputStream().write(header);
                getOutputStream().write(data);
                getOutputStream().flush();

                byte[] responseHeader = new byte[8];
                // Header and body are each read until complete or the stream ends.
                int rd = readFully(responseHeader);
                if (rd == 8) {
                    Log.d("WiFiEKDevAbsCommIntf", "responseHeader: " + HexUtils.toHex(responseHeader));

                    int size = PacketHeader.parseDataLength(responseHeader);
                    if (size < 0) {
                        return null;
                    } else {
                        // A zero length returns an empty array rather than null, so
                        // fetchDeviceInfo still marks the device available.
                        if (size == 0) {
                            return new byte[0];
                        }

                        byte[] body = new byte[size];
                        int read = readFully(body);
                        if (read == size) {
                            Log.d("WiFiEKDevAbsCommIntf", "responseData: " + HexUtils.toHex(body));
                            return body;
                        }
                        message = "Resposta Menor (" + read + " de " + size + "): " + HexUtils.toHex(body);
                    }
                } else {
                    message = "Pacote descartado: " + rd + " = " + HexUtils.toHex(responseHeader);
                }
            } else {
                message = "Conexão falhou: " + this.host + ":" + this.port;
            }
            // These paths return null but keep the socket open; only exceptions reach closeSocket
            // below.
            Log.w("WiFiEKDevAbsCommIntf", message);
            return null;
        } catch (SocketException ce) {
            //ignore
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WiFiEKDevAbsCommIntf", "Falha no envio do comando.", e);
        }
        // Reached only after an exception; closing also clears connected, so the next exchange
        // reconnects.
        closeSocket();
        return null;
    }
}
