package replacement;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.activation.DataHandler;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the voicemail mailbox server that the profile's netServerAddr names (mail.example),
 * which is not part of this app: GreenMail serving IMAP over TLS (IMAPS, port 993) with the
 * certificate in stubs/servers.p12. Every account in accounts.xml (PlatformServer's data) that has
 * a netEmail gets a mailbox logging in with netEmail / netEmailPwd, seeded from voicemail.xml
 * beside this file: each message comes from a caller's number (From: number@voice.example) and
 * carries a short WAV recording made at seeding time. The app reads, flags and deletes for real.
 */
public final class MailServer {
	static final String VOICEMAIL = "stubs/servers/replacement/voicemail.xml";
	private static GreenMail greenMail;
	private static final Map<String, GreenMailUser> users = new HashMap<String, GreenMailUser>();

	static void register() {
		System.setProperty(DummySSLServerSocketFactory.GREENMAIL_KEYSTORE_FILE_PROPERTY, "stubs/servers.p12");
		System.setProperty(DummySSLServerSocketFactory.GREENMAIL_KEYSTORE_PASSWORD_PROPERTY, "changeit");
		System.setProperty(DummySSLServerSocketFactory.GREENMAIL_KEY_PASSWORD_PROPERTY, "changeit");
		greenMail = new GreenMail(new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
		greenMail.start();
		reset();
	}

	/** Empties every mailbox and seeds it again from voicemail.xml (mailboxes and passwords from accounts.xml). */
	public static synchronized void reset() {
		// jakarta.mail finds its parts through the context class loader: this one, not a test's sandbox
		ClassLoader caller = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(MailServer.class.getClassLoader());
		try {
			greenMail.purgeEmailFromAllMailboxes();
			NodeList accounts = read(PlatformServer.ACCOUNTS).getElementsByTagName("account");
			for (int i = 0; i < accounts.getLength(); i++) {
				Element a = (Element) accounts.item(i);
				String email = field(a, "netEmail");
				if (!email.isEmpty()) {
					users.put(email, greenMail.setUser(email, email, field(a, "netEmailPwd")));
				}
			}
			NodeList messages = read(VOICEMAIL).getElementsByTagName("message");
			for (int i = 0; i < messages.getLength(); i++) {
				Element m = (Element) messages.item(i);
				Date date = Date.from(OffsetDateTime.parse(m.getAttribute("date")).toInstant());
				inbox(m.getAttribute("to")).appendMessage(voicemail(m.getAttribute("to"), m.getAttribute("from"), date),
						"true".equals(m.getAttribute("seen")) ? new Flags(Flags.Flag.SEEN) : new Flags(), date);
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot seed the mailboxes", e);
		} finally {
			Thread.currentThread().setContextClassLoader(caller);
		}
	}

	/** The messages in a mailbox now, in order: the caller's number to whether it was seen. */
	public static synchronized Map<String, Boolean> messages(String address) throws Exception {
		Map<String, Boolean> out = new LinkedHashMap<String, Boolean>();
		for (StoredMessage m : inbox(address).getNonDeletedMessages()) {
			String from = ((InternetAddress) m.getMimeMessage().getFrom()[0]).getAddress();
			out.put(from.substring(0, from.indexOf('@')), m.isSet(Flags.Flag.SEEN));
		}
		return out;
	}

	private static MailFolder inbox(String address) throws Exception {
		return greenMail.getManagers().getImapHostManager().getInbox(users.get(address));
	}

	private static MimeMessage voicemail(String to, String from, Date date) throws Exception {
		MimeMessage message = new MimeMessage((Session) null);
		message.setFrom(new InternetAddress(from + "@voice.example"));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
		message.setSubject("Voice message from " + from);
		message.setSentDate(date);
		MimeBodyPart text = new MimeBodyPart();
		text.setText("You have a new voice message from " + from + ".");
		MimeBodyPart audio = new MimeBodyPart();
		audio.setDataHandler(new DataHandler(new ByteArrayDataSource(wav(), "audio/wav")));
		audio.setFileName("voicemail.wav");
		audio.setDisposition(MimeBodyPart.ATTACHMENT);
		message.setContent(new MimeMultipart(text, audio));
		message.saveChanges();
		return message;
	}

	/** A 50 ms 440 Hz tone: 8 kHz, 8-bit mono PCM in a WAV file (444 bytes). */
	private static byte[] wav() {
		int samples = 400;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RIFF".getBytes());
		le(out, 36 + samples, 4);
		out.writeBytes("WAVEfmt ".getBytes());
		le(out, 16, 4);
		le(out, 1, 2); // PCM
		le(out, 1, 2); // mono
		le(out, 8000, 4);
		le(out, 8000, 4); // bytes per second
		le(out, 1, 2); // block align
		le(out, 8, 2); // bits per sample
		out.writeBytes("data".getBytes());
		le(out, samples, 4);
		for (int i = 0; i < samples; i++) {
			out.write(128 + (int) (100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
		}
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(value >> (8 * i));
		}
	}

	private static Element read(String file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
	}

	private static String field(Element parent, String name) {
		NodeList list = parent.getElementsByTagName(name);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent();
	}
}
