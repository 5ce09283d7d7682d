/*
 * Base of the stand-in servers (sign-in, Traxis, ...): an HTTPS server on this machine's loopback address,
 * with the certificate the build makes (stubs/target/tls, see stubs/pom.xml), that the JVM running the app
 * trusts. Each stand-in answers requests in respond(); every reply carries an HTTP Date header.
 * The same address also answers plain HTTP: a connection's first byte tells a TLS handshake from a
 * plain request, and the connection is handed on to an HTTPS or an HTTP server behind it.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public abstract class HttpsStandIn implements AutoCloseable {

    /** The key store the build makes; its certificate is in the trust store next to it. */
    public static final String KEY_STORE = System.getProperty("stubs.keystore", "stubs/target/tls/standin.p12");
    public static final String PASSWORD = "changeit";

    /** One request as the stand-in sees it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;
        public final Map<String, String> form;
        public final HttpExchange exchange;

        Request(HttpExchange exchange, String body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = parseForm(exchange.getRequestURI().getRawQuery());
            this.body = body;
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            this.form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parseForm(body) : new LinkedHashMap<>();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    /** A reply: status, content type and body. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The first byte of a TLS record that opens a handshake. */
    private static final int TLS_HANDSHAKE = 0x16;

    private HttpsServer server;
    private HttpServer plain;
    private ServerSocket front;

    /** Answers one request. */
    protected abstract Reply respond(Request request) throws Exception;

    /** Starts on the given port of 127.0.0.1 (0: any free port). */
    public synchronized HttpsStandIn start(int port) throws IOException {
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        });
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (HttpServer s : new HttpServer[] {server, plain}) {
            s.setExecutor(executor);
            s.createContext("/", this::handle);
            s.start();
        }
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        front = socket;
        executor.execute(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    executor.execute(() -> handOn(client, executor));
                }
            } catch (IOException e) {
                // closed
            }
        });
        return this;
    }

    /** Hands a connection on to the HTTPS or the HTTP server, by its first byte, both ways until either ends. */
    private void handOn(Socket client, ExecutorService executor) {
        try {
            InputStream in = client.getInputStream();
            int first = in.read();
            HttpServer to = first == TLS_HANDSHAKE ? server : plain;
            if (first < 0 || to == null) {
                client.close();
                return;
            }
            Socket target = new Socket(InetAddress.getByName("127.0.0.1"), to.getAddress().getPort());
            // each piece goes on at once, as on a direct connection
            client.setTcpNoDelay(true);
            target.setTcpNoDelay(true);
            target.getOutputStream().write(first);
            InputStream back = target.getInputStream();
            executor.execute(() -> {
                copy(back, client);
                closeQuietly(target);
                closeQuietly(client);
            });
            copy(in, target);
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    /** Copies what one side sends to the other until it ends, then ends what the other reads. */
    private static void copy(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the connection ended
        }
    }

    private static void closeQuietly(Closeable socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** The host preference value that points the app here: host and port. */
    public String host() {
        return "localhost:" + front.getLocalPort();
    }

    @Override
    public synchronized void close() {
        if (server != null) {
            server.stop(0);
            plain.stop(0);
            closeQuietly(front);
            server = null;
            plain = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            reply = respond(new Request(exchange, body));
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
