package replacement;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Stand-in for the voice platform's Xsi-Actions server at https://xsp.voice.example, which is not
 * part of this app: GET and PUT of
 * /Xsi-Actions/v2.0/user/USER@voice.example/services/SimultaneousRingPersonal, the user being a
 * BroadWorks user of the platform replacement's accounts (PlatformServer). Basic credentials must
 * name that user (USER@any domain) with its BroadWorks password (401 otherwise); an unknown user
 * or path gets 404. A PUT must carry a SimultaneousRingPersonal document in the Xsi namespace
 * (400 otherwise); it is kept and returned by the next GET. Before any PUT a user's document rings
 * the account's fixed number alongside (active), or has no locations when the account has none.
 */
public final class XsiServer {
	private static final String PREFIX = "/Xsi-Actions/v2.0/user/";
	private static final String SERVICE = "/services/SimultaneousRingPersonal";
	private static final String XSI = "http://schema.broadsoft.com/xsi";
	/** BroadWorks user to the document last PUT, as sent (its XML declaration names its encoding) */
	private static final Map<String, byte[]> documents = new HashMap<String, byte[]>();

	static void register() throws IOException {
		Servers.context(443, true, PREFIX, XsiServer::answer);
	}

	/** Drops every document PUT so far. */
	public static synchronized void reset() {
		documents.clear();
	}

	/** The document a GET would return for a BroadWorks user (ASCII text), or null for an unknown user. */
	public static synchronized String document(String bwUsername) {
		byte[] document = get(bwUsername);
		return document == null ? null : new String(document, StandardCharsets.ISO_8859_1);
	}

	private static synchronized byte[] get(String bwUsername) {
		Map<String, String> profile = PlatformServer.profileOfBwUser(bwUsername);
		if (profile == null) {
			return null;
		} else if (documents.containsKey(bwUsername)) {
			return documents.get(bwUsername);
		}
		String fixed = profile.get("fixedNumber");
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SimultaneousRingPersonal xmlns=\"" + XSI + "\">"
				+ "<active>" + !fixed.isEmpty() + "</active><incomingCalls>Do not Ring if on a Call</incomingCalls>"
				+ (fixed.isEmpty() ? "<simRingLocations xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"/>"
						: "<simRingLocations><simRingLocation><address>" + fixed + "</address>"
								+ "<answerConfirmationRequired>false</answerConfirmationRequired></simRingLocation></simRingLocations>")
				+ "</SimultaneousRingPersonal>").getBytes(StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String user = path.startsWith(PREFIX) && path.endsWith(SERVICE)
				? path.substring(PREFIX.length(), path.length() - SERVICE.length()) : "";
		String bwUsername = user.endsWith("@voice.example") ? user.substring(0, user.indexOf('@')) : "";
		byte[] body = new byte[0];
		int status;
		synchronized (XsiServer.class) {
			Map<String, String> profile = PlatformServer.profileOfBwUser(bwUsername);
			if (profile == null) {
				status = 404;
			} else if (!authorised(exchange.getRequestHeaders().getFirst("Authorization"), profile)) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"BroadWorks\"");
				status = 401;
			} else if (exchange.getRequestMethod().equals("GET")) {
				body = get(bwUsername);
				exchange.getResponseHeaders().set("Content-Type", "application/xml");
				status = 200;
			} else if (exchange.getRequestMethod().equals("PUT")) {
				byte[] sent = exchange.getRequestBody().readAllBytes();
				if (simRingDocument(sent)) {
					documents.put(bwUsername, sent);
					status = 200;
				} else {
					status = 400;
				}
			} else {
				status = 405;
			}
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	/** Basic USER@domain:password, USER and password being the account's BroadWorks ones. */
	private static boolean authorised(String header, Map<String, String> profile) {
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		String credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return false;
		}
		int colon = credentials.indexOf(':');
		int at = credentials.indexOf('@');
		return colon > 0 && at > 0 && at < colon && credentials.substring(0, at).equals(profile.get("bwUsername"))
				&& credentials.substring(colon + 1).equals(profile.get("bwPassword"));
	}

	private static boolean simRingDocument(byte[] sent) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(sent)).getDocumentElement();
			return root.getLocalName().equals("SimultaneousRingPersonal") && XSI.equals(root.getNamespaceURI())
					&& root.getElementsByTagNameNS(XSI, "active").getLength() == 1;
		} catch (Exception e) {
			return false;
		}
	}
}
