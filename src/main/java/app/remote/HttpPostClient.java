/*
 * Sends one HTTP POST whose body is written as text, and reads the reply back as a string. A
 * client is built either from a URL, for which openConnection creates and configures the
 * connection, or from a ready HttpURLConnection; both end in the second constructor, which applies
 * timeouts and headers and then opens the request body stream. Callers write the body with write,
 * then call readResponse once; it closes the body, records the code and message, and either
 * returns the text of a 200 reply or throws. readStream is a static helper that reads a stream up
 * to a byte limit.
 */
package app.remote;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpPostClient {

    private HttpURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;
    private String charset;
    /**
     * Stays 0 until readResponse has read a status.
     */
    private int responseCode = 0;
    private String responseMessage;

    public HttpPostClient(String requestURL, String charset, Map<String, String> headerParams) throws IOException {
        this(openConnection(requestURL), charset, headerParams);
    }

    /**
     * Configures a POST connection without connecting; the second constructor sets the same
     * options again, so both constructors end up alike.
     */
    private static HttpURLConnection openConnection(String requestURL) throws IOException {
        URL server = new URL(requestURL);

        HttpURLConnection connection = (HttpURLConnection) server.openConnection();
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        return connection;
    }

    public HttpPostClient(HttpURLConnection aURLCon, String charset, Map<String, String> headerParams) throws IOException {
        this.connection = aURLCon;
        this.charset = charset;

        // Timeouts in milliseconds
        connection.setConnectTimeout(5 * 60 * 1000);
        connection.setUseCaches(false);
        // Like the connect timeout above, 5 * 60 * 1000 = 300000 ms, which is five minutes.
        connection.setReadTimeout(5 * 60 * 1000);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("User-Agent", "L2S User Agent - B 1.0.0");

        // Extra headers are set after the defaults, so an entry with the same name replaces
        // User-Agent or Connection; null means no extra headers.
        if (headerParams != null) {
            for (Map.Entry<String, String> e : headerParams.entrySet())
                connection.setRequestProperty(e.getKey(), e.getValue());
        }

        // This must come after every request property, because getOutputStream connects and
        // HttpURLConnection rejects property changes once connected. Body text is encoded in
        // charset.
        outputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * Reads in 1024-char chunks until read reports nothing more, then closes the reader, which
     * closes the stream too.
     */
    private static String readText(InputStream aInputStream, String charset) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(aInputStream));
        StringBuffer result = new StringBuffer();
        char[] buf = new char[1024];
        int read;
        while ((read = reader.read(buf, 0, buf.length)) > 0) {
            result.append(buf, 0, read);
        }
        reader.close();
        return result.toString();
    }

    /**
     * Null input gives null, and a negative limit reads the whole stream as text. Otherwise bytes
     * are read until the limit or the end of the stream, then decoded with charset; a limit of 0
     * gives an empty string. Example: a limit of 10000 asks for 8192 bytes, then for at most 1808.
     */
    public static final String readStream(InputStream input, String charset, int maxResultSizeBytes) throws IOException {
        if (input == null)
            return null;
        if (maxResultSizeBytes < 0)
            return readText(input, charset);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read = 0;
        while (read < maxResultSizeBytes) {
            // Math.min keeps the last request from passing the limit. A read of 0 bytes just loops
            // again.
            int next = input.read(buf, 0, Math.min(maxResultSizeBytes - read, buf.length));
            if (next > 0) {
                output.write(buf, 0, next);
                read += next;
            } else if (next < 0) {
                // End of stream before the expected size
                break;
            }
        }
        return new String(output.toByteArray(), charset);
    }

    /**
     * Writes raw text to the request body
     *
     * @param value text to write
     */
    public void write(String value) {
        // Must be called before readResponse, which closes the writer; each flush pushes the text
        // to the connection stream at once.
        writer.append(value);
        writer.flush();
    }

    public String readResponse() throws IOException {
        StringBuffer sbResult = new StringBuffer();

        // Closing the writer ends the request body, and getResponseCode then sends the request and
        // reads the status.
        writer.close();
        responseCode = connection.getResponseCode();
        responseMessage = connection.getResponseMessage();

        InputStream inputstream;
        // Only exactly 200 counts as success, so other 2xx codes take the error path and throw.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            inputstream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));
            char[] buf = new char[1024];
            int read;
            while ((read = reader.read(buf, 0, buf.length)) > 0) {
                sbResult.append(buf, 0, read);
            }
            reader.close();
            connection.disconnect();
            return sbResult.toString();
        } else {
            inputstream = connection.getErrorStream();
            // There is no error stream below 400 or when the error has no body.
            if (inputstream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));
                char[] buf = new char[1024];
                int read;
                while ((read = reader.read(buf, 0, buf.length)) > 0) {
                    sbResult.append(buf, 0, read);
                }
                reader.close();
            }
            connection.disconnect();

            // The error body has been drained before disconnecting. The exception text holds only
            // the message and code, for example "Not Found: 404", and getResponseCode still
            // reports the code afterwards.
            throw new IOException(responseMessage + ": " + responseCode);
        }
    }


    public int getResponseCode() {
        return responseCode;
    }


    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Null leaves the current five-minute timeout in place.
     */
    public void setConnectTimeout(Integer connectTimeout) {
        if (connectTimeout != null)
            connection.setConnectTimeout(connectTimeout);
    }
}
