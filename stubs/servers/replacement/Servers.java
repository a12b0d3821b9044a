package replacement;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to, which are not part of this app: starts every
 * replacement on this machine, each on the port its URL in the app names (stubs/hosts maps the
 * host names to 127.0.0.1). HTTPS uses the self-signed certificate in stubs/servers.p12.
 * Run alone (the README's command) it keeps them up until stopped; tests start the same code.
 */
public final class Servers {
	private static final Map<Integer, HttpServer> servers = new HashMap<Integer, HttpServer>();
	private static boolean started;

	public static synchronized void start() throws IOException {
		if (started) {
			return;
		}
		started = true;
		PlatformServer.register();
		ConnectivityCheck.register();
		CarrierServer.register();
		PushServer.register();
		CompanyLogo.register();
		XsiServer.register();
		MailServer.register();
		for (HttpServer server : servers.values()) {
			server.start();
		}
	}

	/** Adds a handler for a path on the server of that port, made on first use. */
	static synchronized void context(int port, boolean tls, String path, HttpHandler handler) throws IOException {
		HttpServer server = servers.get(port);
		if (server == null) {
			InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
			if (tls) {
				HttpsServer https = HttpsServer.create(address, 0);
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				server = https;
			} else {
				server = HttpServer.create(address, 0);
			}
			server.setExecutor(Executors.newCachedThreadPool());
			servers.put(port, server);
		}
		server.createContext(path, handler);
	}

	static SSLContext sslContext() throws IOException {
		try (InputStream in = new FileInputStream("stubs/servers.p12")) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, "changeit".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, "changeit".toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			// Makes the JDK set up its TLS tables (NamedGroup, SignatureScheme) now, from its own
			// providers: with Robolectric's Conscrypt first, that setup fails on the server side
			// (Conscrypt has no binary-field curves) and every HTTPS request hangs.
			Provider conscrypt = Security.getProvider("Conscrypt");
			if (conscrypt != null) {
				Security.removeProvider("Conscrypt");
			}
			try {
				context.createSSLEngine();
			} finally {
				if (conscrypt != null) {
					Security.insertProviderAt(conscrypt, 1);
				}
			}
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("replacement servers up; stop with Ctrl-C");
		Thread.currentThread().join();
	}
}
