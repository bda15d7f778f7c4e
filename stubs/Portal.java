/*
 * Stand-in for the portal that WebWasu's URLs name: a small HTTP server on port 80, reached
 * through -Djdk.net.hosts.file=stubs/hosts. It activates and authorises boxes against the
 * accounts in stubs/portal/accounts.txt, serves the binding page and binds TV ids, and serves
 * any other page from stubs/portal/.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Portal {
	static final File ROOT = new File("stubs/portal");
	private static final Pattern TV_ID = Pattern.compile("X-Tv-Id: ([^;)]*)");
	private static final SecureRandom random = new SecureRandom();

	private static HttpServer server;
	/** user key -> DES key */
	private static final Map<String, String> keys = new HashMap<>();
	/** user key -> the TV ids bound to it */
	private static final Map<String, Set<String>> bound = new HashMap<>();
	/** "tvId$userKey" -> the encrypt-token last issued */
	private static final Map<String, String> tokens = new HashMap<>();
	/** TV id -> the check code its binding page asked for */
	private static final Map<String, String> codes = new HashMap<>();

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		for (String line : Files.readAllLines(new File(ROOT, "accounts.txt").toPath())) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 2 || f[0].startsWith("#"))
				continue;
			keys.put(f[0], f[1]);
			bound.put(f[0], new HashSet<>(f.length > 2 ? Arrays.asList(f[2].split(",")) : List.of()));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", Portal::handle);
		server.start();
	}

	private static synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String path = ex.getRequestURI().getPath();
		String host = "http://" + ex.getRequestHeaders().getFirst("Host");
		Matcher m = TV_ID.matcher(String.valueOf(ex.getRequestHeaders().getFirst("User-Agent")));
		String tvId = m.find() ? m.group(1) : null;
		String userKey = ex.getRequestHeaders().getFirst("X-User-Key");
		if (path.equals("/internetTVService.do") && "active".equals(q.get("action")))
			reply(ex, 200, "text/xml", active(host, tvId, userKey));
		else if (path.equals("/internetTVService.do") && "auth".equals(q.get("action")))
			reply(ex, 200, "text/html", auth(tvId, userKey, q.get("token")));
		else if (path.equals("/boss-self/self/bind.jsp"))
			reply(ex, 200, "text/html", bind(q));
		else {
			File file = new File(ROOT, path);
			if (file.isFile() && !path.contains(".."))
				reply(ex, 200, "text/html", Files.readString(file.toPath()));
			else
				reply(ex, 404, "text/html", "<html><body>Not found: " + path + "</body></html>");
		}
	}

	/** code 0 with a fresh token for a bound box, 1 with the binding page for another, 2 for an unknown user */
	private static String active(String host, String tvId, String userKey) {
		String result;
		if (!keys.containsKey(userKey))
			result = "<result code=\"2\"/>";
		else if (!bound.get(userKey).contains(tvId))
			result = "<result code=\"1\"/><active register-url=\"" + host
					+ "/boss-self/self/bind.jsp?act=bind&amp;tvId=" + tvId + "&amp;userKey=" + userKey + "\"/>";
		else {
			String token = Long.toHexString(random.nextLong());
			tokens.put(tvId + "$" + userKey, token);
			result = "<result code=\"0\"/><active encrypt-token=\"" + token + "\"/>";
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + result + "</response>";
	}

	/** the token must decrypt, with the user's key, to tvId$userKey$ the token last issued */
	private static String auth(String tvId, String userKey, String token) {
		String issued = tokens.get(tvId + "$" + userKey);
		String plain = keys.containsKey(userKey) && token != null ? decrypt(token, keys.get(userKey)) : null;
		if (issued == null || !(tvId + "$" + userKey + "$" + issued).equals(plain))
			return "refused";
		return "<html><head><title>Authorised</title></head><body><p>The box " + tvId
				+ " is authorised for the user " + userKey + ".</p></body></html>";
	}

	/** act=bind asks for a fresh code; act=doBind binds the TV id when the code matches */
	private static String bind(Map<String, String> q) {
		String tvId = q.get("tvId"), userKey = q.get("userKey");
		if ("doBind".equals(q.get("act")) && bound.containsKey(userKey)
				&& codes.get(tvId) != null && codes.get(tvId).equals(q.get("check_code"))) {
			bound.get(userKey).add(tvId);
			codes.remove(tvId);
			return "<html><head><title>Bound</title></head><body><p>The box " + tvId + " is bound.</p></body></html>";
		}
		String code = String.format("%05d", random.nextInt(100000));
		codes.put(tvId, code);
		return "<html><head><title>Bind</title>"
				+ "<script type=\"text/javascript\" src=\"../js/softkeyborad.js\"></script>"
				+ "<script type=\"text/javascript\" src=\"../js/ipanelUtil.js\"></script></head><body>"
				+ "<form method=\"post\" action=\"bind.jsp\"><input type=\"hidden\" name=\"act\" value=\"doBind\">"
				+ "<input type=\"hidden\" name=\"tvId\" value=\"" + tvId + "\">"
				+ "<input type=\"hidden\" name=\"userKey\" value=\"" + userKey + "\">"
				+ "<p>Enter the code " + code + "</p><input type=\"text\" id=\"check_code\" name=\"check_code\">"
				+ "<input type=\"submit\" value=\"Bind\"></form></body></html>";
	}

	static String decrypt(String hex, String key) {
		StringBuilder k = new StringBuilder(key);
		while (k.length() % 8 != 0)
			k.append('0');
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
					.generateSecret(new DESKeySpec(k.toString().getBytes(StandardCharsets.UTF_8))));
			return new String(cipher.doFinal(java.util.HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
