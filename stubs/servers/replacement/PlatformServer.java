package replacement;

import com.obmemex.mobile.ifmc.util.CryptoServices;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the platform server at https://api.example:7002, which is not part of this app:
 * answers every action PlatformAPI posts to /ifmcServices_v2/ifmcServlet?action=... and to
 * /ifmcServices_v2/ForgetPassword. Accounts and their profiles come from accounts.xml beside this
 * file. It checks what it is sent (ids, password, device PIN, BroadWorks credentials, required
 * values) and keeps state: passwords, device PINs, active phone, biz category, feature group, the
 * services the mode menu switches, calls and the conference. Answers are plain XML: a root
 * element holding one element per field of the app's result model (resultCode, message, ...);
 * sipPwd and bwPassword go out encrypted with the app's master key.
 * Device PINs it issues are printed to stdout and readable through devicePin(). Refusals: 1001
 * missing or bad value, 1002 ids or BroadWorks credentials that do not match, 1003/1004
 * ForgetPassword authen/e-mail, 1008 password (or unknown device), 1016 device PIN, 1010 same
 * password, 1020 no such call or conference, 1040 not provisioned, 1099 unknown action.
 */
public final class PlatformServer {
	static final String ACCOUNTS = "stubs/servers/replacement/accounts.xml";
	/** What LoginActivity.callAPIForgetPassword encrypts into "authen". */
	private static final String FORGET_PASSWORD_AUTHEN = "YOUR_CLIENT_ID,YOUR_CLIENT_PASSWORD";
	private static final Random random = new SecureRandom();
	private static List<Account> accounts;
	private static int nextId;

	private static final class Account {
		String loginID, password, pid, uid, email, lastPin;
		final Map<String, String> profile = new LinkedHashMap<String, String>();
		/** device (the IMEI sent at login, "" when none) to the PIN issued for it */
		final Map<String, String> devicePins = new HashMap<String, String>();
		/** sca, simRingCriteria, CFA, CFB, CFNA, CFBCFNA, VM, clickToCall */
		final Map<String, String> services = new LinkedHashMap<String, String>();
		/** call id to "talking" or "held" */
		final Map<String, String> calls = new LinkedHashMap<String, String>();
		Set<String> conference;
		String conferenceState;
	}

	static void register() throws IOException {
		reset();
		Servers.context(7002, true, "/ifmcServices_v2/ifmcServlet", exchange -> answer(exchange, false));
		Servers.context(7002, true, "/ifmcServices_v2/ForgetPassword", exchange -> answer(exchange, true));
	}

	/** Reloads the accounts from accounts.xml, dropping every PIN, call and change made since. */
	public static synchronized void reset() {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(ACCOUNTS))
					.getDocumentElement();
			Map<String, String> defaults = fields((Element) root.getElementsByTagName("defaults").item(0));
			List<Account> loaded = new ArrayList<Account>();
			NodeList list = root.getElementsByTagName("account");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				Account a = new Account();
				a.loginID = e.getAttribute("loginID");
				a.password = e.getAttribute("password");
				a.pid = e.getAttribute("pid");
				a.uid = e.getAttribute("uid");
				a.email = e.getAttribute("email");
				a.profile.putAll(defaults);
				a.profile.putAll(fields(e));
				loaded.add(a);
			}
			accounts = loaded;
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + ACCOUNTS, e);
		}
	}

	/** The device PIN last issued for a login id, or null. */
	public static synchronized String devicePin(String loginID) {
		Account a = byLoginID(loginID);
		return a == null ? null : a.lastPin;
	}

	/** The current password of a login id, or null (for PushServer's check). */
	static synchronized String password(String loginID) {
		Account a = byLoginID(loginID);
		return a == null ? null : a.password;
	}

	/** Sets one profile field of an account (status, appVerAndroid, bizCategory...), as the platform's admin would; null leaves it out of the answers. */
	public static synchronized void setProfile(String loginID, String field, String value) {
		if (value == null) {
			byLoginID(loginID).profile.remove(field);
		} else {
			byLoginID(loginID).profile.put(field, value);
		}
	}

	/**
	 * A snapshot of an account: its profile fields, "password", the services set (sca,
	 * simRingCriteria, CFA, CFB, CFNA, CFBCFNA, VM, clickToCall as "source>destination"), each call
	 * as "call.ID" = talking/held, and "conferenceCalls" (call ids joined by ';') with
	 * "conferenceState".
	 */
	public static synchronized Map<String, String> state(String loginID) {
		Account a = byLoginID(loginID);
		Map<String, String> state = new LinkedHashMap<String, String>(a.profile);
		state.put("password", a.password);
		state.putAll(a.services);
		for (Map.Entry<String, String> call : a.calls.entrySet()) {
			state.put("call." + call.getKey(), call.getValue());
		}
		if (a.conference != null) {
			state.put("conferenceCalls", String.join(";", a.conference));
			state.put("conferenceState", a.conferenceState);
		}
		return state;
	}

	/** The profile fields of the account whose BroadWorks user is bwUsername (a copy), or null: for XsiServer. */
	static synchronized Map<String, String> profileOfBwUser(String bwUsername) {
		for (Account a : accounts) {
			if (!bwUsername.isEmpty() && a.profile.get("bwUsername").equals(bwUsername)) {
				return new LinkedHashMap<String, String>(a.profile);
			}
		}
		return null;
	}

	private static void answer(HttpExchange exchange, boolean forgetPassword) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		decode(exchange.getRequestURI().getRawQuery(), p);
		Map<String, String> out;
		synchronized (PlatformServer.class) {
			try {
				out = forgetPassword ? forgetPassword(p) : action(p.get("action"), p);
			} catch (RuntimeException e) {
				// answered, so a fault here shows at once rather than as the client's read timeout
				e.printStackTrace();
				out = result("1500", "Server error: " + e);
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ifmc>");
		for (Map.Entry<String, String> e : out.entrySet()) {
			String text = e.getValue() == null ? "" : e.getValue();
			text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			xml.append('<').append(e.getKey()).append('>').append(text).append("</").append(e.getKey()).append('>');
		}
		byte[] body = xml.append("</ifmc>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static Map<String, String> action(String action, Map<String, String> p) {
		if (!"commsave".equals(p.get("serviceName"))) {
			return result("1001", "serviceName must be commsave");
		}
		if ("reqLogin4".equals(action)) {
			return login(p);
		}
		Account a = null;
		for (Account each : accounts) {
			if (each.uid.equals(p.get("userID"))) {
				a = each;
			}
		}
		String pw = "updatePassword4".equals(action) ? p.get("oldPassword") : p.get("pw");
		if (a == null) {
			return result("1008", "Invalid Credentials: no such user");
		} else if (!a.pid.equals(p.get("profileID"))) {
			return result("1002", "profileID does not belong to userID");
		} else if (!a.password.equals(pw)) {
			return wrongPassword(a);
		} else if (!a.devicePins.containsValue(value(p, "devicePIN"))) {
			return result("1016", "Invalid devicePIN");
		}
		Map<String, String> r = result("0", "Success");
		switch (String.valueOf(action)) {
		case "retrvProfile5":
			if (!"manu".equals(p.get("type")) && !"auto".equals(p.get("type"))) {
				return result("1001", "type must be manu or auto");
			}
			r.putAll(a.profile);
			r.put("sipPwd", sealed(a.profile.get("sipPwd")));
			r.put("bwPassword", sealed(a.profile.get("bwPassword")));
			return r;
		case "actPhone4": {
			String number = value(p, "apNumber");
			String active = a.profile.get("activePhone");
			if ("active".equals(p.get("apAction"))) {
				if (number.isEmpty()) {
					return missing("apNumber");
				}
				a.profile.put("activePhone", number);
			} else if ("disactive".equals(p.get("apAction"))) {
				// 0005: no phone was active; 0006: another phone than the one named was active and
				// is released all the same
				if ("NA".equals(active) || active.isEmpty()) {
					r = result("0005", "No phone was active");
				} else if (!active.equals(number)) {
					r = result("0006", "Active phone " + active + " released");
				}
				a.profile.put("activePhone", "NA");
			} else {
				return result("1001", "apAction must be active or disactive");
			}
			r.put("cfuSessionID", "cfu" + (++nextId));
			return r;
		}
		case "updatePassword4": {
			String newPassword = value(p, "newPassword");
			if (newPassword.isEmpty()) {
				return missing("newPassword");
			} else if (newPassword.equals(a.password)) {
				return result("1010", "The new password must differ from the old one");
			}
			a.password = newPassword;
			a.profile.put("mustChange", "FALSE");
			return r;
		}
		case "click2call4":
			if (!"TRUE".equalsIgnoreCase(a.profile.get("clickToCall"))) {
				return result("1040", "Click-to-call is not enabled for this account");
			} else if (value(p, "sourceNumber").isEmpty() || value(p, "destinationNumber").isEmpty()) {
				return missing("sourceNumber and destinationNumber");
			}
			a.services.put("clickToCall", p.get("sourceNumber") + ">" + p.get("destinationNumber"));
			return r;
		case "setCSBizCategory4":
			return set(a, "bizCategory", value(p, "bizCat"), r);
		case "getCSBizCategory4":
			r.put("bizCat", a.profile.get("bizCategory"));
			return r;
		case "setFeatureGroup4":
			return set(a, "featureGroup", value(p, "fgName"), r);
		case "sharedCallAppearance4":
			if (!a.profile.get("sipNumber").equals(value(p, "sipPhoneNumber"))) {
				return result("1002", "sipPhoneNumber is not this account's SIP number");
			}
			return service(a, p, "sca", "scaAction", "active", "disactive", r);
		case "simRingPersonalModifyCriteria4":
			return service(a, p, "simRingCriteria", "srmAction", "active", "disactive", r);
		case "userModifyVoiceManagement4":
			if (!"CFBCFNA".equals(p.get("type")) && !"VM".equals(p.get("type"))) {
				return result("1001", "type must be CFBCFNA or VM");
			}
			return service(a, p, p.get("type"), "vmAction", "ON", "OFF", r);
		case "callFwd4": {
			String type = value(p, "cfType");
			if (!type.matches("CFA|CFB|CFNA")) {
				return result("1001", "cfType must be CFA, CFB or CFNA");
			} else if ("active".equals(p.get("cfAction")) && !value(p, "cfNumber").isEmpty()) {
				a.services.put(type, p.get("cfNumber"));
			} else if ("disactive".equals(p.get("cfAction"))) {
				a.services.put(type, "disactive");
			} else {
				return result("1001", "cfAction must be disactive, or active with a cfNumber");
			}
			return r;
		}
		case "modifySipCredentials":
			if (a.profile.get("sipNumber").isEmpty()) {
				return result("1040", "No SIP account for this user");
			}
			a.profile.put("sipPwd", "sip" + Integer.toHexString(random.nextInt()));
			r.put("sipPwd", sealed(a.profile.get("sipPwd")));
			r.put("sipAuthUsr", a.profile.get("sipAuthUser"));
			r.put("sipPhoneNum", a.profile.get("sipNumber"));
			r.put("sbcDomain", a.profile.get("sbcDomain"));
			return r;
		default:
			return callControl(a, String.valueOf(action), p, r);
		}
	}

	/** dial, callHold, callTalk, callDel and the conference actions, with the BroadWorks user. */
	private static Map<String, String> callControl(Account a, String action, Map<String, String> p, Map<String, String> r) {
		if (!action.matches("dial|call(Hold|Talk|Del)|conf(Start|AddPart|Hold|Talk|Del|DelPart)")) {
			return result("1099", "Unknown action " + action);
		} else if (a.profile.get("bwUsername").isEmpty()) {
			return result("1040", "No BroadWorks user for this account");
		} else if (!a.profile.get("bwUsername").equals(p.get("bwuser")) || !a.profile.get("bwPassword").equals(p.get("bwpw"))) {
			return result("1002", "BroadWorks credentials do not match");
		}
		String callid = value(p, "callid");
		if (action.equals("dial")) {
			if (value(p, "cNumber").isEmpty()) {
				return missing("cNumber");
			}
			callid = "call" + (++nextId);
			a.calls.put(callid, "talking");
			r.put("callid", callid);
			return r;
		} else if (action.equals("confStart")) {
			if (a.conference != null) {
				return result("1020", "A conference is already in progress");
			}
			Set<String> ids = new LinkedHashSet<String>();
			for (String id : value(p, "callidStr").split(";")) {
				if (!a.calls.containsKey(id)) {
					return result("1020", "No such call: " + id);
				}
				ids.add(id);
			}
			a.conference = ids;
			a.conferenceState = "talking";
			return r;
		} else if (action.startsWith("call") || action.equals("confAddPart")) {
			if (!a.calls.containsKey(callid)) {
				return result("1020", "No such call: " + callid);
			}
		} else if (a.conference == null) {
			return result("1020", "No conference in progress");
		}
		switch (action) {
		case "callHold":
		case "callTalk":
			a.calls.put(callid, action.equals("callHold") ? "held" : "talking");
			break;
		case "confAddPart":
			if (a.conference == null) {
				return result("1020", "No conference in progress");
			}
			a.conference.add(callid);
			break;
		case "confHold":
		case "confTalk":
			a.conferenceState = action.equals("confHold") ? "held" : "talking";
			break;
		case "confDelPart":
			if (!a.conference.contains(callid)) {
				return result("1020", "Call " + callid + " is not in the conference");
			}
			// falls through: the participant's call is dropped
		default: // callDel, confDel
			Set<String> ended = action.equals("confDel") ? new LinkedHashSet<String>(a.conference) : Set.of(callid);
			for (String id : ended) {
				a.calls.remove(id);
				if (a.conference != null) {
					a.conference.remove(id);
				}
			}
			if (a.conference != null && (a.conference.isEmpty() || action.equals("confDel"))) {
				a.conference = null;
			}
		}
		return r;
	}

	private static Map<String, String> login(Map<String, String> p) {
		String type = p.get("loginType");
		if (!"manu".equals(type) && !"auto".equals(type)) {
			return result("1001", "loginType must be manu or auto");
		}
		Account a = byLoginID(p.get("loginID"));
		if (a == null) {
			return result("1008", "Invalid Credentials: no such user");
		} else if (!a.password.equals(p.get("pw"))) {
			return wrongPassword(a);
		} else if ("terminated".equalsIgnoreCase(a.profile.get("status"))) {
			return result("0007", "Account terminated");
		}
		String device = value(p, "IMEI");
		String pin = value(p, "devicePIN");
		if (pin.isEmpty() || pin.equals("NULL")) {
			// a login without a PIN gets a fresh one for that device, sent by e-mail
			a.lastPin = String.format("%06d", random.nextInt(1000000));
			a.devicePins.put(device, a.lastPin);
			System.out.println("PlatformServer: device PIN " + a.lastPin + " for " + a.loginID + " (device '" + device
					+ "') sent to " + a.email);
			Map<String, String> r = result("0008", "Device PIN sent by e-mail");
			r.put("email", a.email);
			return r;
		} else if (type.equals("manu") && !a.devicePins.containsKey(device)) {
			return result("1008", "[LDAP: error code 32 - No Such Object]");
		} else if (type.equals("manu") ? !pin.equals(a.devicePins.get(device)) : !a.devicePins.containsValue(pin)) {
			return result("1016", "Invalid devicePIN");
		}
		Map<String, String> r = "TRUE".equalsIgnoreCase(a.profile.get("mustChange"))
				? result("0001", "Password must be changed") : result("0", "Login successful");
		r.put("pid", a.pid);
		r.put("uid", a.uid);
		r.put("role", a.profile.get("accountRole"));
		r.put("email", a.email);
		return r;
	}

	private static Map<String, String> forgetPassword(Map<String, String> p) {
		if (!FORGET_PASSWORD_AUTHEN.equals(CryptoServices.aesDecryptByMasterKey(value(p, "authen")))) {
			return result("1003", "Invalid authen");
		}
		for (Account a : accounts) {
			if (a.email.equalsIgnoreCase(value(p, "email"))) {
				System.out.println("PlatformServer: password reset mail for " + a.loginID + " sent to " + a.email);
				return result("0", "Password reset mail sent");
			}
		}
		return result("1004", "No account has this e-mail address");
	}

	private static Map<String, String> set(Account a, String field, String value, Map<String, String> r) {
		if (value.isEmpty()) {
			return missing(field);
		}
		a.profile.put(field, value);
		return r;
	}

	/** An on/off service of the BroadWorks user named by "bwUsername". */
	private static Map<String, String> service(Account a, Map<String, String> p, String name, String key, String on,
			String off, Map<String, String> r) {
		if (a.profile.get("bwUsername").isEmpty()) {
			return result("1040", "No BroadWorks user for this account");
		} else if (!a.profile.get("bwUsername").equals(p.get("bwUsername"))) {
			return result("1002", "bwUsername is not this account's");
		} else if (!on.equals(p.get(key)) && !off.equals(p.get(key))) {
			return result("1001", key + " must be " + on + " or " + off);
		}
		a.services.put(name, p.get(key));
		return r;
	}

	/**
	 * Passwords the app keeps (sipPwd, bwPassword) go out encrypted with its master key;
	 * DataManipulate decrypts stored values longer than 20 characters.
	 */
	private static String sealed(String password) {
		return password.isEmpty() ? "" : CryptoServices.aesEncryptedByMasterKey(password);
	}

	private static Map<String, String> wrongPassword(Account a) {
		return result("1008", "[LDAP: error code 49 - Invalid Credentials] Matched DN: uid=" + a.uid + ",ou=people,o=ifmc");
	}

	private static Map<String, String> missing(String what) {
		return result("1001", "Missing " + what);
	}

	private static Map<String, String> result(String code, String message) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put("resultCode", code);
		r.put("message", message);
		return r;
	}

	private static Account byLoginID(String loginID) {
		for (Account a : accounts) {
			if (a.loginID.equalsIgnoreCase(loginID)) {
				return a;
			}
		}
		return null;
	}

	private static String value(Map<String, String> p, String key) {
		return p.get(key) == null ? "" : p.get(key);
	}

	private static Map<String, String> fields(Element parent) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				fields.put(n.getNodeName(), n.getTextContent());
			}
		}
		return fields;
	}

	private static void decode(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}
}
