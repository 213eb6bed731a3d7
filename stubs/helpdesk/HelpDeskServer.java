/*
 * Stand-in for the help-desk server that the SDK calls (http://api.helpdesk.example/api/...),
 * which can't be had here. It is not the real server: it serves only what the SDK calls, checks
 * each request's sign as the SDK builds it, and answers from a small data file (helpdesk.data).
 *
 * Start:  java stubs/helpdesk/HelpDeskServer.java PORT stubs/helpdesk.data
 * The SDK reaches it unchanged through the JVM's proxy setting:
 *         -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 */
package helpdesk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class HelpDeskServer {
	private static final String[] GAME_SIGN = {"game_id", "platform_id", "ditch_id"};
	private static final String[] ROLE_SIGN = {"game_id", "platform_id", "ditch_id", "role_id", "user_number"};
	/** The fields each path signs, in the SDK's order; the game's key ends each sign. */
	private static final Map<String, String[]> SIGNED = Map.of(
			"/api/get_qq_v2.0.php", GAME_SIGN,
			"/api/check_status_v2.0.php", GAME_SIGN,
			"/api/check_svip_v2.0.php", new String[]{"game_id", "platform_id", "server_id", "role_id", "user_number"},
			"/api/check_message_v2.0.php", ROLE_SIGN,
			"/api/index_v2.0.php", ROLE_SIGN,
			"/api/svip_v2.0.php", new String[]{"game_id", "platform_id", "ditch_id", "server_id", "role_id", "user_number"});

	/** game_id to {key, qq, type, switch}. */
	private final Map<String, String[]> games = new HashMap<>();
	/** game_id/server_id/role_id to {svip, unread}. */
	private final Map<String, String[]> roles = new HashMap<>();
	private final HttpServer server;

	public HelpDeskServer(int port, Path dataFile) throws IOException {
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("game")) {
				games.put(f[1], new String[]{f[2], f[3], f[4], f[5]});
			} else if (f[0].equals("role")) {
				roles.put(f[1] + "/" + f[2] + "/" + f[3], new String[]{f[4], f[5]});
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String[] signed = SIGNED.get(path);
		if (signed == null) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		boolean page = ex.getRequestMethod().equals("GET");
		Map<String, String> p = parse(page ? ex.getRequestURI().getRawQuery()
				: new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String[] game = games.get(p.get("game_id"));
		String error = game == null ? "unknown game" : sign(p, signed, game[0]).equals(p.get("sign")) ? null : "wrong sign";
		if (page) {
			if (error != null) {
				send(ex, 403, "text/plain", error);
			} else {
				send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>" + path.substring(5)
						+ "</h1><p>game " + escape(p.get("game_id")) + ", role " + escape(p.get("role_id")) + "</p></body></html>");
			}
			return;
		}
		if (error != null) {
			send(ex, 200, "application/json", "{\"code\":0,\"msg\":\"" + error + "\"}");
			return;
		}
		String[] role = roles.getOrDefault(p.get("game_id") + "/" + p.get("server_id") + "/" + p.get("role_id"), new String[]{"0", "0"});
		String data;
		if (path.contains("get_qq")) {
			data = "{\"qq\":\"" + game[1] + "\",\"type\":" + game[2] + "}";
		} else if (path.contains("check_status")) {
			data = "{\"status\":" + game[3] + "}";
		} else if (path.contains("check_svip")) {
			data = "{\"svip\":" + role[0] + "}";
		} else {
			data = "{\"amount\":" + role[1] + "}";
		}
		send(ex, 200, "application/json", "{\"code\":1,\"msg\":\"ok\",\"data\":" + data + "}");
	}

	private static String sign(Map<String, String> p, String[] fields, String key) {
		StringBuilder text = new StringBuilder();
		for (String field : fields) {
			text.append(p.getOrDefault(field, ""));
		}
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(text.append(key).toString().getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, md5));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> p = new HashMap<>();
		if (form == null || form.isEmpty()) {
			return p;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return p;
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		HelpDeskServer server = new HelpDeskServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("help-desk stand-in on 127.0.0.1:" + server.getPort());
	}
}
