/*
 * Stand-in for the contact directory server, which can't be had here: a small working replacement
 * for what ContactGenerator calls, on the JDK's own HTTP server. It serves the contacts and accepts
 * the accounts in stubs/contacts.txt. Run it from the project's root: java stubs/ContactServer.java
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ContactServer {
	private static final int PORT = 8089;
	private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();
	private static final List<String[]> CONTACTS = new ArrayList<>();
	private static final Set<String> ACCOUNTS = new HashSet<>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/contacts.txt"))) {
			String[] fields = line.split("\\|", -1);
			if (fields[0].equals("account")) {
				ACCOUNTS.add(fields[1] + "|" + fields[2]);
			} else if (fields[0].equals("contact")) {
				CONTACTS.add(fields);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/j_spring_security_check", ContactServer::login);
		server.createContext("/contacts", ContactServer::contacts);
		server.start();
		System.out.println("Contact directory stand-in on http://localhost:" + PORT);
	}

	// Starts a session only for an account's form fields; answers 302 either way, as a form login does
	private static void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] field = pair.split("=", 2);
			form.put(field[0], URLDecoder.decode(field.length > 1 ? field[1] : "", StandardCharsets.UTF_8));
		}
		if (ACCOUNTS.contains(form.get("j_username") + "|" + form.get("j_password"))) {
			String session = UUID.randomUUID().toString();
			SESSIONS.add(session);
			exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
		}
		// A failed login is also redirected to /, unlike a Spring Security form login, whose
		// default sends a failed attempt to its failure URL with an error flag instead; here a
		// client can tell failure only by the missing SESSION cookie.
		exchange.getResponseHeaders().add("Location", "/");
		send(exchange, 302, "");
	}

	// /contacts, /contacts/email/{nickname} or /contacts/group/{dn}, for a started session only
	private static void contacts(HttpExchange exchange) throws IOException {
		String cookies = String.valueOf(exchange.getRequestHeaders().get("Cookie"));
		if (SESSIONS.stream().noneMatch(session -> cookies.contains("SESSION=" + session))) {
			send(exchange, 403, "");
			return;
		}
		String[] path = exchange.getRequestURI().getPath().split("/", 4);
		String kind = path.length == 2 ? "all" : path.length == 4 ? path[2] : "";
		List<String> found = new ArrayList<>();
		for (String[] contact : CONTACTS) {
			if (kind.equals("all") || kind.equals("email") && contact[2].startsWith(path[3] + "@")
					|| kind.equals("group") && Arrays.asList(contact[3].split(";")).contains(path[3])) {
				found.add(String.format("{\"name\":%s,\"email\":%s,\"groups\":[%s]}", quote(contact[1]),
						quote(contact[2]), Arrays.stream(contact[3].split(";")).filter(dn -> !dn.isEmpty())
								.map(ContactServer::quote).collect(Collectors.joining(","))));
			}
		}
		if (kind.equals("email") && !found.isEmpty()) {
			send(exchange, 200, found.get(0));
		} else if (kind.equals("all") || kind.equals("group")) {
			send(exchange, 200, "[" + String.join(",", found) + "]");
		} else {
			send(exchange, 404, "");
		}
	}

	private static String quote(String value) {
		return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
