package replacement;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the push registration server at https://nts.push-server.example:8080, which is not
 * part of this app: /nts/NotiProvider/ARegister and AUnregister, posted by GCMServerUtilities as a
 * form (token, email, password, applicationid). The email is the account's login id and the
 * password its plain password (DataManipulate.getPwd decrypts the stored one); both are checked
 * against the platform server's accounts (PlatformServer, from accounts.xml, with any password
 * change made since). It keeps one token per account. Answers are plain XML with the two elements
 * GCMServerUtilities reads: resultcode (0 done, 1 missing value, 2 wrong login id or password,
 * 3 unregistering a token the account does not have) and message.
 */
public final class PushServer {
	/** login id (lower case) to its registered token */
	private static final Map<String, String> tokens = new HashMap<String, String>();

	static void register() throws IOException {
		Servers.context(8080, true, "/nts/NotiProvider/ARegister", exchange -> answer(exchange, true));
		Servers.context(8080, true, "/nts/NotiProvider/AUnregister", exchange -> answer(exchange, false));
	}

	/** The token registered for a login id, or null. */
	public static synchronized String token(String loginID) {
		return tokens.get(loginID.toLowerCase());
	}

	/** Drops every registered token. */
	public static synchronized void reset() {
		tokens.clear();
	}

	private static void answer(HttpExchange exchange, boolean register) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String code, message;
		synchronized (PushServer.class) {
			String token = p.get("token"), email = p.get("email"), password = p.get("password");
			if (blank(token) || blank(email) || blank(password) || blank(p.get("applicationid"))) {
				code = "1";
				message = "token, email, password and applicationid are required";
			} else if (!password.equals(PlatformServer.password(email))) {
				code = "2";
				message = "Invalid email or password";
			} else if (register) {
				tokens.put(email.toLowerCase(), token);
				code = "0";
				message = "Registered";
			} else if (token.equals(tokens.get(email.toLowerCase()))) {
				tokens.remove(email.toLowerCase());
				code = "0";
				message = "Unregistered";
			} else {
				code = "3";
				message = "Token not registered for this account";
			}
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><resultcode>" + code
				+ "</resultcode><message>" + message + "</message></response>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static boolean blank(String s) {
		return s == null || s.isEmpty() || s.equals("null");
	}
}
