package app.remote;

import java.util.LinkedHashMap;
import java.util.Map;

import app.util.JsonWrapper;

public class RemoteResponse {
    public int statusCode;
    public String body;
    private Map headers = new LinkedHashMap();
    private String url;

    public RemoteResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * Returns the body's "cause" value, or null when parsing or lookup fails for any reason.
     */
    public String getErrorCause() {
        try {
            return new JsonWrapper(body).getString("cause");
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Boolean isSuccess() {
        return (this.statusCode >= 200 && this.statusCode <= 299);
    }

    public void addHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
