/*
 * Answers the Digest challenge of a 401 response. fromConnection reads the challenge from the
 * WWW-Authenticate header into a map, the builder methods add the credentials, and
 * buildAuthorizationHeader turns them into the Authorization value using MD5 hashes, HA1 from the
 * credentials and HA2 from the method and URI. Call canAuthenticate first; otherwise missing
 * values are concatenated as the text "null".
 */
package app.auth;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.HexUtils;

/**
 * HTTP Digest authentication (RFC 2617, MD5, qop "auth" or none) answering the challenge of a 401
 * response.
 */
public class DigestAuth {
	/**
	 * Value is either quoted (group 2) or bare up to a comma or whitespace (group 3):
	 * realm="home", qop=auth gives realm→home and qop→auth.
	 */
	private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

	private final Map<String, String> challenge = new HashMap<>();
	private String username;
	private String password;
	/**
	 * Counts headers built with qop on this object, sent as eight hex digits: the first is
	 * 00000001.
	 */
	private int nonceCount = 0;

	/** Reads the Digest challenge of the WWW-Authenticate header; none leaves it empty. */
	public static DigestAuth fromConnection(HttpURLConnection conn) {
		DigestAuth auth = new DigestAuth();
		String header = conn.getHeaderField("WWW-Authenticate");
		// The scheme is matched without regard to case; any other scheme, such as Basic, leaves
		// the map empty.
		if (header != null && header.regionMatches(true, 0, "Digest ", 0, 7)) {
			Matcher m = PARAM.matcher(header.substring(7));
			while (m.find())
				auth.challenge.put(m.group(1).toLowerCase(Locale.US), m.group(2) != null ? m.group(2) : m.group(3));
		}
		return auth;
	}

	public DigestAuth withUsername(String username) {
		this.username = username;
		return this;
	}

	public DigestAuth withPassword(String password) {
		this.password = password;
		return this;
	}

	/** True when a challenge with realm and nonce was read and both credentials are set. */
	public boolean canAuthenticate() {
		String algorithm = challenge.get("algorithm");
		// A challenge without algorithm counts as MD5.
		return username != null && password != null && challenge.containsKey("realm") && challenge.containsKey("nonce")
				&& (algorithm == null || "MD5".equalsIgnoreCase(algorithm));
	}

	public String buildAuthorizationHeader(String method, String uri) {
		String realm = challenge.get("realm");
		String nonce = challenge.get("nonce");
		String qop = challenge.get("qop");
		String ha1 = md5(username + ":" + realm + ":" + password);
		String ha2 = md5(method + ":" + uri);
		StringBuilder b = new StringBuilder("Digest username=\"").append(username)
				.append("\", realm=\"").append(realm)
				.append("\", nonce=\"").append(nonce)
				.append("\", uri=\"").append(uri).append('"');
		// A qop list such as "auth,auth-int" also takes this branch and answers with qop=auth.
		if (qop != null && qop.contains("auth")) {
			String nc = String.format(Locale.US, "%08x", ++nonceCount);
			String cnonce = UUID.randomUUID().toString().replace("-", "");
			b.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce)
					.append("\", response=\"").append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
		} else {
			// Without qop the response is MD5(HA1:nonce:HA2), with no nc or cnonce.
			b.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
		}
		if (challenge.containsKey("opaque"))
			b.append(", opaque=\"").append(challenge.get("opaque")).append('"');
		return b.toString();
	}

	private static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return HexUtils.toHex(md.digest(text.getBytes("UTF-8"))).toLowerCase(Locale.US);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
