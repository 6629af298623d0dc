/*
 * A small working replacement of the update server that UpdateCheck asks, which can't be had here.
 * It answers version.php with the latest version code that versions.properties (beside it, read on
 * each request) holds for the package named in `app`; for a package it does not know it answers
 * "unknown", which is not a number. The app reaches it through the JVM's http.proxyHost and
 * http.proxyPort pointed at it on loopback, so the request line carries the whole URL.
 * By hand: java stubs/server/updates/UpdateServer.java [port] [versions file]
 */
package updates;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class UpdateServer {

	/** Serves version.php on loopback at the port (0 picks a free one) until stopped. */
	public static HttpServer start(int port, Path versions) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/version.php", exchange -> {
			String app = "";
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("app=")) {
					app = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
				}
			}
			Properties latest = new Properties();
			try (Reader reader = Files.newBufferedReader(versions)) {
				latest.load(reader);
			}
			String answer = latest.getProperty(app, "unknown");
			System.out.println("version.php app=" + app + " -> " + answer);
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path versions = Paths.get(args.length > 1 ? args[1] : "stubs/server/updates/versions.properties");
		start(port, versions);
		System.out.println("update server on 127.0.0.1:" + port + ", versions from " + versions);
	}
}
