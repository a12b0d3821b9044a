package replacement;

import com.obmemex.mobile.ifmc.util.CryptoServices;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SIP carrier's server at https://sip.carrier.example/voip/, which is not part of
 * this app. It knows its subscribers by the SIM's IMSI (sent AES-encrypted with the app's master
 * key when "encrypted" is 1) and keeps the sessions it issues, the heartbeats and each SIM's call
 * forwarding.
 * - login.do (imsi, version, os): a known SIM gets resultcode 0, a new session_id and its SIP
 *   account; an unknown SIM resultcode 1, a request without version or os resultcode 2.
 * - heartbeat.do (session_id): "0" for a session, "1" for none.
 * - callforward.do (imsi, action activate|deactivate, session_id): fw_status A or I, forwarding to
 *   the SIM's SIP number; resultCode 8 without a session, 1 for an unreadable SIM, 3 for another
 *   action.
 * Answers are plain XML, one element per field of the app's LoginResponse / CallForwardResponse.
 */
public final class CarrierServer {
	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, Subscriber> subscribers = new ConcurrentHashMap<String, Subscriber>();
	/** session id to IMSI */
	private static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** session id to heartbeats received */
	private static final Map<String, Integer> heartbeats = new ConcurrentHashMap<String, Integer>();
	/** IMSI to "A" or "I" */
	private static final Map<String, String> forwarding = new ConcurrentHashMap<String, String>();

	private static final class Subscriber {
		final String sipNumber, password, domain, server, port;

		Subscriber(String sipNumber, String password, String domain, String server, String port) {
			this.sipNumber = sipNumber;
			this.password = password;
			this.domain = domain;
			this.server = server;
			this.port = port;
		}
	}

	static void register() throws IOException {
		subscribers.put("454001234567890", new Subscriber("s85230001111", "carrier-sip-1111", "voice.example",
				"sip.carrier.example", "5060"));
		subscribers.put("454001234567891", new Subscriber("s85230002222", "carrier-sip-2222", "voice.example",
				"sip.carrier.example", "5060"));
		Servers.context(443, true, "/voip/login.do", CarrierServer::login);
		Servers.context(443, true, "/voip/heartbeat.do", CarrierServer::heartbeat);
		Servers.context(443, true, "/voip/callforward.do", CarrierServer::callForward);
	}

	/** Heartbeats received for a session. */
	public static int heartbeats(String sessionId) {
		Integer n = heartbeats.get(sessionId);
		return n == null ? 0 : n;
	}

	private static void login(HttpExchange exchange) throws IOException {
		Map<String, String> p = form(exchange);
		String imsi = imsi(p);
		Subscriber s = imsi == null ? null : subscribers.get(imsi);
		StringBuilder xml = new StringBuilder("<login>");
		if (blank(p.get("version")) || blank(p.get("os"))) {
			field(xml, "resultcode", "2");
			field(xml, "message", "Version and OS are required");
		} else if (s == null) {
			field(xml, "resultcode", "1");
			field(xml, "message", "This SIM is not a subscriber of the service");
		} else {
			String session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			sessions.put(session, imsi);
			field(xml, "resultcode", "0");
			field(xml, "message", "");
			field(xml, "session_id", session);
			field(xml, "sip_number", s.sipNumber);
			field(xml, "pwd", s.password);
			field(xml, "sip_domain", s.domain);
			field(xml, "sip_server", s.server);
			field(xml, "sip_port", s.port);
			field(xml, "sip_server_ilbc", s.server);
			field(xml, "sip_port_ilbc", s.port);
			field(xml, "tunnel_host_1", s.server);
			field(xml, "tunnel_host_2", s.server);
			field(xml, "tunnel_port", "443");
			field(xml, "tunnel_enable", "false");
		}
		send(exchange, xml.append("</login>").toString());
	}

	private static void heartbeat(HttpExchange exchange) throws IOException {
		String session = form(exchange).get("session_id");
		if (blank(session)) {
			send(exchange, "1");
			return;
		}
		heartbeats.merge(session, 1, Integer::sum);
		send(exchange, "0");
	}

	private static void callForward(HttpExchange exchange) throws IOException {
		Map<String, String> p = form(exchange);
		String imsi = imsi(p);
		String action = p.get("action");
		StringBuilder xml = new StringBuilder("<callforward>");
		if (blank(p.get("session_id"))) {
			field(xml, "resultCode", "8");
			field(xml, "message", "Not logged in");
		} else if (imsi == null) {
			field(xml, "resultCode", "1");
			field(xml, "message", "This SIM is not a subscriber of the service");
		} else if (!"activate".equals(action) && !"deactivate".equals(action)) {
			field(xml, "resultCode", "3");
			field(xml, "message", "Unknown action " + action);
		} else {
			String status = "activate".equals(action) ? "A" : "I";
			forwarding.put(imsi, status);
			Subscriber s = subscribers.get(imsi);
			field(xml, "resultCode", "0");
			field(xml, "message", "");
			field(xml, "fw_status", status);
			field(xml, "fw_number", s != null ? s.sipNumber.replace("s", "") : "");
		}
		send(exchange, xml.append("</callforward>").toString());
	}

	/** The IMSI sent, decrypted when "encrypted" is 1; null when missing or unreadable. */
	private static String imsi(Map<String, String> p) {
		String imsi = p.get("imsi");
		if (blank(imsi)) {
			return null;
		}
		return "1".equals(p.get("encrypted")) ? CryptoServices.aesDecryptByMasterKey(imsi) : imsi;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	private static void field(StringBuilder xml, String name, String value) {
		xml.append('<').append(name).append('>')
				.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(name).append('>');
	}

	private static void send(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static boolean blank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
