package replacement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Stand-in for the company's logo file that a profile's companyLogoUrl points at, which is not
 * part of this app: https://api.example:7002/companyLogo/NAME.png answers a small PNG (one solid
 * colour, 64x32) with a Last-Modified date, as DownloadLogoService and LoginActivity's freshness
 * check read it. accounts.xml gives alex@altlogin.example such a URL.
 */
final class CompanyLogo {
	static final int WIDTH = 64, HEIGHT = 32;

	static void register() throws IOException {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x1E5AA8));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		byte[] body = png.toByteArray();
		SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		String lastModified = httpDate.format(new Date((System.currentTimeMillis() - 86400000L) / 1000 * 1000));
		Servers.context(7002, true, "/companyLogo/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			if (!exchange.getRequestURI().getPath().endsWith(".png")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.getResponseHeaders().set("Last-Modified", lastModified);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
	}
}
