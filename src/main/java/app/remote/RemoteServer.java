/*
 * Sends form data, multipart uploads and a JSON post to the server and turns each outcome,
 * including network exceptions, into a RemoteResponse or a numeric result code. GET-style calls go
 * from getSync through getWithRetry into requestWithRetry, which builds a fresh MultipartRequest
 * for each attempt, because an instance is single-use after execute. The async variant runs that
 * same synchronous path on an AsyncTask. The only state kept between calls lives outside this
 * class: ETagCache, keyed by URL, and the server URL stored in SharedPreferences.
 */
package app.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

import app.cache.ETagCache;
import app.util.FileUtils;

/**
 * Static helpers that report failures as RemoteResponse status 599 instead of throwing, except for
 * 429.
 */
public abstract class RemoteServer {
    /**
     * Retries once on SSLException, within the remaining timeout. Any failure that is not SSL or
     * 429 becomes 599. A null data map also ends as 599 via the generic catch.
     */
    private static RemoteResponse requestWithRetry(String url, Map data, Integer timeout, boolean okToRetryWhenSsl, boolean checkEtag) throws TooManyRequestsException {
        // Taken before the request is built, so the elapsed time used for the SSL retry covers the
        // whole failed attempt, connection setup included.
        long started = System.currentTimeMillis();
        try {
            MultipartRequest req = new MultipartRequest(url, "UTF-8");
            req.setTimeout(timeout);
            // Sending the cached ETag lets the server answer 304.
            if (checkEtag && ETagCache.has(url)) {
                req.addHeader("If-None-Match", ETagCache.get(url));
            }
            // Keys and values are cast to String, so a non-String entry throws ClassCastException,
            // which the generic catch turns into 599. Null values are skipped and add no part.
            Set keys = data.keySet();
            for (Object key : keys) {
                String skey = (String) key;
                String val = (String) data.get(key);
                if (val != null) {
                    req.addFormField(skey, val);
                }
            }

            // Returns null for empty bodies, 304 and redirects, and throws
            // TooManyRequestsException on 429, which the catch below passes on unchanged.
            String rawResponse = req.execute();
            int statusCode = req.getStatusCode();

            RemoteResponse rr = new RemoteResponse(statusCode, rawResponse);
            rr.setUrl(url);
            // Only non-2xx statuses are logged. The response is still returned normally, so
            // callers must check isSuccess themselves.
            if (statusCode < 200 || statusCode > 299) {
                Log.d("RemoteServer", String.format("URL: %d - %s - %s", statusCode, req.getResponseMessage(), url));
            }
            if (checkEtag) {
                // getHeaders holds the map from getHeaderFields, whose values are lists, so only
                // the first value is used.
                if (req.getHeaders().containsKey("ETag")) {
                    List<String> values = (List<String>) req.getHeaders().get("ETag");
                    if (values != null && values.size() > 0) {
                        // A 304 keeps the cached ETag. The header is still copied into the
                        // response.
                        if (statusCode != 304) {
                            ETagCache.put(url, values.get(0));
                        }
                        rr.addHeader("ETag", values.get(0));
                    }
                }

                if (req.getHeaders().containsKey("X-Itens-Count")) {
                    List<String> values = (List<String>) req.getHeaders().get("X-Itens-Count");
                    if (values != null && values.size() > 0) {
                        rr.addHeader("X-Itens-Count", values.get(0));
                    }
                }
            }
            return rr;
        }
        catch (SSLException e) {
            if (okToRetryWhenSsl) {
                // The retry gets only the time left. For example, 180000 minus 2500 elapsed leaves
                // 177500. Under 1000 ms left gives 599 instead of a retry.
                if (timeout != null) {
                    long elapsed = System.currentTimeMillis() - started;
                    // The timeout parameter is overwritten, so the recursive call gets the reduced
                    // value. A null timeout skips this step and the retry keeps the default
                    // timeouts.
                    timeout = (int)(timeout - elapsed);
                    if (timeout < 1000) {
                        e.printStackTrace();
                        return new RemoteResponse(599, "Erro de comunicação (SSL+TO)");
                    }
                }
                // The same data map is reused, so the retry rebuilds the identical form body in a
                // new MultipartRequest.
                Log.i("RemoteServer", "Erro de SSL ignorado repetindo (" + url + ")...");
                // The retry disables further SSL retries and ETag handling, so it sends no
                // If-None-Match and never updates the cache.
                return requestWithRetry(url, data, timeout, false, false);
            }
            else {
                e.printStackTrace();
                return new RemoteResponse(599, "Erro de comunicação (SSL)");
            }
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
            return new RemoteResponse(599, "Falha de rede (DNS / UHE). Verifique as configurações da conexão com a Internet.");
        }
        catch (SocketTimeoutException e) {
            // No stack trace is printed for timeouts, unlike the SSL and DNS cases.
            return new RemoteResponse(599, "Erro de rede / Internet (STO)");
        }
        catch (TooManyRequestsException e) {
            // TooManyRequestsException extends IOException, so this catch must stay above catch
            // (Exception). Otherwise a 429 would be swallowed as 599 and getWithRetry could never
            // wait and retry.
            throw e;
        }
        catch (Exception e) {
            Log.e("RemoteServer", "Erro na comunicação de rede", e);
            e.printStackTrace();
            return new RemoteResponse(599, "Erro na comunicação de rede (" + e.getMessage() + ")");
        }
    }

    /**
     * Returns the existing size on 304, 1 on a saved 200, -1 if writing fails, -2 on 403, and -3
     * otherwise.
     */
    public static long downloadFile(String remoteUrl, String localFile, Map parmetros) {
        Log.v("RemoteServer", String.format("downloadFile: '%s', to: '%s'.", remoteUrl, localFile));
        // Both stay at their initial values when no local file exists, so no fsize or fhash fields
        // are sent.
        long cbExistente = 0;
        String md5Existente = "";

        File f = new File(localFile);
        if (f.exists()) {
            cbExistente = f.length();
            md5Existente = FileUtils.md5Hex(localFile);
        }
        try {
            MultipartRequest req = new MultipartRequest(remoteUrl, "UTF-8");
            // fsize and fhash are sent only for a non-empty local file, letting the server reply
            // 304.
            if (cbExistente > 0) {
                req.addFormField("fsize", String.valueOf(cbExistente));
                req.addFormField("fhash", md5Existente);
            }
            if (parmetros != null) {
                Set keys = parmetros.keySet();
                for (Object key : keys) {
                    String skey = (String) key;
                    // A null parameter value reaches addFormField, which writes no part for it.
                    req.addFormField(skey, (String) parmetros.get(skey));
                }
            }

            // The body is already copied into memory and the connection closed, so dados can be
            // read after this call returns.
            InputStream dados = req.executeForStream();
            if (req.getStatusCode() == 304) {
                // For example, an existing 2048-byte file answered with 304 returns 2048. An empty
                // existing file sends no hash, and a 304 then returns 0.
                return cbExistente;
            }
            else if (req.getStatusCode() == 200) {
                if (FileUtils.writeStream(dados, localFile)) {
                    return 1;
                }
                return -1;
            }
            else if (req.getStatusCode() == 403) {
                return -2;
            }
            else {
                // Other statuses, 404 or 500 for example, are only logged and then fall through to
                // the final -3.
                Log.i("RemoteServer", String.format("downloadFile: '%s', to: '%s'. Response status: %d - %s",
                        remoteUrl, localFile, req.getStatusCode(), req.getResponseMessage()));
            }
        }
        catch (SocketTimeoutException e) {
            Log.e("RemoteServer", String.format("downloadFile: '%s', to: '%s'. Socket Timeout: %s", remoteUrl, localFile, e.getMessage()));
            return -3;
        }
        catch (Exception e) {
            // Any other failure, including one while building the request, is logged and also ends
            // as -3.
            Log.e("RemoteServer", String.format("downloadFile: '%s', to: '%s'. Error: %s", remoteUrl, localFile, e.getMessage()), e);
        }
        return -3;
    }

    public static String getServerUrl(Context context) {
        SharedPreferences sp = context.getSharedPreferences("SERVIDOR", 0);
        // The preferences file SERVIDOR is opened in mode 0, which is private to the app. Only one
        // trailing slash is removed, so a value ending in "api/" becomes one ending in "api".
        String url = sp.getString("url", "https://server.example");
        // Always remove trailing slash.
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static void getAsync(final String url, final Map data, final FileCallback callback) {
        // Passes a null tag, so the callback receives null as its second argument.
        getAsyncWithCallback(url, data, callback, null);
    }

    /**
     * Runs getSync off the main thread. The callback receives the body on success or the error text
     * otherwise, plus tag unchanged. A null callback still runs the request.
     */
    public static void getAsyncWithCallback(final String url, final Map data, final FileCallback callback, final String tag) {
        AsyncTask<Map, Void, Boolean> task = new AsyncTask<Map, Void, Boolean>() {
            private RemoteResponse response;

            protected Boolean doInBackground(Map... ps) {
                // Tags this thread's socket traffic with the thread id for network statistics.
                TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());

                Map data = ps[0];

                // Runs on the background thread. The response is stored in a field so
                // onPostExecute, which runs on the main thread, can read its body.
                response = RemoteServer.getSync(url, data);
                return response.isSuccess();
            }

            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    // getSync always returns a response, since failures become 599, so result is
                    // never null here.
                    if (result)
                        callback.onFileReady(response.body, tag);
                    else
                        callback.onFileError(response.body, tag);
                }
            }
        };
        // data arrives in doInBackground as ps[0].
        task.execute(data);
    }

    /**
     * The specific IOException subclasses must stay above catch (IOException). An IOException
     * after a status was received keeps that status.
     */
    public static RemoteResponse postMultipart(String url, String json, Map anexos, Integer timeout) {
        // Declared outside the try so the IOException handler can still read the status received
        // before the failure.
        HttpPostClient req = null;
        try {
            final String charset = "UTF-8";
            req = new HttpPostClient(url, charset, anexos);
            req.setConnectTimeout(timeout);
            // The body is written before readResponse, which then supplies the status read by
            // getResponseCode.
            req.write(json);

            String rawResponse = req.readResponse();
            return new RemoteResponse(req.getResponseCode(), rawResponse);
        }
        catch (SSLException e) {
            Log.e("RemoteServer", "Erro na comunicação SSL: " + e.getMessage(), e);
            return new RemoteResponse(599, "Erro de rede (SSL).");
        }
        catch (UnknownHostException e) {
            return new RemoteResponse(599, "Erro de rede (Host desconhecido).");
        }
        catch (SocketTimeoutException e) {
            return new RemoteResponse(599, "Sem resposta do servidor (Timeout).");
        }
        catch (IOException e) {
            Log.e("RemoteServer", "Erro na comunicação de rede: " + e.getMessage(), e);
            // A positive code means the server answered before the failure, so that status is
            // returned instead of 599.
            if (req != null && req.getResponseCode() > 0) {
                return new RemoteResponse(req.getResponseCode(), "Erro de comunicação com o servidor: " + req.getResponseCode() + " - " + req.getResponseMessage());
            }
            else {
                return new RemoteResponse(599, "Falha na resposta do servidor.");
            }
        }
        catch (Exception e) {
            // Non-IO exceptions are logged here and fall through to the 599 below.
            Log.e("RemoteServer", "Erro de comunicação na rede: " + e.getMessage(), e);
        }
        return new RemoteResponse(599, "Sem resposta do servidor.");
    }

    public static RemoteResponse getSync(String url, Map data) {
        // 180000 ms is 3 minutes.
        return getWithRetry(url, data, 180000);
    }

    /**
     * Blocks the caller. On 429 with timeout above 60000, it sleeps 60 s and retries once with the
     * full timeout. Otherwise it returns status 429.
     */
    public static RemoteResponse getWithRetry(String url, Map data, Integer timeout) {
        try {
            // SSL retry enabled and ETag handling disabled, so no If-None-Match is sent and the
            // cache is never updated on this path.
            return requestWithRetry(url, data, timeout, true, false);
        }
        catch (TooManyRequestsException e) {
            // With getSync's 180000 the wait applies: the second attempt starts about 60 s later
            // with the full 180000 again, so one call can block well beyond three minutes.
            if (timeout > 60000) {
                try {
                    Thread.sleep(60000); // Sleep 60 secs
                    return requestWithRetry(url, data, timeout, true, false);
                }
                catch (InterruptedException | TooManyRequestsException e2) {

                    e2.printStackTrace();
                }
            }
            Log.e("RemoteServer", "429 - Too many requests", e);
            return new RemoteResponse(429, "Excesso de requisições");
        }
    }

    /**
     * Attachments may be a path String, a File or a byte[]. Other values are skipped. A 429 here
     * falls into the generic catch and becomes 599.
     */
    public static RemoteResponse postSync(String url, Map data, Map anexos, Integer timeout) {
        try {
            final String charset = "UTF-8";
            MultipartRequest req = new MultipartRequest(url, charset);
            // null keeps the default timeouts.
            if (timeout != null) {
                req.setTimeout(timeout);
            }
            // A null data map throws NullPointerException here, which the generic catch turns into
            // 599.
            Set keys = data.keySet();
            for (Object key : keys) {
                String skey = (String) key;
                String val = (String) data.get(key);
                if (val != null) {
                    req.addFormField(skey, val);
                }
            }
            if (anexos != null) {
                keys = anexos.keySet();
                for (Object key : keys) {
                    String skey = (String) key;
                    Object valor = anexos.get(skey);
                    if (valor instanceof String) {
                        // A path to a missing file throws FileNotFoundException inside
                        // addFileWithType, which falls to the generic catch and returns 599.
                        req.addFile(skey, new File((String)valor));
                    }
                    else if (valor instanceof File){
                        req.addFile(skey, (File) valor);
                    }
                    else if (valor instanceof byte[]) {
                        // The map key serves as part name and filename, and the content type is
                        // guessed from it.
                        req.addBytes(skey, (byte[]) valor);
                    }
                }
            }

            String rawResponse = req.execute();
            int statusCode = req.getStatusCode();

            // Unlike requestWithRetry, no URL or headers are copied into this response.
            return new RemoteResponse(statusCode, rawResponse);
        }
        catch (UnknownHostException e) {
            return new RemoteResponse(599, "ERRO: Host desconhecido.");
        }
        catch (SocketTimeoutException e) {
            return new RemoteResponse(599, "ERRO: TIMEOUT.");
        }
        catch (Exception e) {
            Log.e("RemoteServer", "postSync", e);
            return new RemoteResponse(599, "ERRO: " + e.getMessage());
        }
    }
}
