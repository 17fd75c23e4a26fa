/*
 * Stand-in for the parts server that the app's serverUrl names, serving the four calls the app
 * makes from the plain-text files beside this one (lines starting with '#' are comments):
 *   /web/mapRev                          a version computed from parts.txt and models.txt
 *   /web/cpDropDownPartsMobile_Grouped   parts.txt, "Group}Part" lines
 *   /web/cpMobileModels                  models.txt, each line shifted as the app's download decodes it
 *   /web/search                          an HTML page of the inventory.txt rows matching the year,
 *                                        make, model and part of the query or form body
 * Start it alone with: mvn -q compile && java -cp target/classes partsserver.PartsServer [PORT]
 */
package partsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class PartsServer {

	// the port of the app's serverUrl string
	public static final int PORT = 8642;
	private static final Path DATA = Paths.get("stubs", "partsserver");

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/web/mapRev", ex -> {
			CRC32 crc = new CRC32();
			crc.update(String.join("\n", lines("parts.txt")).getBytes(StandardCharsets.UTF_8));
			crc.update(String.join("\n", lines("models.txt")).getBytes(StandardCharsets.UTF_8));
			reply(ex, "text/plain", Long.toHexString(crc.getValue()));
		});
		server.createContext("/web/cpDropDownPartsMobile_Grouped",
				ex -> reply(ex, "text/plain", String.join("\n", lines("parts.txt"))));
		server.createContext("/web/cpMobileModels", ex -> {
			List<String> shifted = new ArrayList<>();
			for (String line : lines("models.txt")) {
				shifted.add(shift(line));
			}
			reply(ex, "text/plain", String.join("\n", shifted));
		});
		server.createContext("/web/search", PartsServer::search);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("parts server on http://localhost:" + port);
	}

	/**
	 * The inverse of the app's decoding: printable ASCII moves forward by a shift that starts at
	 * the line's length mod 13 plus one and steps 1..13 with each character.
	 */
	static String shift(String line) {
		StringBuilder enc = new StringBuilder();
		int shift = line.length() % 13 + 1;
		for (char c : line.toCharArray()) {
			enc.append(c > 31 && c < 127 ? (char) ((c - 32 + shift) % 95 + 32) : c);
			shift = shift % 13 + 1;
		}
		return enc.toString();
	}

	private static void search(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		params(ex.getRequestURI().getRawQuery(), p);
		params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		String[] wanted = { p.getOrDefault("year", ""), p.getOrDefault("make", ""), p.getOrDefault("model", ""),
				p.getOrDefault("part", "") };

		StringBuilder rows = new StringBuilder();
		for (String line : lines("inventory.txt")) {
			String[] f = line.split("\\}");
			if (f[0].equals(wanted[0]) && f[1].equalsIgnoreCase(wanted[1]) && f[2].equalsIgnoreCase(wanted[2])
					&& f[3].equalsIgnoreCase(wanted[3])) {
				rows.append("<tr><td>").append(html(f[4])).append("</td><td>").append(html(f[6]))
						.append("</td><td><a href=\"cpnative://tel:").append(html(f[5])).append("\">")
						.append(html(f[5])).append("</a></td></tr>\n");
			}
		}
		String title = html(String.join(" ", wanted));
		String zip = p.getOrDefault("zip", "").isEmpty() ? "" : " near " + html(p.get("zip"));
		reply(ex, "text/html", "<html><body>\n<h3>" + title + zip + "</h3>\n"
				+ (rows.length() > 0 ? "<table>\n" + rows + "</table>\n" : "<p>No parts matched your search.</p>\n")
				+ "</body></html>\n");
	}

	private static void params(String encoded, Map<String, String> into) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static List<String> lines(String file) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				lines.add(line);
			}
		}
		return lines;
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange ex, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
