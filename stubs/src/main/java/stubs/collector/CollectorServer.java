/*
 * STAND-IN: this class stands in for the collector server that the Java SDK (com.soltefen.mobile) talks to.
 * It is not the real server. Written from the SDK's callers (service.ConfigFetcher, service.ConfigUploader,
 * service.UrlBuilder, network2.HttpClientImpl), it serves the key configuration and the encrypted application
 * configuration, and accepts, decrypts, stores and prints the uploads. It answers from what it is sent.
 */
package stubs.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A local HTTP collector on 127.0.0.1 (free port). Paths, under {@link #getReportUrl()} (see the SDK's UrlBuilder):
 * <pre>
 * GET  /mobile/key/&lt;appId&gt;                      {"key": base64 X.509 RSA public key}; 404 for an unknown app id
 * GET  /mobile/config/&lt;appId&gt;                   with X-Glassbox-Client-Key (base64 RSA/ECB/PKCS1 of an AES key):
 *                                               base64(AES/ECB/PKCS5(config JSON)); without it: the plain JSON
 * POST /mobile/event/&lt;appId&gt;/&lt;session&gt;/&lt;hit&gt;       event JSON, AES-encrypted with the wrapped client key
 * POST /mobile/screenshot/&lt;appId&gt;/&lt;session&gt;/&lt;hit&gt;  screenshot (JPEG), likewise
 * POST /mobile/batch/&lt;appId&gt;/&lt;session&gt;             batch part, likewise
 * </pre>
 * The configuration comes from {@code stubs/collector/collector-config.json}; {@code ${publicKey}} in it becomes
 * this server's public key (the SDK wraps its AES keys with it) and {@code ${challengePrivateKey}} the private key
 * the SDK signs its challenge header with. Responses set the cookie {@code _cls_cfgver}.
 */
public class CollectorServer {

    public static final String CONFIG_RESOURCE = "/stubs/collector/collector-config.json";
    public static final String CLIENT_KEY_HEADER = "X-Glassbox-Client-Key";
    public static final String CHALLENGE_HEADER = "X-Glassbox-Challenge";

    private final KeyPair keyPair;
    private final KeyPair challengeKeyPair;
    private final Set<String> appIds = new CopyOnWriteArraySet<>();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile Map<String, Object> config;
    private volatile String configVersion = "0";
    private volatile boolean quiet;
    private HttpServer server;

    /** A collector knowing the given app ids, serving the shipped configuration. */
    public CollectorServer(String... appIds) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
            challengeKeyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        Collections.addAll(this.appIds, appIds);
        setConfigJson(readResource(CONFIG_RESOURCE));
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        List<String> ids = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("--port=")) {
                port = Integer.parseInt(arg.substring("--port=".length()));
            } else {
                ids.add(arg);
            }
        }
        if (ids.isEmpty()) {
            ids.add("example-app");
        }
        CollectorServer collector = new CollectorServer(ids.toArray(new String[0])).start(port);
        System.out.println("Collector stand-in listening at " + collector.getReportUrl() + " for app ids " + ids);
        Thread.currentThread().join();
    }

    public CollectorServer start() throws IOException {
        return start(0);
    }

    public synchronized CollectorServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mobile/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The report URL to start the SDK with, e.g. http://127.0.0.1:43210 */
    public String getReportUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addAppId(String appId) {
        appIds.add(appId);
    }

    /** Replaces the served configuration (placeholders as in the shipped file). */
    public void setConfigJson(String json) {
        @SuppressWarnings("unchecked")
        Map<String, Object> parsed = (Map<String, Object>) Json.parse(json);
        config = Collections.synchronizedMap(new LinkedHashMap<>(parsed));
    }

    /** Sets one top-level configuration value (Map, List, String, Number, Boolean or null), e.g. monitorSessionRatio 0, "warnMsg", "device". */
    public void setConfigValue(String key, Object value) {
        config.put(key, value);
    }

    /** The configuration JSON as served (placeholders filled in). */
    public String getConfigJson() {
        return Json.write(config)
                .replace("${publicKey}", encode(keyPair.getPublic().getEncoded()))
                .replace("${challengePrivateKey}", encode(challengeKeyPair.getPrivate().getEncoded()));
    }

    /** The value of the _cls_cfgver cookie set on responses ("0": no new configuration). */
    public void setConfigVersion(String version) {
        configVersion = version;
    }

    /** Base64 X.509 public key of the key configuration. */
    public String getPublicKey() {
        return encode(keyPair.getPublic().getEncoded());
    }

    public List<Upload> getUploads() {
        return new ArrayList<>(uploads);
    }

    /** "METHOD uri -> status" of every request, in order. */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** Waits until at least count uploads arrived or the time is up; returns the uploads so far. */
    public List<Upload> awaitUploads(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (uploads.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return getUploads();
    }

    /**
     * Decrypts a text the SDK encrypted for a sensitive-data group ({@code __ENC_<base64 AES>_}, e.g. the "text" of an
     * event's "extras") with that group's AES key, which the event's "comment" carries wrapped with the group's public
     * key (this server's): {@code <group>_<base64 wrapped key>}, several joined by "_". Null when the comment holds no
     * key for the group.
     */
    public String decryptText(String comment, String group, String value) throws GeneralSecurityException {
        String[] parts = comment.split("_");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            if (parts[i].equals(group)) {
                String encrypted = value.substring("__ENC_".length(), value.length() - 1);
                return new String(aes(Cipher.DECRYPT_MODE, unwrap(parts[i + 1]), Base64.getDecoder().decode(encrypted)),
                        StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Stops printing each request and upload. */
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] response = new byte[0];
        String uri = exchange.getRequestURI().toString();
        try {
            String[] parts = exchange.getRequestURI().getPath().substring("/mobile/".length()).split("/");
            String kind = parts[0];
            String appId = parts.length > 1 ? decode(parts[1]) : null;
            byte[] body = readAll(exchange.getRequestBody());
            if (appId == null || !appIds.contains(appId)) {
                status = 404;
            } else if ("GET".equals(exchange.getRequestMethod()) && "key".equals(kind)) {
                status = 200;
                response = Json.write(Collections.singletonMap("key", getPublicKey())).getBytes(StandardCharsets.UTF_8);
            } else if ("GET".equals(exchange.getRequestMethod()) && "config".equals(kind)) {
                status = 200;
                response = configResponse(exchange.getRequestHeaders().getFirst(CLIENT_KEY_HEADER));
            } else if ("POST".equals(exchange.getRequestMethod())
                    && ("event".equals(kind) || "screenshot".equals(kind) || "batch".equals(kind))) {
                Upload upload = toUpload(exchange, kind, appId, parts, body);
                uploads.add(upload);
                print("upload " + upload);
                status = Boolean.FALSE.equals(upload.challengeValid) ? 403 : 200;
            } else {
                status = 404;
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            print("failed " + uri + ": " + e);
            status = 400;
        }
        requests.add(exchange.getRequestMethod() + " " + uri + " -> " + status);
        print(exchange.getRequestMethod() + " " + uri + " -> " + status);
        exchange.getResponseHeaders().add("Set-Cookie", "_cls_cfgver=" + configVersion);
        exchange.sendResponseHeaders(status, response.length == 0 ? -1 : response.length);
        if (response.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        }
        exchange.close();
    }

    private byte[] configResponse(String wrappedKey) throws GeneralSecurityException {
        byte[] json = getConfigJson().getBytes(StandardCharsets.UTF_8);
        if (wrappedKey == null) {
            return json; // internal configuration mode: no key exchange
        }
        byte[] aesKey = unwrap(wrappedKey);
        return Base64.getEncoder().encode(aes(Cipher.ENCRYPT_MODE, aesKey, json));
    }

    private Upload toUpload(HttpExchange exchange, String kind, String appId, String[] parts, byte[] body) {
        Map<String, String> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), String.join(",", values)));
        Map<String, String> cookies = parseCookies(headers.get("cookie"));
        String sessionId = parts.length > 2 ? decode(parts[2]) : cookies.get("CLSMOBILESID");
        int hitId = parts.length > 3 ? Integer.parseInt(parts[3]) : -1;
        byte[] decrypted = null;
        String error = null;
        String wrappedKey = headers.get(CLIENT_KEY_HEADER.toLowerCase());
        if (wrappedKey == null) {
            error = "no " + CLIENT_KEY_HEADER;
        } else {
            try {
                decrypted = aes(Cipher.DECRYPT_MODE, unwrap(wrappedKey), body);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                error = e.toString();
            }
        }
        Boolean challengeValid = null;
        String challenge = headers.get(CHALLENGE_HEADER.toLowerCase());
        if (challenge != null) {
            challengeValid = ("GB-AUTH-" + appId).equals(openChallenge(challenge));
        }
        return new Upload(kind, appId, sessionId, hitId, exchange.getRequestURI().toString(), headers, cookies, body,
                decrypted, error, challengeValid);
    }

    private String openChallenge(String challenge) {
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, challengeKeyPair.getPublic());
            return new String(rsa.doFinal(Base64.getMimeDecoder().decode(challenge)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private byte[] unwrap(String wrappedKey) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        return rsa.doFinal(Base64.getMimeDecoder().decode(wrappedKey));
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(key, "AES"));
        return aes.doFinal(data);
    }

    /** Splits "a=1; b=2;c" into its parts (a part without '=' maps to ""). */
    public static Map<String, String> parseCookies(String header) {
        Map<String, String> cookies = new LinkedHashMap<>();
        if (header != null) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (!kv[0].isEmpty()) {
                    cookies.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
        }
        return cookies;
    }

    private void print(String line) {
        if (!quiet) {
            System.out.println("[collector] " + line);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String decode(String segment) {
        return URLDecoder.decode(segment, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String readResource(String name) {
        try (InputStream in = CollectorServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("Missing resource " + name);
            }
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
