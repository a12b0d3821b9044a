package replacement;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Wi-Fi captive-portal probe host http://connectivity-check.example (port 80),
 * which AppUtil.hasDataConnection opens on Wi-Fi: it answers 200 itself, with no redirect, so the
 * probe ends on the host it asked for (no landing page).
 */
final class ConnectivityCheck {

	static void register() throws IOException {
		Servers.context(80, false, "/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
	}
}
