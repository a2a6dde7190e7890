package app.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * ETag of the last answer per URL, kept for the life of the process, so a request can send
 * If-None-Match and the server can answer 304.
 */
public abstract class ETagCache {
	private static final Map<String, String> etags = new HashMap<>();

	public static synchronized boolean has(String url) {
		return etags.containsKey(url);
	}

	public static synchronized String get(String url) {
		return etags.get(url);
	}

	public static synchronized void put(String url, String etag) {
		etags.put(url, etag);
	}
}
