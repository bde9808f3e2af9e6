/*
 * Stand-in for the Discord webhook endpoint: a small HTTP server on 127.0.0.1 that accepts any
 * request on any path, prints its body on one line as "[webhook] <body>" and answers 204 No
 * Content. It also serves as a plain HTTP proxy: a request whose line carries an absolute URI
 * (POST http://host:port/path) is answered the same way and printed as "[webhook] via proxy <body>".
 * Run it with "java -cp <stand-in jar> standin.WebhookReceiver PORT", or start it in-process with
 * start(port) and read the bodies it got.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebhookReceiver {

    private final HttpServer server;
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private final List<String> proxied = new CopyOnWriteArrayList<>();

    private WebhookReceiver(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The context is matched on the URI path only, so absolute proxy-style URIs land here too.
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean viaProxy = exchange.getRequestURI().isAbsolute();
            bodies.add(body);
            if (viaProxy) proxied.add(body);
            System.out.println("[webhook] " + (viaProxy ? "via proxy " : "") + body.replaceAll("[\r\n]+", " "));
            System.out.flush();
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    public static WebhookReceiver start(int port) throws IOException {
        return new WebhookReceiver(port);
    }

    /**
     * Every body received, in arrival order, direct or through the proxy path.
     */
    public List<String> bodies() {
        return bodies;
    }

    /**
     * The bodies that arrived as proxy requests, i.e. with an absolute request URI.
     */
    public List<String> proxiedBodies() {
        return proxied;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("[webhook] listening on 127.0.0.1:" + args[0]);
        System.out.flush();
    }
}
