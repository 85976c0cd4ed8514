/*
 * Stand-in for the listing sites, which can't be reached from here. Not one of the app's classes:
 * the tests and the start use it. An HTTP server on this machine's loopback that the app reaches
 * as its HTTP proxy (http.proxyHost / http.proxyPort), so the app's URLs stay as they are; it
 * answers each GET with the file kept for that host and path (query included) under the folder it
 * is given, e.g. DIR/www.ebay.com/itm/123, or 404.
 */
package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;

public class ListingSites {

    private final HttpServer server;

    private ListingSites(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                URI uri = exchange.getRequestURI();
                String host = uri.getHost() != null ? uri.getHost()
                        : exchange.getRequestHeaders().getFirst("Host").split(":")[0];
                String path = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
                File file = new File(new File(folder, host), path);
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                String type = URLConnection.guessContentTypeFromName(file.getName());
                exchange.getResponseHeaders().set("Content-Type", type != null ? type : "text/html; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /**
     * Serves the folder and makes it the HTTP proxy of this process.
     */
    public static ListingSites start(File folder) throws IOException {
        ListingSites sites = new ListingSites(folder);
        System.setProperty("http.proxyHost", sites.server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(sites.server.getAddress().getPort()));
        return sites;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
