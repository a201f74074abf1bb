/*
 * Stand-in for the app's backend server, on loopback, working from a data folder:
 * GET serves its files; POST stores each form it is sent and answers from the data and what it stored.
 * Run alone: java stubs/backend/Backend.java stubs/data 8765
 */
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Backend {

	/** The forms posted to each path, in order. */
	public final Map<String, List<Map<String, String>>> posted = new ConcurrentHashMap<>();
	private final HttpServer server;

	public Backend(File data, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = null;
			if ("POST".equals(exchange.getRequestMethod())) {
				Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				List<Map<String, String>> forms = posted.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>());
				forms.add(form);
				body = answer(new File(data, path), form, forms.size()).getBytes(StandardCharsets.UTF_8);
			} else if (new File(data, path).isFile()) {
				body = Files.readAllBytes(new File(data, path).toPath());
			}
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".png") ? "image/png" : "application/json; charset=utf-8");
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The answer to the n-th form posted to the path file. */
	private static String answer(File file, Map<String, String> form, int n) throws IOException {
		switch (file.getName()) {
			case "login":
				Properties users = new Properties();
				try (Reader reader = new FileReader(new File(file.getParentFile(), "users.properties"))) {
					users.load(reader);
				}
				String username = String.valueOf(form.get("username"));
				boolean success = form.get("password") != null && form.get("password").equals(users.getProperty(username));
				return "{\"success\": " + success + ", \"user_profile\": " + (success ? "{\"username\": " + quote(username) + "}" : "{}") + "}";
			case "facebook":
				return "{\"user_profile\": {\"id\": \"facebook" + n + "\", \"token\": " + quote(form.get("token")) + "}}";
			case "devices":
				return "{\"id\": \"" + n + "\"}";
			default:
				return "{\"success\": true}";
		}
	}

	private static String quote(String value) {
		return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> parse(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2) {
				form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	public static void main(String[] args) throws IOException {
		new Backend(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Backend stand-in on http://localhost:" + args[1] + "/ serving " + args[0]);
	}
}
