/*
 * Builds a multipart/form-data body in memory and sends it over HttpURLConnection, returning the
 * reply as text or as an in-memory stream. Part headers go through a PrintWriter that wraps the
 * shared byte buffer, while file and byte contents are written straight into that buffer, so each
 * part flushes the writer before its raw bytes to keep them in order. Headers from addHeader are
 * applied whenever a connection is opened. execute or executeForStream writes the closing boundary
 * and closes the writer, so every part must be added first and each instance sends once; status,
 * headers and message are kept for the getters.
 */
package app.remote;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.auth.DigestAuth;

public class MultipartRequest {
    /**
     * Set once from the current time in the constructor; it opens every part and, with a trailing
     * "--", closes the body.
     */
    private final String boundary;
    /**
     * Holds the whole encoded body; text from the writer and raw bytes from the add methods land
     * here in call order.
     */
    private ByteArrayOutputStream buffer;
    private PrintWriter writer;
    private final URL url;
    /**
     * Null until a send fills it from the reply's header fields.
     */
    private Map headers;
    /**
     * Holds the request headers given to addHeader, not form fields; as a TreeMap it applies them
     * in key order.
     */
    private Map formData = new TreeMap();
    private int statusCode = 0;
    private String charset;
    private String method = "POST";
    private String responseMessage;
    private String username;
    private String password;
    private String userAgent = "L2S User Agent 2.0/com.example.app";
    /**
     * Null keeps the default timeouts in openConnection; otherwise it is the read timeout in
     * milliseconds.
     */
    private Integer timeout;


    public MultipartRequest(String requestURL, String charset) throws MalformedURLException {
        this(new URL(requestURL), charset);
    }

    /**
     * Only does something when a username is set: asking for the response code sends the first
     * request, and on 401 the digest challenge from that reply is used to open a fresh connection
     * carrying an Authorization header built from the method and the path joined to the query with
     * "?". Otherwise, or if the challenge cannot be answered, the original connection is returned.
     */
    private HttpURLConnection handleAuth(HttpURLConnection conn) throws IOException {
        if (username == null) {
            return conn;
        }

        if (conn.getResponseCode() == 401) {
            DigestAuth auth = DigestAuth.fromConnection(conn);
            auth.withUsername(username).withPassword(password);
            if (auth.canAuthenticate()) {
                HttpURLConnection auConn = openConnection(url);
                String uri = conn.getURL().getPath() + "?" + conn.getURL().getQuery();
                auConn.setRequestProperty("Authorization", auth.buildAuthorizationHeader(conn.getRequestMethod(), uri));
                auConn.setRequestMethod(conn.getRequestMethod());
                return auConn;
            }
        }
        return conn;
    }

    /**
     * Copies the whole stream into memory so the caller can read it after the connection is
     * closed; null in gives null out.
     */
    private InputStream toBufferedStream(InputStream orig, int contentLength) throws IOException {
        if (orig == null) return null;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // A negative length means the length is unknown, so reading goes on until read returns
        // zero or less.
        if (contentLength < 0) {
            int nRead;
            int bufferSize = 4096;
            byte[] data = new byte[bufferSize];

            while ((nRead = orig.read(data)) > 0) {
                buffer.write(data, 0, nRead);
            }
        } else {
            int bufferSize = 8192;
            byte[] data = new byte[bufferSize];
            int nTotRead = 0;
            int nRead;
            while (nTotRead < contentLength) {
                // Never asks for more than is still owed, e.g. for 10000 bytes it reads 8192, then
                // 1808.
                nRead = orig.read(data, 0, Math.min(contentLength - nTotRead, bufferSize));
                if (nRead > 0) {
                    buffer.write(data, 0, nRead);
                    nTotRead += nRead;
                } else if (nRead < 0) {
                    // Stream ended before the announced length.
                    break;
                }
            }
        }

        byte[] bytes = buffer.toByteArray();
        buffer.close();
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Each call makes a new connection with the same method, timeouts, content type carrying the
     * boundary, and headers.
     */
    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        if (timeout == null) {
            connection.setConnectTimeout(10*1000);
            connection.setReadTimeout(5*60*1000);
        }
        else {
            // The connect timeout is a quarter of the timeout, clamped to 1000..1500 ms: 8000
            // gives 2000, then 1500; 2000 gives 500, then 1000.
            connection.setConnectTimeout(Math.min(1500, Math.max(1000, timeout / 4)));

            connection.setReadTimeout(timeout);
        }
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent", userAgent);

        // Applied after the defaults, so a header added with the same name, such as User-Agent,
        // replaces the default value.
        for (Object key : formData.keySet()) {
            String sKey = (String) key;
            connection.setRequestProperty(sKey, (String) formData.get(sKey));
        }

        return connection;
    }

    public void addFile(String paramName, File uploadFile) throws IOException {
        addFileWithType(paramName, uploadFile, URLConnection.guessContentTypeFromName(uploadFile.getName()));
    }

    /**
     * The file's name becomes the part's filename; its content is copied 8192 bytes at a time.
     */
    public void addFileWithType(String paramName, File uploadFile, String contentTypeHeader) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"").append(paramName)
                .append("\"; filename=\"").append(fileName)
                .append("\"").append("\r\n");
        writer.append("Content-Type: ").append(contentTypeHeader).append("\r\n");
        writer.append("\r\n");
        // Without this flush the header text could still sit in the writer while the file bytes
        // reach the buffer first.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            this.buffer.write(buffer, 0, bytesRead);
        }

        inputStream.close();
        this.buffer.flush();

        // This CRLF stays in the writer until the next part's flush or the close in execute, which
        // still puts it before the next boundary.
        writer.append("\r\n");
    }

    public void addBytes(String paramName, byte[] sourceBytes) throws IOException {
        // The part name also serves as the filename, so the content type is guessed from it.
        addBytesWithType(paramName, sourceBytes, URLConnection.guessContentTypeFromName(paramName));
    }

    public void addBytesWithType(String paramName, byte[] sourceBytes, String contentTypeHeader) throws IOException {
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"").append(paramName)
                .append("\"; filename=\"").append(paramName).append("\";").append("\r\n");
        writer.append("Content-Type: ").append(contentTypeHeader).append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("Content-Length: ").append(String.valueOf(sourceBytes.length)).append("\r\n");
        writer.append("\r\n");
        writer.flush();

        buffer.write(sourceBytes);
        buffer.flush();

        writer.append("\r\n");
        writer.flush();
    }

    public void addFormField(String name, String value) {
        addFormFieldWithType(name, value, "text/plain; charset=" + charset);
    }

    /**
     * A null value adds no part at all.
     */
    public void addFormFieldWithType(String name, String value, String contentTypeHeader) {
        if (value == null)
            return;
        String contentLength = String.valueOf(value.length());
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append("\r\n");
        writer.append("Content-Type: ").append(contentTypeHeader).append("\r\n");
        writer.append("Content-Length: ").append(String.valueOf(contentLength)).append("\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();
    }

    public void addHeader(String key, String value) {
        formData.put(key, value);
    }

    /**
     * Sends the body and returns the reply text for 2xx and for 3xx replies that have a body;
     * redirects and 304 are only logged and yield null.
     */
    public String execute() throws IOException {
        String result = null;

        HttpURLConnection connection = openConnection(url);

        // Closing flushes everything into the buffer; later add calls cannot reach it.
        writer.append("--").append(boundary).append("--").append("\r\n");
        writer.close();

        // May return a different, authorized connection, so the body is written to whichever comes
        // back.
        connection = handleAuth(connection);

        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(buffer.toByteArray());

        statusCode = connection.getResponseCode();
        headers = connection.getHeaderFields();
        responseMessage = connection.getResponseMessage();

        if (this.statusCode >= 200 && this.statusCode <= 299) {
            if (connection.getContentLength() == 0) {
                String s = this.statusCode + " - Resposta vazia (ZERO).";
                Log.d("MultipartUtility", s);
            }
            else {
                result = HttpPostClient.readStream(connection.getInputStream(), "UTF-8", connection.getContentLength());
            }
        }
        else if (this.statusCode >= 300 && this.statusCode <= 399) {
            if (this.statusCode == 304) {
                String s = "304 - Not Modified - Resposta vazia.";
                Log.d("MultipartUtility", s);
            }
            else if (this.statusCode == 301 || this.statusCode == 302 || this.statusCode == 307 || this.statusCode == 308) {
                // The redirect is only logged with its first Location value; it is not followed
                // here.
                String location = headers.get("Location") != null ? ((List<String>)headers.get("Location")).get(0) : "**Não informado**";
                Log.i("MultipartUtility", this.statusCode + " - Redirect: " + location);
            }
            else if (connection.getContentLength() == 0) {
                String s = this.statusCode + " Resposta vazia.";
                Log.d("MultipartUtility", s);
            }
            else {
                result = HttpPostClient.readStream(connection.getInputStream(), "UTF-8", connection.getContentLength());
            }
        }
        else {
            Log.e("MultipartUtility", String.format("HTTP Error: %d, MSG: %s, URL: %s",
                    this.statusCode, responseMessage, url));
            // From 400 on, getInputStream throws, and an error with no body has no error stream.
            InputStream stream = (connection.getErrorStream() == null && this.statusCode < 400)
                                    ? connection.getInputStream()
                                    : connection.getErrorStream();
            // Only a positive length is read, so an unknown length (-1) leaves the result null.
            int scLen = connection.getContentLength();
            if (scLen > 0) {
                result = HttpPostClient.readStream(stream, "UTF-8", scLen);
            }
            if (stream != null)
                stream.close();
            connection.disconnect();
            // The connection is already closed when this is thrown, and the caller gets no body.
            if (this.statusCode == 429) {
                throw new TooManyRequestsException(responseMessage + ": " + this.statusCode);
            }
            return result;
        }

        // Closes the success stream before disconnecting, for replies below 400.
        connection.getInputStream().close();
        connection.disconnect();

        return result;
    }
    
    /**
     * Sends like execute but skips digest authentication and returns the reply body as an
     * in-memory stream.
     */
    public InputStream executeForStream() throws IOException {
        HttpURLConnection connection = openConnection(url);
        writer.append("--" + boundary + "--").append("\r\n");
        writer.close();

        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(buffer.toByteArray());

        statusCode = connection.getResponseCode();
        responseMessage = connection.getResponseMessage();
        headers = connection.getHeaderFields();

        // Only 200 reads the normal stream; every other status reads the error stream, which may
        // be null and then gives a null result.
        if (statusCode == 200) {
            InputStream result = toBufferedStream(connection.getInputStream(), connection.getContentLength());
            if (connection.getInputStream() != null) {
                connection.getInputStream().close();
            }
            connection.disconnect();
            return result;
        }
        else {
            InputStream result = toBufferedStream(connection.getErrorStream(), connection.getContentLength());
            if (connection.getErrorStream() != null) {
                connection.getErrorStream().close();
            }
            connection.disconnect();
            return result;
        }
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public Map getHeaders() {
        return this.headers;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /**
     * The charset encodes all part header text and form values; an unsupported one is rethrown
     * as-is even though the constructor declares no exception.
     */
    public MultipartRequest(URL url, String charset) {
        this.url = url;
        this.charset = charset;
        boundary = "===L2AI" + System.currentTimeMillis() + "AIL2PARTR===";

        buffer = new ByteArrayOutputStream();
        try {
            writer = new PrintWriter(new OutputStreamWriter(buffer, charset), true);
        }
        catch (UnsupportedEncodingException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
