/*
 * STAND-IN: this class stands in for the consent-logging API that app.consent's ConsentSender posts to
 * (the placeholder https://consent-dev.example/request/v1/). It keeps each JSON body it receives, in order.
 */
package stubs.consent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A local HTTP server on 127.0.0.1 (free port) that accepts {@code POST /request/v1/} with a JSON body. */
public class ConsentLogServer {

    public static final String PATH = "/request/v1/";

    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The URL to give the sender (system property {@code consent.url}). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** The next body posted, waiting up to {@code seconds}; null if none came. */
    public String nextPost(long seconds) throws InterruptedException {
        return received.poll(seconds, TimeUnit.SECONDS);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(body);
            status = body.isEmpty() ? 400 : 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
