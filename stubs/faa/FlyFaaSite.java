// Stand-in for www.fly.faa.gov, which cannot be reached here: a small HTTP server that renders the
// region pages and the airport pages that the driver reads from stubs/faa/airports.txt, and prints
// each page it serves. The driver reaches it through the JVM's proxy settings
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
package faa;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Builds HTML pages from the pipe-separated lines of stubs/faa/airports.txt, which are read only
 * once in start, so edits to that file show only after a restart. A region page lists every
 * airport whose first field matches the two letters before map.jsp, and an airport page shows the
 * ARPT code's status and delays, or a "No information" page for an unknown code. Any other path
 * gets a 404 with an empty body.
 */
public class FlyFaaSite {
	private static final String DATA="stubs/faa/airports.txt";

	/**
	 * Starts the site on 127.0.0.1 at port, 0 for any free port.
	 */
	public static HttpServer start(int port) throws IOException {
		List<String[]> airports=new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) airports.add(line.split("\\|", -1));
		}
		HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/flyfaa/", exchange -> serve(exchange, airports));
		server.start();
		return server;
	}

	private static void serve(HttpExchange exchange, List<String[]> airports) throws IOException {
		String path=exchange.getRequestURI().getPath();
		String query=exchange.getRequestURI().getQuery();
		String page=null;
		if (path.matches("/flyfaa/[a-z]{2}map\\.jsp")) {
			page=regionPage(path.substring(8, 10), airports);
		}
		else if (path.equals("/flyfaa/flyfaaindex.jsp") && query != null && query.startsWith("ARPT=")) {
			page=airportPage(query.substring(5).split("&")[0], airports);
		}
		System.out.println("Served " + path + (query == null ? "" : "?" + query) + ":\n" + page);
		byte[] body=page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out=exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String regionPage(String region, List<String[]> airports) {
		StringBuilder page=new StringBuilder("<html><body><p>\n");
		for (String[] airport : airports) {
			if (airport[0].equals(region)) {
				page.append("<b>" + airport[2] + " (" + airport[1] + ")<br>" + airport[3] + ", " + airport[4] + "</b><br>\n");
			}
		}
		return page.append("</p></body></html>\n").toString();
	}

	private static String airportPage(String code, List<String[]> airports) {
		for (String[] airport : airports) {
			if (!airport[1].equals(code)) continue;
			StringBuilder page=new StringBuilder("<html><body>\n<table><tr><th>" + airport[2] + " (" + code + ")</th></tr></table>\n<table border=\"1\">\n");
			if (!airport[5].isEmpty()) {
				page.append("<tr><td><b>Status:</b> <font color=\"red\">" + airport[5] + "</font></td></tr>\n");
			}
			String[] destinations=airport[6].split(";");
			String delaysByDestination=destinations[0];
			if (destinations.length > 1) {
				delaysByDestination="<ul><li>" + String.join("</li><li>", destinations) + "</li></ul>";
			}
			page.append("<tr><td><b>Delays by Destination:</b> " + delaysByDestination + "</td></tr>\n");
			page.append("<tr><td><b>General Departure Delays:</b> " + airport[7] + "</td></tr>\n");
			page.append("<tr><td><b>General Arrival Delays:</b> " + airport[8] + "</td></tr>\n");
			return page.append("</table>\n<p>Last updated at <b>" + new Date() + "</b></p>\n</body></html>\n").toString();
		}
		return "<html><body><p>No information for " + code + ".</p></body></html>\n";
	}

	public static void main(String[] args) throws IOException {
		HttpServer server=start(Integer.parseInt(args[0]));
		System.out.println("Stand-in FAA site on 127.0.0.1:" + server.getAddress().getPort());
	}
}
