// Stand-in for the two servers the app talks to: Google's cloud messaging server (register, send
// and - in place of the push channel Play services keep open - receive, polled by the
// GoogleCloudMessaging stand-in) and the app's own pairing-key server (Cloudcast/Manage.jsp).
// JDK only, one file; run it with `java stubs/cloudstub/CloudServer.java [port]`.
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.Executors;

public class CloudServer {

	private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private final HttpServer server;
	private final ExecutorService executor;
	private final SecureRandom random = new SecureRandom();

	/** Registration ids handed out. */
	private final Set<String> knownIds = Collections.synchronizedSet(new HashSet<String>());
	/** Queued data objects (raw JSON text) per registration id. */
	private final Map<String, List<String>> queues = Collections.synchronizedMap(new HashMap<String, List<String>>());
	/** Pairing keys and the registration id each is held for. */
	private final Map<String, String> pairingKeys = Collections.synchronizedMap(new HashMap<String, String>());

	private CloudServer(HttpServer server, ExecutorService executor) {
		this.server = server;
		this.executor = executor;
	}

	/** Starts a server on 127.0.0.1 at the given port (0 = any free port). */
	public static CloudServer start(int port) throws IOException {
		HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		ExecutorService pool = Executors.newFixedThreadPool(4);
		final CloudServer cloud = new CloudServer(httpServer, pool);
		httpServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				cloud.handle(exchange);
			}
		});
		httpServer.setExecutor(pool);
		httpServer.start();
		return cloud;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		final CloudServer cloud = start(port);
		System.out.println("Cloud stand-in server running on " + cloud.url());
		System.out.println("Set GCM_URL    = " + cloud.url() + "/gcm/send");
		System.out.println("Set MANAGE_URL = " + cloud.url() + "/Cloudcast/Manage.jsp");
		Object forever = new Object();
		synchronized (forever) {
			while (true) {
				forever.wait();
			}
		}
	}

	// ---- request handling ----

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/gcm/register")) {
				readBody(exchange);
				respond(exchange, 200, "text/plain", newRegistrationId());
			} else if (path.endsWith("/gcm/send")) {
				handleSend(exchange);
			} else if (path.endsWith("/gcm/receive")) {
				handleReceive(exchange);
			} else if (path.endsWith("/Cloudcast/Manage.jsp")) {
				handleManage(exchange);
			} else {
				respond(exchange, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			try {
				respond(exchange, 500, "text/plain", "error");
			} catch (Exception ignored) {
				// the answer may already be under way
			}
		} finally {
			exchange.close();
		}
	}

	private String newRegistrationId() {
		synchronized (knownIds) {
			String id;
			do {
				StringBuilder sb = new StringBuilder("APA91");
				for (int i = 0; i < 40; i++) {
					sb.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
				}
				id = sb.toString();
			} while (knownIds.contains(id));
			knownIds.add(id);
			return id;
		}
	}

	/**
	 * Unlike GCM, which rejects a send without a valid Authorization key header, this stub never
	 * reads the headers.
	 */
	private void handleSend(HttpExchange exchange) throws IOException {
		String body = readBody(exchange);
		List<String> ids = new ArrayList<String>();
		String data = parseSendBody(body, ids);
		if (data == null) {
			respond(exchange, 400, "text/plain", "bad request");
			return;
		}
		int success = 0;
		int failure = 0;
		for (String id : ids) {
			if (knownIds.contains(id)) {
				synchronized (queues) {
					List<String> queue = queues.get(id);
					if (queue == null) {
						queue = new ArrayList<String>();
						queues.put(id, queue);
					}
					queue.add(data);
				}
				success++;
			} else {
				failure++;
			}
		}
		// GCM's answer also carries multicast_id, canonical_ids and a results entry for each id
		// with its error, such as InvalidRegistration; this stub answers only the success and
		// failure counts.
		respond(exchange, 200, "application/json", "{\"success\":" + success + ",\"failure\":" + failure + "}");
	}

	private void handleReceive(HttpExchange exchange) throws IOException {
		String regId = queryParams(exchange).get("regId");
		List<String> queue = null;
		if (regId != null) {
			queue = queues.remove(regId);
		}
		StringBuilder sb = new StringBuilder("[");
		if (queue != null) {
			for (int i = 0; i < queue.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(queue.get(i));
			}
		}
		sb.append(']');
		respond(exchange, 200, "application/json", sb.toString());
	}

	private void handleManage(HttpExchange exchange) throws IOException {
		Map<String, String> params = queryParams(exchange);
		String action = params.get("ccAct");
		String key = params.get("ccKey");
		String regId = params.get("ccReg");
		String answer = "invalid";
		if (key != null) {
			synchronized (pairingKeys) {
				String holder = pairingKeys.get(key);
				if ("storeKey".equals(action) && regId != null) {
					if (holder == null || holder.equals(regId)) {
						Iterator<Map.Entry<String, String>> it = pairingKeys.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, String> entry = it.next();
							if (regId.equals(entry.getValue()) && !key.equals(entry.getKey())) {
								it.remove();
							}
						}
						pairingKeys.put(key, regId);
						answer = "valid";
					}
				} else if ("deleteKey".equals(action)) {
					if (holder != null) {
						pairingKeys.remove(key);
						answer = holder;
					}
				}
			}
		}
		respond(exchange, 200, "text/plain", answer);
	}

	// ---- HTTP helpers ----

	private static String readBody(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void respond(HttpExchange exchange, int code, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	private static Map<String, String> queryParams(HttpExchange exchange) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query == null || query.length() == 0) {
			return params;
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return params;
	}

	// ---- reading the send body ----

	private static final Pattern IDS = Pattern.compile("\"registration_ids\"\\s*:\\s*\\[([^\\]]*)\\]");
	private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");
	private static final Pattern DATA = Pattern.compile("\"data\"\\s*:\\s*\\{");

	/**
	 * Reads Sender's {"registration_ids":[...],"data":{...}}: fills ids and returns the raw text of
	 * the data object (found by brace matching that skips quoted strings), or null when the body
	 * lacks either part.
	 */
	static String parseSendBody(String body, List<String> ids) {
		Matcher idList = IDS.matcher(body);
		Matcher data = DATA.matcher(body);
		if (!idList.find() || !data.find()) {
			return null;
		}
		Matcher id = QUOTED.matcher(idList.group(1));
		while (id.find()) {
			ids.add(id.group(1));
		}
		int begin = data.end() - 1;
		int depth = 0;
		boolean quoted = false;
		for (int i = begin; i < body.length(); i++) {
			char c = body.charAt(i);
			if (quoted) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					quoted = false;
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return body.substring(begin, i + 1);
			}
		}
		return null;
	}
}
